/*
 * Reads typed text aloud with a TextToSpeech engine, saves spoken text as WAV files and manages
 * them, and keeps a list of preset phrases that speak when tapped. onCreate applies the stored
 * theme, wires the read button, the volume, speed and pitch seek bars, and the save and add
 * buttons, then creates the engine; its onInit enables the read button once a language is set.
 * speak() and showSaveFileDialog() each install an UtteranceProgressListener that either sets the
 * read button back to READ or opens the saved file when the engine reports done. The button's
 * label, READ or STOP, is the read state that the click handler and the text watcher consult.
 * Presets live in SharedPreferences as one comma-joined, URI-encoded string through saveItems and
 * splitItems, and refreshMenuItems rebinds the list after each change. Pitch and speed are saved
 * in onPause and restored in onCreate, and the volume keys drive the media stream through the
 * volume seek bar.
 */
package com.dallefen.ASTellme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in onCreate with this activity as its init listener and shut down in onDestroy.
     * Every speak, pitch and rate call goes through this one instance, so only one utterance
     * listener is active at a time and each new one replaces the last.
     */
    private TextToSpeech tts;
    /**
     * Its label is the read state: a click while it reads "READ" speaks the input, and any other
     * label makes the click stop speech. speak()'s listeners and the text watcher reset it from
     * other threads through runOnUiThread or the UI thread.
     */
    private Button readButton;
    private EditText inputText;
    /**
     * Loaded from preferences in onCreate before the theme is applied; every dialog style and list
     * text color in this activity is chosen from it.
     */
    boolean darkThemeEnabled;
    // Set min value of the speed and pitch to 0.1
    private SeekBar speedSeekBar =null, pitchSeekBar = null, volumeSeekBar;
    /**
     * volumeLevel holds the volume bar's progress until a drag ends. chunkIndex is the index of
     * the next chunk of long text; speak() resets it to 1 after sending chunk 0, and the chunk
     * listener advances it.
     */
    private int volumeLevel = 0, chunkIndex = 1;
    /**
     * lastSpokenText is the input captured when READ was last clicked, which the text watcher
     * compares against. savedFileNames is the folder listing built by showSavedFiles and reused by
     * its delete handler.
     */
    private String lastSpokenText = null, savedFileNames[];
    /**
     * Set while a preset's delete dialog is open so the row's tap listener does not speak it; the
     * dialog's cancel, back and yes paths each clear it.
     */
    public boolean deleteInProgress = false;
    /**
     * The file picked in the saved-files list; the play, delete and set-as handlers all read it,
     * so a row must be clicked before those icons act.
     */
    public File selectedFile = null;

    //save array list items into shared preferences, each encoded so that a comma in it stays in it
    public static boolean saveItems(String[] itemsToAdd, Context context, String prefsKey) {
        StringBuilder sb = new StringBuilder();
        for (String item : itemsToAdd) {
            sb.append(Uri.encode(item)).append(",");
        }
        String items = sb.toString();
        // Remove very last comma from the string
        if (items != null && items.length() > 0) {
            // Example: {"a,b", "c"} encodes to "a%2Cb" and "c", builds "a%2Cb,c,", and losing the
            // last comma gives "a%2Cb,c".
            items = items.substring(0, items.length() - 1);
        }
        Log.i("SOA after adding", items);
        // Writes to the app's private preferences file under prefsKey; apply() saves
        // asynchronously, and the method returns true whatever happens. An empty array stores the
        // empty string, which splitItems turns into null rather than the default preset text.
        SharedPreferences applicationPrefs = context.getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE);
        applicationPrefs.edit().putString(prefsKey, items).apply();
        return true;
    }

    /**
     * Reverses saveItems: it splits on commas, which only separate items because each item's own
     * commas were encoded, then decodes each piece. Null or empty input gives null, so callers
     * must check. Example: "a%2Cb,c" gives {"a,b", "c"}. String.split drops trailing empty pieces,
     * so an empty last item does not come back.
     */
    public static String[] splitItems(String sharedPrefItems){
        if (sharedPrefItems != null && sharedPrefItems.length() > 0) {
            String[] items = sharedPrefItems.split(",");
            for (int i = 0; i < items.length; i++) {
                items[i] = Uri.decode(items[i]);
            }
            return items;
        }
        return null;
    }

    // Sets the current theme based on settings preferences
    public static void applyTheme(Context context, String color, Boolean isDark) {

        // A color outside the eight names leaves the context's theme as it was, while a null color
        // or isDark throws when switched on or unboxed. It has to run before the layout is
        // inflated for the views to take the theme, as onCreate does.
        if(isDark){
            switch (color) {
                case "Red":
                    context.setTheme(R.style.ThemeRedDark);
                    break;
                case "Blue":
                    context.setTheme(R.style.ThemeBlueDark);
                    break;
                case "Green":
                    context.setTheme(R.style.ThemeGreenDark);
                    break;
                case "Orange":
                    context.setTheme(R.style.ThemeOrangeDark);
                    break;
                case "Pink":
                    context.setTheme(R.style.ThemePinkDark);
                    break;
                case "Purple":
                    context.setTheme(R.style.ThemePurpleDark);
                    break;
                case "Yellow":
                    context.setTheme(R.style.ThemeYellowDark);
                    break;
                case "Grey":
                    context.setTheme(R.style.ThemeGreyDark);
                    break;
            }
        } else { //LIGHT THEME
            switch (color) {
                case "Red":
                    context.setTheme(R.style.ThemeRed);
                    break;
                case "Blue":
                    context.setTheme(R.style.ThemeBlue);
                    break;
                case "Green":
                    context.setTheme(R.style.ThemeGreen);
                    break;
                case "Orange":
                    context.setTheme(R.style.ThemeOrange);
                    break;
                case "Pink":
                    context.setTheme(R.style.ThemePink);
                    break;
                case "Purple":
                    context.setTheme(R.style.ThemePurple);
                    break;
                case "Yellow":
                    context.setTheme(R.style.ThemeYellow);
                    break;
                case "Grey":
                    context.setTheme(R.style.ThemeGrey);
                    break;
            }
        }
    }


    // This function determines what to do based on the SDK version that's being used.
    private void speak(String text) {
        Locale currentLocal;
        // From API 21 the language is reset to the default voice's locale; if that throws, for
        // example with no default voice, the engine's current language is set again instead.
        if (Build.VERSION.SDK_INT>=21){
            try{
                currentLocal = tts.getDefaultVoice().getLocale();
            }
            catch (Exception e){
                currentLocal=tts.getLanguage();
            }
        }else{
            currentLocal=tts.getLanguage();
        }
        tts.setLanguage(currentLocal);

        // getMaxSpeechInputLength exists from API 18, so only there is long text split; older
        // versions send the whole text in one call.
        if(Build.VERSION.SDK_INT>=18) {
            // If the inputted text is higher then the allowed amount of characters TTS can read, cut it into chunks
            final List<String> chunks = new ArrayList<>();
            // Chunks are one character shorter than the engine's limit. Example: with a limit of
            // 101, so chunks of 100, and 250 characters, the integer division gives 2 and the loop
            // runs for 0, 1 and 2, taking [0,100), [100,200) and [200,250); the end index is
            // capped at the text length.
            if (text.length() > TextToSpeech.getMaxSpeechInputLength()-1) {
                int numberOfChunks = (int) Math.ceil((text.length()) / (TextToSpeech.getMaxSpeechInputLength() - 1)); // The separation is actually slightly shorter than TextToSpeech.getMaxSpeechInputLength()
                for (int num = 0; num <= numberOfChunks; num++) {
                    chunks.add(text.substring(num * (TextToSpeech.getMaxSpeechInputLength() - 1), (TextToSpeech.getMaxSpeechInputLength() - 1) * (num + 1) > text.length() ? text.length() : (TextToSpeech.getMaxSpeechInputLength() - 1) * (num + 1)));
                }
                // Start processing the chunks
                final HashMap<String, String> params = new HashMap<>();
                // Every chunk shares one utterance id, so onDone cannot tell chunks apart; the
                // chunkIndex field tracks progress instead.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "textToSpeechLongerThenMax");
                chunkIndex = 1;
                // QUEUE_FLUSH drops anything queued or speaking, so a new read cuts off an old
                // one. The listener set next carries the chain from the first chunk to the last.
                tts.speak(chunks.get(0), TextToSpeech.QUEUE_FLUSH, params); // call first chunk
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {}

                    @Override
                    public void onDone(String utteranceId) {
                        // Each finished chunk starts the next and advances chunkIndex; after the
                        // last, the listener removes itself and restores the label. Progress
                        // callbacks can arrive off the UI thread, hence runOnUiThread for the
                        // button.
                        if (chunkIndex < chunks.size()) {
                            tts.speak(chunks.get(chunkIndex), TextToSpeech.QUEUE_FLUSH, params);
                            chunkIndex++;
                        } else {
                            tts.setOnUtteranceProgressListener(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    readButton.setText("READ");
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // On an error the chain just stops: the listener is removed and the button
                        // keeps whatever label it had.
                        tts.setOnUtteranceProgressListener(null);
                    }
                });

            } else {
                // Text within the limit goes out in one call with the id normalTTS, and its
                // completion sets the button back to READ.
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "normalTTS");
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {}

                    @Override
                    public void onDone(String utteranceId) {
                        tts.setOnUtteranceProgressListener(null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                readButton.setText("READ");
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        tts.setOnUtteranceProgressListener(null);
                    }
                });
            }
        }else{
            // Below API 18 the text is sent whole, whatever its length, with the same completion
            // handling as the short-text branch.
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "normalTTS");
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}

                @Override
                public void onDone(String utteranceId) {
                    tts.setOnUtteranceProgressListener(null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readButton.setText("READ");
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    tts.setOnUtteranceProgressListener(null);
                }
            });
        }
    }

    /**
     * Shows the dialog that names a WAV file for utterance, synthesizes the text into it in the
     * "Tell Me/Saved Voices" folder of external storage, and opens the result in an audio player
     * once the engine finishes. Callers reach it only with storage permission granted and
     * non-blank text.
     */
    private void showSaveFileDialog(final String utterance) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View dialogView = layoutInflater.inflate(R.layout.dialog_tts_to_file, findViewById(R.id.dialogTTSFrameLayout));
        int THEME = darkThemeEnabled ? R.style.dialogThemeDark: R.style.dialogThemeLight;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, THEME);
        alertDialog.setView(dialogView);
        // SET and SHOW FILES get null listeners here and real ones after show(): a listener set
        // straight on the button replaces the dialog's own handler, so the dialog stays open on a
        // blank name and while the file list opens on top.
        alertDialog.setPositiveButton("SET", null);
        alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }
        });
        alertDialog.setNeutralButton("SHOW FILES", null);
        final AlertDialog fileDialog = alertDialog.show();
        // On click of Set
        Button positiveButton = fileDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = dialogView.findViewById(R.id.fileNameInput);
                String fileName = editText.getText().toString();
                // A name of only spaces is rejected; any other gets ".wav" appended, so "hello" is
                // written as "hello.wav" in the voices folder.
                if (!fileName.trim().isEmpty()) {
                    fileName = fileName + ".wav";
                    // mkdirs creates the whole path; a failure is only logged and the synthesis
                    // below still runs.
                    File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Tell Me/Saved Voices");
                    if (!file.exists()) {
                        if (file.mkdirs()) {
                            Log.i("Directory Created", "Success");
                        } else {
                            Log.e("Directory Created", "Failure");
                        }
                    } else {
                        Log.i("Directory Created", "Success");
                    }
                    String path = Environment.getExternalStorageDirectory() + File.separator + "Tell Me/Saved Voices/" + fileName;
                    HashMap<String, String> params = new HashMap<>();
                    // The utterance text itself serves as the utterance id, which is how onDone
                    // below recognizes this file's completion.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterance);
                    File audioFile = new File(path);

                    // The engine writes the file after synthesizeToFile returns, so the player opens
                    // once it reports this utterance, which is also its id, done.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {}

                        @Override
                        public void onDone(String utteranceId) {
                            // Any other id only sets the label back; the listener stays in place
                            // so the file's own completion is still caught.
                            if (!utterance.equals(utteranceId)) {
                                // A speech that was under way has ended before the file.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        readButton.setText("READ");
                                    }
                                });
                                return;
                            }
                            // Removed only once this file's id arrives; the file is then shared
                            // with read permission through a FileProvider URI whose authority is
                            // the package name plus ".provider".
                            tts.setOnUtteranceProgressListener(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", audioFile);
                                    intent.setDataAndType(uri, "audio/wav");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    // Try and catch for devices that don't have an audio player
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        // Any failure to start a viewer ends in this dialog,
                                        // offering OK or an email intent to the support address.
                                        Log.e("No audio player 457", String.valueOf(e));
                                        //dialog builder
                                        int THEME = darkThemeEnabled ? R.style.dialogThemeDark : R.style.dialogThemeLight;
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, THEME);
                                        alertDialog.setTitle("No audio player detected");
                                        alertDialog.setMessage("The system could not find an audio player to play the sound file. To help you resolve this issue, please send an email to the developer by clicking the email button below.");
                                        alertDialog.setPositiveButton("OK", null);
                                        alertDialog.setNeutralButton("EMAIL", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                i.setType("plain/text");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                                                i.putExtra(Intent.EXTRA_SUBJECT, "Tell Me - Test To Speech: No Audio PLayer Detected");
                                                startActivity(Intent.createChooser(i, "Send email..."));
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(String utteranceId) {
                            // On a synthesis error the listener is dropped and no player opens.
                            tts.setOnUtteranceProgressListener(null);
                        }
                    });

                    int checkIfSuccess;
                    // Up to API 21 it uses the older path/HashMap overload of synthesizeToFile,
                    // and after that the File overload.
                    if (Build.VERSION.SDK_INT <= 21) {
                        checkIfSuccess = tts.synthesizeToFile(utterance, params, path);
                    } else {
                        checkIfSuccess = tts.synthesizeToFile(utterance, null, audioFile, utterance);
                    }
                    // SUCCESS means the request was accepted, not that the file is written; the
                    // player opens later from onDone. Any other result shows the failure toast.
                    if (checkIfSuccess == TextToSpeech.SUCCESS) {
                        Toast.makeText(MainActivity.this, "Created file under, " + path, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Failed, please make sure you entered a file name", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Blank name: only a toast, and the dialog stays open for another try.
                    Toast.makeText(MainActivity.this, "File name must have text", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button neutralButton = fileDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the saved-files dialog over this one, which stays open beneath it.
                showSavedFiles();
            }
        });
    }
    //open up a dialog that shows all savedfiles
    public void showSavedFiles(){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View dialogView = layoutInflater.inflate(R.layout.dialog_show_files_tts, findViewById(R.id.linearLayoutShowFilesDialog));
        int THEME = darkThemeEnabled ? R.style.dialogThemeDark: R.style.dialogThemeLight;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, THEME);
        alertDialog.setView(dialogView);
        alertDialog.setTitle("Saved audio files");
        alertDialog.setNegativeButton("CLOSE", null);
        final AlertDialog filesDialog = alertDialog.show();

        File file = new File(Environment.getExternalStorageDirectory()+File.separator+"Tell Me/Saved Voices");
        savedFileNames = file.list();
        // The folder is listed afresh on every call; list() gives null when the folder is missing,
        // and that or an empty folder shows one placeholder row instead.
        if (savedFileNames==null || savedFileNames.length<=0){
            savedFileNames = new String[]{"No saved files"};
        }
        ListView listView = dialogView.findViewById(R.id.listView);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, savedFileNames);
        listView.setAdapter(arrayAdapter);
        // Past eight rows the list height is fixed to 8.5 row heights, measured from the first row
        // with unspecified constraints; for a 48-pixel row that is 48 × 8.5 = 408 pixels.
        if (arrayAdapter.getCount() > 8) {
            //Resize the listview if there is more than 8. (Only for visual appearance)
            View listItem = arrayAdapter.getView(0, null, listView);
            listItem.measure(0, 0);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = (int) ((listItem.getMeasuredHeight() * 8.5));
            listView.requestLayout();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View textView, int i, long l) {
                String itemName = ((TextView)textView).getText().toString();
                // The placeholder row only shows a toast; any other row names a file in the voices
                // folder and opens its options dialog.
                if(itemName.equals("No saved files")) {
                    Toast.makeText(MainActivity.this,"Please don't poke me",Toast.LENGTH_SHORT).show();
                }else{ //Show user an options dialog that displays if they can play, delete, or set as notification, etc a specific file
                    LinearLayout optionsRootView = findViewById(R.id.dialogOptionsRootView);
                    final View dialogMenu = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_file_options_menu, optionsRootView);
                    int THEME = darkThemeEnabled ? R.style.dialogThemeDark : R.style.dialogThemeLight;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, THEME);
                    builder.setView(dialogMenu);
                    builder.setTitle("Options");
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    TextView play = dialogMenu.findViewById(R.id.textView20);
                    TextView delete = dialogMenu.findViewById(R.id.textView21);
                    TextView setAs = dialogMenu.findViewById(R.id.textView22);
                    int id;
                    // Option labels take the primary text color of the current theme, dark or
                    // light.
                    if (darkThemeEnabled) {
                        id = R.color.colorPrimaryTextDark;
                    } else {
                        id = R.color.colorPrimaryTextLight;
                    }
                    play.setTextColor(getResources().getColor(id));
                    delete.setTextColor(getResources().getColor(id));
                    setAs.setTextColor(getResources().getColor(id));

                    // Kept in the field so the play, delete and set-as listeners below act on this
                    // file; each row click replaces it.
                    selectedFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Tell Me/Saved Voices/" + itemName);
                    ImageView playImageView = dialogMenu.findViewById(R.id.play);
                    playImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { //play sound via audio player
                            // Plays through the same FileProvider URI and error dialog as the
                            // freshly saved file in showSaveFileDialog.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", selectedFile);
                            intent.setDataAndType(uri, "audio/wav");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                  try {
                                                      startActivity(intent);
                                                  }catch (Exception e){
                                                      Log.e("No audio player 457", String.valueOf(e));
                                                      //dialog builder
                                                      int THEME = darkThemeEnabled ? R.style.dialogThemeDark : R.style.dialogThemeLight;
                                                      AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, THEME);
                                                      alertDialog.setTitle("No audio player detected");
                                                      alertDialog.setMessage("The system could not find an audio player to play the sound file. To help you resolve this issue, please send an email to the developer by clicking the email button below.");
                                                      alertDialog.setPositiveButton("OK",null);
                                                      alertDialog.setNeutralButton("EMAIL", new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              Intent i = new Intent(Intent.ACTION_SEND);
                                                              i.setType("plain/text");
                                                              i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                                                              i.putExtra(Intent.EXTRA_SUBJECT, "Tell Me - Test To Speech: No Audio PLayer Detected");
                                                              startActivity(Intent.createChooser(i, "Send email..."));
                                                          }
                                                      });
                                                      alertDialog.show();
                                                  }
                                              }
                    });
                    ImageView deleteImageView = dialogMenu.findViewById(R.id.delete);
                    deleteImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { //delete selected file
                            // delete() reports false instead of throwing when the file cannot be
                            // removed, and the toast length and text say which happened.
                            boolean deleted = selectedFile.delete();
                            Toast.makeText(
                                    MainActivity.this,
                                    deleted ? "Deleted file" : "File could not be deleted",
                                    deleted ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)
                                    .show();
                            ListView listView = dialogView.findViewById(R.id.listView);
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1,android.R.id.text1,savedFileNames);
                            listView.setAdapter(arrayAdapter);
                            // Both dialogs then close and showSavedFiles runs again, which lists
                            // the folder anew and builds fresh dialogs.
                            alert.cancel();
                            filesDialog.cancel();
                            showSavedFiles();
                        }
                    });
                    ImageView setAsImageView = dialogMenu.findViewById(R.id.setAs);
                    setAsImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Set-as offers the selected file as the default ringtone,
                            // notification or alarm sound.
                            AlertDialog.Builder alertView = new AlertDialog.Builder(MainActivity.this, darkThemeEnabled ? R.style.dialogThemeDark : R.style.dialogThemeLight);
                            String[] choices = {"Ringtone", "Notification", "Alarm"};
                            // From API 23, writing system settings needs a grant the user gives on
                            // a settings screen; without it that screen opens and this click ends,
                            // so set-as must be tapped again afterwards. Below 23 the choices show
                            // at once.
                            if(Build.VERSION.SDK_INT>=23){
                                if (!Settings.System.canWrite(MainActivity.this)) { //Check if the user has given permission to write settings
                                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    settingsIntent.setData(Uri.parse("package:" + "com.dallefen.ASTellme"));
                                    startActivity(settingsIntent);
                                    return;
                                }
                                alertView.setTitle("What would you like to set?");
                                alertView.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                                });
                                alertView.setItems(choices, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int selected){
                                        // The choice index maps to a type in the order of choices:
                                        // 0, or anything unmatched, ringtone; 1 notification; 2
                                        // alarm.
                                        int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                                        switch (selected){
                                            case 1:
                                                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                                                break;
                                            case 2:
                                                ringtoneType = RingtoneManager.TYPE_ALARM;
                                                break;
                                        }
                                        // The new default is a plain file URI to the selected WAV.
                                        RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, ringtoneType, Uri.fromFile(selectedFile));
                                    }
                                });
                            }else{
                                alertView.setTitle("What would you like to set?");
                                alertView.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                                });
                                alertView.setItems(choices, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int selected){
                                        int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                                        switch (selected){
                                            case 1:
                                                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                                                break;
                                            case 2:
                                                ringtoneType = RingtoneManager.TYPE_ALARM;
                                                break;
                                        }
                                        RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, ringtoneType, Uri.fromFile(selectedFile));
                                    }
                                });
                            }
                            alertView.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reloads presets from preferences and rebinds the list. When the key was never written, one
     * default hint item shows; a stored empty string gives null and an empty list. Called after
     * every add and delete, so adapter and listeners are rebuilt each time.
     */
    public void refreshMenuItems() {
        ListView presetListView = findViewById(R.id.lst_menu_items);
        // pull in the shared preferences for the bottom tiles
        String[] bottomTileItems = splitItems(getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE)
                .getString("MenuListItems", "Click on me to speak. Long press to delete."));
        if (bottomTileItems!=null && bottomTileItems.length>0) {
            // Only the dark theme recolors row text; light rows keep the default. Recycled rows
            // are fine since every row gets the same color.
            presetListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bottomTileItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the Item from ListView
                    View view = super.getView(position, convertView, parent);
                    TextView tv = view.findViewById(android.R.id.text1);
                    // Set the text color of TextView (ListView Item)
                    if(darkThemeEnabled) {
                        tv.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
                    }
                    return view;
                }
            });
            presetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View textView, int i, long l) {
                    // A tap speaks the row's text unless a delete dialog from a long press is
                    // still open.
                    if(!deleteInProgress){
                        String itemName = ((TextView)textView).getText().toString();
                        speak(itemName);
                    }
                }
            });
            presetListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View textView, final int i, long l) {
                    // Set before the dialog appears so the tap listener skips speaking until
                    // cancel, back or yes closes it.
                    deleteInProgress = true;

                    int THEME = darkThemeEnabled ? R.style.dialogThemeDark: R.style.dialogThemeLight;
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, THEME);
                    alert.setTitle("Delete item?");
                    alert.setMessage("Are you sure you want to delete this?");
                    alert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteInProgress = false;
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            deleteInProgress = false;
                        }
                    });
                    alert.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Rereads the stored list instead of the adapter and removes position
                            // i, which lines up because the adapter was built from the same split.
                            // If nothing was stored yet, the default hint is the single item
                            // removed, leaving an empty stored string.
                            String[] myItems = splitItems(getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE)
                                    .getString("MenuListItems", "Click on me to speak. Long press to delete."));
                            List<String> myItemsList = new ArrayList<String>();
                            if (myItems != null) {
                                myItemsList = new ArrayList<String>(Arrays.asList(myItems));
                            }
                            myItemsList.remove(i);
                            saveItems(myItemsList.toArray(new String[myItemsList.size()]), MainActivity.this, "MenuListItems");
                            refreshMenuItems();
                            deleteInProgress = false;
                        }
                    });
                    alert.show();
                    // Returns false, so the long press is reported as unhandled.
                    return false;
                }
            });
        } else presetListView.setAdapter(null);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.getItemId();

        return true;
    }
    // hit the X button which clears the user's input
    public void clearButton(View view) {
        inputText.setText("");
    }

    // set the volume to 0 when they click the mute sound button
    public void muteSound(View view) {
        // Both the seek bar and the media stream drop to 0; flag 0 asks for no system volume UI.
        volumeSeekBar.setProgress(0);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    // Reset pitch to 1.0
    public void pitchReset(View view) {
        // Progress 9 maps to (9 + 1) / 10 = 1.0 under the seek bars' progress-to-value rule.
        pitchSeekBar.setProgress(9);
        tts.setPitch(1.0f);
    }

    // Reset speed to 1.0
    public void speedReset(View view) {
        speedSeekBar.setProgress(9);
        tts.setSpeechRate(1.0f);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does the activity handle
        // back as usual.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // Create actions that occur when app is first launched.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /***********Applies Saved State To The Application***********/
        // Apply the saved theme to the activity
        String color;
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; color defaults to Blue and dark mode to off.
        SharedPreferences applicationPrefs = this.getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE);
        color = applicationPrefs.getString("actionBarColor","Blue");
        darkThemeEnabled = applicationPrefs.getBoolean("darkTheme",false);
        applyTheme(this, color, darkThemeEnabled);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set Nav Drawer Header Color
        LinearLayout headerBackground = findViewById(R.id.nav_header_background);
        // The drawer header takes the gradient drawable matching the same color name; an unknown
        // name leaves the layout's own background.
        switch(color){
            case "Red":
                headerBackground.setBackgroundResource(R.drawable.side_nav_bar_red); break;
            case "Blue":
                headerBackground.setBackgroundResource(R.drawable.side_nav_bar); break;
            case "Green":
                headerBackground.setBackgroundResource(R.drawable.side_nav_bar_green); break;
            case "Orange":
                headerBackground.setBackgroundResource(R.drawable.side_nav_bar_orange); break;
            case "Pink":
                headerBackground.setBackgroundResource(R.drawable.side_nav_bar_pink); break;
            case "Purple":
                headerBackground.setBackgroundResource(R.drawable.side_nav_bar_purple); break;
            case "Yellow":
                headerBackground.setBackgroundResource(R.drawable.side_nav_bar_yellow); break;
            case "Grey":
                headerBackground.setBackgroundResource(R.drawable.side_nav_bar_grey); break;
        }

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);

        //Creates the settings preferance items
        PreferenceManager.setDefaultValues(this, R.xml.options_settings, false);

        // The engine starts asynchronously and reports to onInit, which enables the read button
        // once a language is set.
        tts = new TextToSpeech(this, this);
        readButton = findViewById(R.id.readButton);

        inputText = findViewById(R.id.inputText);
        inputText.requestFocus();

        // Keep the read button label in sync with the typed text
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // If the text differs from what was last spoken, switch the button back to "READ".
                // This will happen everytime the user inputs new text.
                if (text!=lastSpokenText && readButton.getText()!="READ") {
                    readButton.setText("READ");
                }
                // Check to see if the TTS engine is currently speaking
                if (tts.isSpeaking()){
                    // If that text they spoke earlier matches what the user currently has typed in their input text box,
                    // keep the "stop" param
                    if (text.toString().equals(lastSpokenText)){
                        readButton.setText("STOP");
                    }
                    // Keep "STOP" while the text box is empty
                    if (text.toString().isEmpty()){
                        readButton.setText("STOP");
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Listen for read button to be pressed.
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If speak is pressed and the TTS engine isn't reading anything...
                // Switch the button text from "read" to "stop" then call the speak TTS method
                if(readButton.getText().toString().equals("READ")){
                    // Read what's inside the text box via TTS engine
                    speak(inputText.getText().toString());
                    // Update the last spoken text variable
                    lastSpokenText=inputText.getText().toString();
                    // Empty input is still recorded and passed to speak, but the label stays READ,
                    // so the next click reads again.
                    if (lastSpokenText.isEmpty()){
                        return;
                    }
                    // Change the button from "read" to "stop"
                    readButton.setText("STOP");
                }else{ // If the read button is pressed and a voice is currently being read...
                    //  Cut off the engine
                    speak("");
                    // Change the button from "stop" to "read"
                    readButton.setText("READ");
                }
            }
        });

        // This creates the Volume SeekBar
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The bar's range mirrors the media stream's volume steps, so one unit of progress is one
        // volume step.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Set Max Value to be the same as the max_volume from the audioManager
        volumeSeekBar = findViewById(R.id.seekBarVolume);
        volumeSeekBar.setMax(maxVolume);
        // Grab and set the current volume
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(currentVolume);
        // This is what gets called every time the seek bar is moved around
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only stored while dragging; the stream volume changes once, when the touch ends.
                volumeLevel=progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volumeLevel,0);
            }
        });

        // Speed SeekBar code
        speedSeekBar = findViewById(R.id.seekBarSpeed);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Speed comes from progress as (progress + 1) / 10, so 0 gives 0.1 and 14 gives 1.5;
            // the rate reaches the engine only when a drag ends.
            double speed = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed=progress+1;
                speed/=10.0;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tts.setSpeechRate((float) speed);
            }
        });

        // Pitch SeekBar Code
        pitchSeekBar = findViewById(R.id.seekBarPitch);
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Pitch follows the same rule as speed: 9 gives 1.0 and 19 gives 2.0.
            double pitch=0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pitch=progress+1;
                pitch/=10.0;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tts.setPitch((float) pitch);
            }
        });

        float pitchPref = applicationPrefs.getFloat("pitch",1.0f);
        float speedPref = applicationPrefs.getFloat("speed", 1.0f);

        // Restores saved values by inverting the rule: 1.5 gives (int) 15 − 1 = 14. setProgress
        // only updates the listener's stored value, which reaches the engine on a drag's end, so
        // the engine is set directly below.
        pitchSeekBar.setProgress(((int) (pitchPref*10.0f))-1);
        speedSeekBar.setProgress(((int) (speedPref*10.0f))-1);

        tts.setPitch(pitchPref);
        tts.setSpeechRate(speedPref);

        ImageView saveTTSAudioButton = findViewById(R.id.ttsToFileButn);
        saveTTSAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check to make sure the app has permission to write to external storage
                if (ContextCompat.checkSelfPermission(MainActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Ask user for permission to access their External Storage
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    String utterance = inputText.getText().toString();
                    if(!utterance.trim().isEmpty()){
                        showSaveFileDialog(utterance);
                    }else{
                        Toast.makeText(MainActivity.this,"Please enter some text first",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        refreshMenuItems();
        /*******************Preset Input Code*******************/
        Button addButton = findViewById(R.id.list_Menu_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputText.clearFocus();
                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                int THEME = darkThemeEnabled ? R.style.dialogThemeDark: R.style.dialogThemeLight;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, THEME);
                builder.setTitle("Preset text");
                LinearLayout rootLayout = findViewById(R.id.dialogEditTextRootElement);
                final View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_edit_text_input, rootLayout);
                builder.setView(dialogView);
                final EditText editText = dialogView.findViewById(R.id.editTextInputedText);
                // The keyboard request waits 200 ms, giving the dialog time to show before
                // showSoftInput targets its field.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (imm != null) {
                            imm.showSoftInput(editText, 0);
                        }
                    }
                }, 200);
                editText.requestFocus();
                int id;
                if (darkThemeEnabled) {
                    id = R.color.colorPrimaryTextDark;
                } else {
                    id = R.color.colorPrimaryTextLight;
                }
                editText.setTextColor(getResources().getColor(id));
                TypedValue t = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorAccent, t, true);
                // mutate() gives this field its own drawable copy, so tinting its underline with
                // the theme accent leaves other fields that share the drawable unchanged.
                Drawable d = editText.getBackground();
                d.mutate().setColorFilter(t.data, PorterDuff.Mode.SRC_ATOP);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // On blank text the same builder is shown again; its view is first
                        // detached from the closed dialog, because a view can have only one
                        // parent.
                        if (editText.getText().toString().trim().isEmpty()) {
                            Toast.makeText(MainActivity.this, "Please input some text", Toast.LENGTH_LONG).show();
                            ((ViewGroup)dialogView.getParent()).removeView(dialogView);
                            builder.show();
                        } else {
                            // Appends the new text to the stored list and saves it; before the
                            // first save the default hint comes back as an item, so it stays in
                            // front of the new one.
                            String[] myItems = splitItems(applicationPrefs.getString("MenuListItems", "Click on me to speak. Long press to delete."));
                            List<String> myItemsList = new ArrayList<String>();
                            if (myItems != null) {
                                myItemsList = new ArrayList<String>(Arrays.asList(myItems));
                            }
                            myItemsList.add(editText.getText().toString());
                            saveItems(myItemsList.toArray(new String[myItemsList.size()]), MainActivity.this, "MenuListItems");
                            refreshMenuItems();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {}
                });
                // Every way of closing this dialog hides the keyboard opened for its field.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }
                });
                builder.show();
            }
        });

        /*******************App Open Counter*******************/
        int appOpenedCount = applicationPrefs.getInt("howManyTimesAppWasOpened",0);
        // Launches one to three find 0, 1 and 2 and store one more; the fourth finds 3, shows this
        // dialog and stores 4; from then on the count is 4 and the early return skips the write,
        // so the dialog appears only once.
        if(appOpenedCount==3){
            int THEME = darkThemeEnabled ? R.style.dialogThemeDark: R.style.dialogThemeLight;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, THEME);
            builder.setTitle("Thank you!");
            builder.setMessage("I wanted to take the time to say thank you for using my app. It means a lot to me and hopefully it has helped you. If you have any feedback, ideas, or improvements please feel free to let me know by sending an email located in the about section or, if you’d like, leave a review. If you’d like to donate anything I will appreciate it deeply as it will support my development. I don’t make apps to make money, I make them because I enjoy doing it and hopefully help someone in the process. (You shouldn’t see this dialog again)");
            builder.setPositiveButton("OK", null);
            builder.setNegativeButton("REVIEW", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dallefen.ASTellme")); // Launch Play Store URI
                    startActivity(Intent.createChooser(intent, "Open with"));
                }
            });
            builder.setNeutralButton("DONATE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(MainActivity.this, DonateActivity.class);
                        startActivity(intent);
                }
            });
            builder.show();
        } else if (appOpenedCount>=3) {
            return;
        }
        applicationPrefs.edit().putInt("howManyTimesAppWasOpened",appOpenedCount+1).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // Shut down tts
    @Override
    public void onDestroy() {
        // Stops any speech and releases the engine as the activity goes away; tts is null only if
        // onCreate never got as far as creating it.
        if (tts!=null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        Locale currentLocal;
        // Uses the same locale choice as speak(). The read button is enabled only when the
        // language is usable; a missing or unsupported language and a failed start are just
        // logged.
        if (status==TextToSpeech.SUCCESS) {
            if (Build.VERSION.SDK_INT >= 21) {
                try{
                    currentLocal = tts.getDefaultVoice().getLocale();
                }
                catch (Exception e){
                    currentLocal=tts.getLanguage();
                }
            }else{
                currentLocal=tts.getLanguage();
            }
            int result = tts.setLanguage(currentLocal);
            if(result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED){
                Log.e("TTS", "This Language is not supported");
            }else{
                readButton.setEnabled(true);
                // An empty flushing speak, the same call the STOP click makes; it also installs
                // the short-text completion listener.
                speak("");
            }
        }else{
            Log.e("TTS", "Initialization Failed!");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, about and donate each open their own activity and report the item handled;
        // other ids go to the superclass.
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.action_settings) {
            intent = new Intent(MainActivity.this, SettingActivity.class);
        }else if (id == R.id.action_about) {
            intent = new Intent(MainActivity.this, AboutActivity.class);
        }else if (id == R.id.action_donate) {
            intent = new Intent(MainActivity.this, DonateActivity.class);
        }else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    // Method that saves pitch and speed settings right before the app is closed
    @Override
    protected void onPause() {
        // Retrieve the pitch and speed values
        float finalPitchValue = (pitchSeekBar.getProgress()+1)/10f;
        // Both values follow the seek bars' (progress + 1) / 10 rule, so progress 9 is stored as
        // 1.0; onCreate reads them back as the starting pitch and speed.
        float finalSpeedValue = (speedSeekBar.getProgress()+1)/10f;
        // Grab application shared preferences
        SharedPreferences applicationPrefs = this.getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE);
        // Save the new pitch and speed values to the phones shared preferences
        applicationPrefs.edit().putFloat("pitch", finalPitchValue).apply();
        applicationPrefs.edit().putFloat("speed",finalSpeedValue).apply();
        // Call the normal on pause method
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, from the save button, is handled; a cancelled request arrives with
        // empty results and counts as denied.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String utterance = inputText.getText().toString();
                    if(!utterance.trim().isEmpty()){
                        showSaveFileDialog(utterance);
                    }else{
                        Toast.makeText(MainActivity.this,"Please enter some text first",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this,"Permission denied to access your External storage",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /*****App Started or Resumed******/
    @Override
    protected void onResume() {
        super.onResume();
        // This sets the volume to the audio managers current volume
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Reloads the stream range and level each time the activity returns, so volume changes
        // made elsewhere while paused show on the seek bar.
        volumeSeekBar = findViewById(R.id.seekBarVolume);
        volumeSeekBar.setMax(maxVolume);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(currentVolume);
    }

    //This is what enables volume buttons to control the active media volume
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The capture setting, default on, is read on every key event; when it is off, all keys go
        // to the normal handler.
        boolean shouldCaptureVolumeKeys = preferences.getBoolean("capture_volume_keys", true);
        if (shouldCaptureVolumeKeys){
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = volumeSeekBar.getMax();
            int current = volumeSeekBar.getProgress();
            // Captures Volume Up
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Only key-down presses are taken; each moves the bar and the media stream one
                // step, stopping at max or 0 but still consuming the press. Example: with a max of
                // 15 and progress at 15, volume up changes nothing and returns true.
                if(current!=max) {
                    volumeSeekBar.setProgress(++current);
                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
                    }
                }
                return true;
                // Captures Volume Down
            }else if (event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                if(current!=0) {
                    volumeSeekBar.setProgress(--current);
                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
                    }
                }
                return true;
            }
        }
        // Key-up events of the volume keys, and every other key, fall through to the normal
        // dispatch.
        return super.dispatchKeyEvent(event);
    }
}
