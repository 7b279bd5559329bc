/*
 * Tests the donation screen against a billing service that the test installs in the application,
 * with a catalogue of product ids and prices. Each test starts the screen and waits for the price
 * list. It then checks the order of the prices, what a tap sends to the service, how a completed
 * purchase is thanked and consumed, and what shows when the products or the service are missing.
 * The billing client and the screen both work off the main thread, so the helpers alternate short
 * sleeps with main looper idles instead of idling once.
 */
package com.dallefen.ASTellme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class DonateActivityTest extends AppTest {
    /**
     * Every catalogue id carries this prefix, so install and the assertions can use bare names.
     */
    private static final String PREFIX = "com.dallefen.astellme.";

    private static InAppBillingServiceStandIn install(String... idsAndPrices) {
        Map<String, String> catalogue = new LinkedHashMap<>();
        // Arguments come as id, price pairs, and an odd count throws at i + 1. The LinkedHashMap
        // keeps the catalogue in the order given.
        for (int i = 0; i < idsAndPrices.length; i += 2) {
            catalogue.put(PREFIX + idsAndPrices[i], idsAndPrices[i + 1]);
        }
        InAppBillingServiceStandIn service = new InAppBillingServiceStandIn(catalogue);
        service.install((Application) app());
        return service;
    }

    /** Lets the billing client's threads and the screen's polling thread run until the list shows. */
    private static ListView prices(DonateActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.donateListViewPrices);
        // Waits up to 500 rounds of 10 ms, about five seconds. The list is returned whether or not
        // an adapter was set, so a later assertion fails if it never appeared.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return list;
    }

    private static void settle() throws InterruptedException {
        // A fixed 20 rounds of 10 ms, about 200 ms, for work that leaves no view to wait on, such
        // as a buy request or a consume call reaching the service.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void pricesAreListedByTheirNumberAndATapStartsAnUnpaidPurchase() throws Exception {
        prefs().edit().putString("actionBarColor", "Orange").apply();
        InAppBillingServiceStandIn service = install("tendollardonationsku", "$10.00", "onedollardonationsku", "$1.00",
                "twentydollardonationsku", "$20.00", "threedollardonationsku", "$3.00",
                "fifteendollardonationsku", "$15.00", "fivedollardonationsku", "$5.00");
        DonateActivity activity = start(DonateActivity.class);
        ListView list = prices(activity);

        String[] shown = new String[list.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = row(list, i);
        }
        // The catalogue was given out of order, and the rows must come out by amount, 1 to 20.
        // Sorted as text, $10.00 would come before $3.00.
        assertEquals(Arrays.asList("$1.00", "$3.00", "$5.00", "$10.00", "$15.00", "$20.00"), Arrays.asList(shown));
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        // The saved Orange choice sets the colour of the row text.
        assertEquals(0xFFFF9800, first.getCurrentTextColor());

        // Row 3 of the sorted list is $10.00, so the single buy request must name the ten-dollar
        // product id.
        tapRow(list, 3, false);
        settle();
        assertEquals(Arrays.asList(PREFIX + "tendollardonationsku"), service.buyRequests);
        // No toast appears, because a purchase that is started but unpaid is not thanked.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCompletedPurchaseIsConsumedAndThanked() throws Exception {
        InAppBillingServiceStandIn service = install("onedollardonationsku", "$1.00");
        DonateActivity activity = start(DonateActivity.class);
        prices(activity);

        // The JSON purchase, with token token-1, goes straight to the billing manager's listener
        // together with an OK result, as though the billing client had reported it.
        Purchase purchase = new Purchase("{\"productId\":\"" + PREFIX + "onedollardonationsku\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}", "signature");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        activity.getBillingManager().onPurchasesUpdated(ok, Arrays.asList(purchase));
        // The thank-you toast shows at once. The consume call reaches the service only after the
        // background threads have run.
        assertEquals("Thank you so much for your donation!", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(Arrays.asList("token-1"), service.consumedTokens);
    }

    @Test
    public void aCatalogueWithoutTheProductsShowsThatPricesCouldNotBeRetrieved() throws Exception {
        InAppBillingServiceStandIn service = install("someotherproduct", "$2.00");
        DonateActivity activity = start(DonateActivity.class);
        ListView list = prices(activity);

        // The catalogue holds none of the donation ids, so a single error row takes the place of
        // the prices and the toast ends with error code 0.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Could not retrieve prices", row(list, 0));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(Error code: 0)"));
        // Tapping the error row must not send a buy request.
        tapRow(list, 0, false);
        settle();
        assertTrue(service.buyRequests.isEmpty());
    }

    @Test
    public void withoutTheBillingServiceSetupFailsAndLeavingEndsTheConnection() throws Exception {
        // No service is installed yet, so setup fails. The manager reports code 3 and the only row
        // asks the user to update.
        ActivityController<DonateActivity> controller = Robolectric.buildActivity(DonateActivity.class).setup();
        ListView list = prices(controller.get());
        assertEquals(3, controller.get().getBillingManager().getResponseCode());
        assertTrue(row(list, 0).startsWith("An error has occurred. Please make sure Google Play is updated"));

        install("onedollardonationsku", "$1.00");
        // A new screen started after install connects successfully.
        controller = Robolectric.buildActivity(DonateActivity.class).setup();
        prices(controller.get());
        assertTrue(controller.get().getBillingManager().isReady());
        // Pause, stop and destroy follow the lifecycle of a user leaving the screen, and the
        // manager must be disconnected at the end.
        controller.pause().stop().destroy();
        assertFalse(controller.get().getBillingManager().isReady());
    }
}
