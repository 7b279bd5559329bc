/*
 * Lets the user buy in-app donation items and shows their prices in a themed list. onCreate
 * applies the saved theme, creates a BillingManager and starts a background thread that checks it
 * until it is ready or reports a failed setup. When ready, the thread posts loadPrices to the UI
 * thread, which queries the INAPP SKUs and passes the result to showPrices. On a failed setup with
 * BILLING_UNAVAILABLE, the thread posts showPrices with an error row instead. A tap on a price row
 * starts the billing flow for that SKU, and onDestroy ends the billing connection.
 */
package com.dallefen.ASTellme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for buying in-app donation items through BillingManager; it polls on a background thread
 * until billing is ready and then shows the prices in a list sorted by the number in each price.
 */
public class DonateActivity extends AppCompatActivity implements BillingManagerProvider {

    /**
     * Error texts keyed by cause: 0 for a failed or empty price query, and BILLING_UNAVAILABLE for
     * a failed billing setup. The click listener in showPrices also matches a tapped row's text
     * against these values to tell error rows from price rows, so each text must differ from every
     * price string.
     */
    private final Map<Integer, String> errorMessages = new HashMap<Integer, String>() {{
        put(0, "Could not retrieve prices");
        put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "An error has occurred. Please make sure Google Play is updated to the latest version and you are singed in to a Google account.");
    }};
    /**
     * Saved colour name, read in onCreate before any row is drawn; getView reads it for every row.
     */
    private String themeColor;
    /**
     * Created in onCreate before the polling thread starts, handed out by getBillingManager, and
     * disconnected in onDestroy.
     */
    private BillingManager billingManager;
    /**
     * Set to this activity in onCreate, so every getBillingManager() call through it returns the
     * billingManager field.
     */
    private BillingManagerProvider billingProvider;
    /**
     * Rows of error text, cleared and refilled both on the polling thread and in the SKU response
     * callback, then passed to showPrices on the UI thread.
     */
    private List<String> displayItems = new ArrayList<>();

    @Override
    public BillingManager getBillingManager() {
        // Null until onCreate assigns the field.
        return billingManager;
    }

    /**
     * Queries the INAPP SKUs and shows them. An empty result or a response code other than OK shows
     * only the errorMessages entry for 0, with a toast giving the code.
     */
    private void loadPrices() {
        Log.i("handleManagerAndUiReady", "This was called");

        // Filled only inside the callback below; it is final because the anonymous listener
        // captures it.
        final List<SkuDetailsHolder> holders = new ArrayList<>();
        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                // A null list with code OK is treated the same as a failed query.
                if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        holders.add(new SkuDetailsHolder(skuDetails));
                    }
                    // A response code of OK with an empty list still counts as a failure, so in
                    // this case the toast shows the OK code.
                    if (holders.size() == 0) {
                        Toast.makeText(DonateActivity.this, "Could not retrieve prices. Please check your internet connection. (Error code: " + String.valueOf(responseCode) + ")", Toast.LENGTH_LONG).show();
                        displayItems.clear();
                        displayItems.add(errorMessages.get(0));
                        showPrices(null, displayItems);
                    } else {
                        Log.i("handleManagerAndUiReady", "Finished sent to setup");
                        showPrices(holders, null);
                    }
                } else {
                    Toast.makeText(DonateActivity.this, "Could not retrieve prices. Please check your internet connection. (Error code: " + String.valueOf(responseCode) + ")", Toast.LENGTH_LONG).show();
                    displayItems.clear();
                    displayItems.add(errorMessages.get(0));
                    showPrices(null, displayItems);
                }
            }
        };
        // The SKU ids come from the billing manager and go straight back into its own query, whose
        // result reaches the listener above.
        List<String> sublist = billingProvider.getBillingManager().getSkus(BillingClient.SkuType.INAPP);
        billingProvider.getBillingManager().querySkuDetails(BillingClient.SkuType.INAPP, sublist,
            skuDetailsResponseListener);
    }

    /**
     * Shows either the sorted prices from holders or the plain strings in list. When holders is
     * null, taps on the rows must not reach holders.get, which is why the error rows are text from
     * errorMessages.
     */
    private void showPrices(final List<SkuDetailsHolder> holders, List<String> list) {
        ListView listView = findViewById(R.id.donateListViewPrices);
        List<String> arrayStringList = new ArrayList<>();
        // Error lists skip the sorting and are shown as given.
        if (holders != null) {
            // Sort the entries by the number contained in their text
            List<Integer> sorterList = new ArrayList<>();
            for (SkuDetailsHolder holder : holders) {
                String price = holder.getPrice();
                StringBuilder number = new StringBuilder();
                for (int i = 0; i < price.length(); i++) {
                    char c = price.charAt(i);
                    if (Character.isDigit(c)) {
                        number.append(c);
                    }
                }
                // Joins every digit in the price text into one number, so "$5.00" gives 500 and
                // "$10.00" gives 1000. A text with no digits gives an empty string, and
                // Integer.valueOf then throws NumberFormatException; more than ten digits can
                // overflow int.
                sorterList.add(Integer.valueOf(number.toString()));
            }
            Log.i("sorterList before sort", sorterList.toString());
            // Ties each holder to its number before sorting, because sorting reorders holders, and
            // the positions in sorterList would then no longer match them.
            final Map<SkuDetailsHolder, Integer> priceMap = new HashMap<>();
            for (int j = 0; j < holders.size(); j++) {
                priceMap.put(holders.get(j), sorterList.get(j));
            }
            // Sorts holders in place in ascending order, so a holder worth 500 comes before one
            // worth 1000.
            Collections.sort(holders, new Comparator<SkuDetailsHolder>() {
                @Override
                public int compare(SkuDetailsHolder a, SkuDetailsHolder b) {
                    return priceMap.get(a) - priceMap.get(b);
                }
            });
            for (SkuDetailsHolder holder : holders) {
                arrayStringList.add(holder.getPrice());
            }
            // From here, list holds the price texts in the same order as holders.
            list = arrayStringList;
        }

        // Rows are coloured on every getView call, using the same name-to-colour pairs as the
        // title in onCreate; any other name gets the Blue colour, so keep the two tables in step.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                int colour = 0;
                if (themeColor.equals("Red")) {
                    colour = Color.parseColor("#F44336");
                } else if (themeColor.equals("Pink")) {
                    colour = Color.parseColor("#E91E63");
                } else if (themeColor.equals("Purple")) {
                    colour = Color.parseColor("#9C27B0");
                } else if (themeColor.equals("Blue")) {
                    colour = Color.parseColor("#2196F3");
                } else if (themeColor.equals("Green")) {
                    colour = Color.parseColor("#4CAF50");
                } else if (themeColor.equals("Yellow")) {
                    colour = Color.parseColor("#FFEB3B");
                } else if (themeColor.equals("Orange")) {
                    colour = Color.parseColor("#FF9800");
                } else if (themeColor.equals("Grey")) {
                    colour = Color.parseColor("#9E9E9E");
                } else {
                    colour = Color.parseColor("#2196F3");
                }
                textView.setTextColor(colour);
                return view;
            }
        });

        // Because holders was sorted in place above, a row's position indexes the same holder
        // whose price that row shows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!errorMessages.containsValue(((TextView) view).getText().toString())) {
                    SkuDetailsHolder purchase = holders.get(position);
                    billingProvider.getBillingManager().launchBillingFlow(purchase.getSkuDetails());
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the theme settings saved by the settings screen's colour picker; Blue and false
        // apply when nothing is saved.
        SharedPreferences preferences = getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE);
        //Check to see which action bar colour the user picked
        themeColor = preferences.getString("actionBarColor", "Blue");
        Boolean darkTheme = preferences.getBoolean("darkTheme", false);
        // The theme is applied before super.onCreate and setContentView so that it is in place
        // when the layout is inflated.
        MainActivity.applyTheme(this, themeColor, darkTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_donate);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle("Donate");
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView thankYou = findViewById(R.id.donateThankYouTitle);

        // Same name-to-colour pairs as the list rows in showPrices; an unknown name gets the Blue
        // colour.
        switch (themeColor) {
            case "Red":
                thankYou.setTextColor(Color.parseColor("#F44336"));
                break;
            case "Pink":
                thankYou.setTextColor(Color.parseColor("#E91E63"));
                break;
            case "Purple":
                thankYou.setTextColor(Color.parseColor("#9C27B0"));
                break;
            case "Blue":
                thankYou.setTextColor(Color.parseColor("#2196F3"));
                break;
            case "Green":
                thankYou.setTextColor(Color.parseColor("#4CAF50"));
                break;
            case "Yellow":
                thankYou.setTextColor(Color.parseColor("#FFEB3B"));
                break;
            case "Orange":
                thankYou.setTextColor(Color.parseColor("#FF9800"));
                break;
            case "Grey":
                thankYou.setTextColor(Color.parseColor("#9E9E9E"));
                break;
            default:
                thankYou.setTextColor(Color.parseColor("#2196F3"));
                break;
        }

        // Both fields must be set before the thread starts, because the thread reaches the manager
        // only through billingProvider.
        billingManager = new BillingManager(this);
        billingProvider = this;

        // Loop states: only RETRY repeats the loop, TIMEOUT is only the starting value, and
        // RUNNINGSUCCESSFULLY or STOP end the loop after the current pass.
        final int TIMEOUT = 0;
        final int RUNNINGSUCCESSFULLY = 1;
        final int RETRY = 2;
        final int STOP = 3;
        // Captured so that the background thread can call runOnUiThread.
        final DonateActivity activity = this;

        // Poll until the billing connection is ready or its setup has failed
        Thread thread = new Thread(new Runnable() {
            public void run() {
                int currentState = TIMEOUT;
                do {
                    // Readiness is checked first, so a ready manager ends the loop even if its
                    // failure flag is also set.
                    if (billingProvider.getBillingManager().isReady()) {
                        currentState = RUNNINGSUCCESSFULLY;
                        // loadPrices shows toasts and fills the ListView, so it is posted to the
                        // UI thread instead of running here.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadPrices();
                            }
                        });
                    } else {
                        if (billingProvider.getBillingManager().isSetupFailed()) {
                            int responseCode = billingProvider.getBillingManager().getResponseCode();
                            displayItems.clear();
                            // Only BILLING_UNAVAILABLE gets a message in the list; any other setup
                            // failure just stops the loop and leaves the list empty.
                            if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                                currentState = STOP;
                                displayItems.add(errorMessages.get(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
                                // showPrices touches views, so it is posted to the UI thread as
                                // well.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPrices(null, displayItems);
                                    }
                                });
                            } else {
                                currentState = STOP;
                            }
                        } else {
                            // Neither ready nor failed, so the check repeats straight away.
                            currentState = RETRY;
                        }
                    }
                } while (currentState == RETRY);
            }
        });

        thread.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the connection of the same manager that the polling thread checks.
        billingProvider.getBillingManager().endConnection();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate acts as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
