/*
 * Shows the settings screen and a colour picker dialog that saves the action bar colour and the
 * dark mode choice to the preferences file that the app's screens read in onCreate. onCreate
 * applies the saved theme, then sets the colour button to build the dialog and the options button
 * to open OptionsSettingsActivity. In the dialog, each colour tap moves the single check mark and
 * saves that colour's name at once, and the dark mode box saves on every toggle. These picks
 * recolour nothing on the current screen; the exit button starts the app's launch activity so that
 * screens read the theme again.
 */
package com.dallefen.ASTellme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {

    /**
     * Opens the voice settings screen; the view argument is not read.
     */
    public void voiceSettingsClick(View view) {
        Intent intent = new Intent(this, VoiceSettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Final so that the dialog's listeners can write through this preferences object.
        final SharedPreferences preferences = getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE);
        //Check to see which action bar colour the user picked
        final String themeColor = preferences.getString("actionBarColor", "Blue");
        final Boolean darkTheme = preferences.getBoolean("darkTheme", false);
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        MainActivity.applyTheme(this, themeColor, darkTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle("Settings");
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageView colorPicker = findViewById(R.id.colorButton);
        // The picker listener is attached only when the layout contains colorButton.
        if (colorPicker != null) {
            colorPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // root is looked up in the activity layout; when it is null, inflate returns
                    // the newly inflated dialog view unattached, and the findViewById calls below
                    // search that view.
                    LinearLayout root = findViewById(R.id.dialogColorPickerRootView);
                    View dialog = LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_color_picker, root);

                    // The style follows the dark mode value read in onCreate, not the state of the
                    // box inside the dialog.
                    int theme;
                    if (darkTheme) {
                        theme = R.style.dialogThemeDark;
                    } else {
                        theme = R.style.dialogThemeLight;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, theme);
                    // Back presses and outside taps cannot close the dialog, so the exit button is
                    // the only way out, and that path also restarts the launch activity.
                    builder.setCancelable(false);
                    builder.setView(dialog);
                    // show() comes first and the window is resized afterwards: 311 dp become
                    // pixels through the screen density, so a density of 2.0 gives a width of 622
                    // pixels, and the height wraps the content.
                    final AlertDialog customDialog = builder.show();
                    Window window = customDialog.getWindow();
                    float density = getResources().getDisplayMetrics().density;
                    window.setLayout((int) (311 * density), ViewGroup.LayoutParams.WRAP_CONTENT);

                    /* Logic for dialog_color_picker layout file begins here */
                    Button exit = dialog.findViewById(R.id.dialogExit);

                    CheckBox darkModeCheckBox = dialog.findViewById(R.id.checkBoxDarkMode);

                    ImageView colorRed = dialog.findViewById(R.id.colorRed);
                    ImageView colorPink = dialog.findViewById(R.id.colorPink);
                    ImageView colorPurple = dialog.findViewById(R.id.colorPurple);
                    ImageView colorBlue = dialog.findViewById(R.id.colorBlue);
                    ImageView colorGreen = dialog.findViewById(R.id.colorGreen);
                    ImageView colorYellow = dialog.findViewById(R.id.colorYellow);
                    ImageView colorOrange = dialog.findViewById(R.id.colorOrange);
                    ImageView colorGrey = dialog.findViewById(R.id.colorGrey);

                    // The marks pair with the colours in order: checkMark is Red, then 2 Pink, 3
                    // Purple, 4 Blue, 5 Green, 6 Yellow, 7 Orange and 8 Grey.
                    final ImageView checkMark = dialog.findViewById(R.id.checkMark);
                    final ImageView checkMark2 = dialog.findViewById(R.id.checkMark2);
                    final ImageView checkMark3 = dialog.findViewById(R.id.checkMark3);
                    final ImageView checkMark4 = dialog.findViewById(R.id.checkMark4);
                    final ImageView checkMark5 = dialog.findViewById(R.id.checkMark5);
                    final ImageView checkMark6 = dialog.findViewById(R.id.checkMark6);
                    final ImageView checkMark7 = dialog.findViewById(R.id.checkMark7);
                    final ImageView checkMark8 = dialog.findViewById(R.id.checkMark8);

                    // Set the starting state of the checkboxes and the check marks when the color picker dialog is opened
                    darkModeCheckBox.setChecked(darkTheme);
                    // The box is set before the listener is attached, so setting the starting
                    // state writes nothing; each later toggle saves the new value.
                    darkModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // b is the new checked state, saved under the darkTheme key that
                            // onCreate reads.
                            preferences.edit().putBoolean("darkTheme", b).apply();
                        }
                    });
                    // Every mark is hidden and then the switch shows exactly one; a name that
                    // matches no case falls to the default and marks Blue, the same fallback that
                    // DonateActivity uses when it colours text.
                    checkMark.setVisibility(View.INVISIBLE);
                    checkMark2.setVisibility(View.INVISIBLE);
                    checkMark3.setVisibility(View.INVISIBLE);
                    checkMark4.setVisibility(View.INVISIBLE);
                    checkMark5.setVisibility(View.INVISIBLE);
                    checkMark6.setVisibility(View.INVISIBLE);
                    checkMark7.setVisibility(View.INVISIBLE);
                    checkMark8.setVisibility(View.INVISIBLE);
                    switch (themeColor) {
                        case "Red":
                            checkMark.setVisibility(View.VISIBLE);
                            break;
                        case "Pink":
                            checkMark2.setVisibility(View.VISIBLE);
                            break;
                        case "Purple":
                            checkMark3.setVisibility(View.VISIBLE);
                            break;
                        case "Green":
                            checkMark5.setVisibility(View.VISIBLE);
                            break;
                        case "Yellow":
                            checkMark6.setVisibility(View.VISIBLE);
                            break;
                        case "Orange":
                            checkMark7.setVisibility(View.VISIBLE);
                            break;
                        case "Grey":
                            checkMark8.setVisibility(View.VISIBLE);
                            break;
                        case "Blue":
                        default:
                            checkMark4.setVisibility(View.VISIBLE);
                            break;
                    }

                    // Each colour listener does the same steps: hide every mark, show its own and
                    // save its colour name. The saved name must match a name that the theme code
                    // compares, such as the colour switches in DonateActivity, or those switches
                    // use Blue.
                    colorRed.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkMark.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.INVISIBLE);
                            checkMark.setVisibility(View.VISIBLE);
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background, so a screen created right after this reads the
                            // new value.
                            preferences.edit().putString("actionBarColor", "Red").apply();
                        }
                    });

                    colorPink.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkMark.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.VISIBLE);
                            preferences.edit().putString("actionBarColor", "Pink").apply();
                        }
                    });

                    colorPurple.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkMark.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.VISIBLE);
                            preferences.edit().putString("actionBarColor", "Purple").apply();
                        }
                    });

                    // Blue is also the default that onCreate uses when no colour is saved.
                    colorBlue.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkMark.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.VISIBLE);
                            preferences.edit().putString("actionBarColor", "Blue").apply();
                        }
                    });

                    colorGreen.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkMark.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.VISIBLE);
                            preferences.edit().putString("actionBarColor", "Green").apply();
                        }
                    });

                    colorYellow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkMark.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.VISIBLE);
                            preferences.edit().putString("actionBarColor", "Yellow").apply();
                        }
                    });

                    colorOrange.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkMark.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.VISIBLE);
                            preferences.edit().putString("actionBarColor", "Orange").apply();
                        }
                    });

                    colorGrey.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkMark.setVisibility(View.INVISIBLE);
                            checkMark2.setVisibility(View.INVISIBLE);
                            checkMark3.setVisibility(View.INVISIBLE);
                            checkMark4.setVisibility(View.INVISIBLE);
                            checkMark5.setVisibility(View.INVISIBLE);
                            checkMark6.setVisibility(View.INVISIBLE);
                            checkMark7.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.INVISIBLE);
                            checkMark8.setVisibility(View.VISIBLE);
                            preferences.edit().putString("actionBarColor", "Grey").apply();
                        }
                    });

                    // Exit closes the dialog and starts the package's launch activity with
                    // FLAG_ACTIVITY_CLEAR_TOP; if that activity is already in the task, the
                    // activities above it, this one included, are finished. Screens created after
                    // this read the new colour and dark mode in their onCreate.
                    exit.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            customDialog.cancel();
                            // The base context supplies the package manager and this app's package
                            // name, which are used to look up its launch intent.
                            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mStartActivity);
                        }
                    });
                }
            });
        }

        // Opens the screen that hosts SettingsFragment.
        findViewById(R.id.optionsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingActivity.this, OptionsSettingsActivity.class));
            }
        });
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
