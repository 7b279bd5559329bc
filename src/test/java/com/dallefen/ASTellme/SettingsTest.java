/*
 * Tests the settings screens: the colour and dark mode picker with its relaunch in the new theme,
 * and the buttons that open the options and voice screens. It also covers the option that stops
 * the main screen from taking the volume keys, the voice screen handing over to the system's
 * text-to-speech settings, and the about screen's theme and version. Theme checks resolve
 * colorPrimary from the activity's theme rather than reading the colour of a view.
 */
package com.dallefen.ASTellme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;

public class SettingsTest extends AppTest {

    private static int primaryColour(Activity activity) {
        TypedValue value = new TypedValue();
        // Resolving through references makes value.data the final colour value rather than a
        // resource reference.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static boolean visible(AlertDialog dialog, int id) {
        // Throws NullPointerException if the dialog has no view with this id.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void thePickerSavesColourAndDarkModeAndExitRelaunchesInTheNewTheme() {
        prefs().edit().putString("actionBarColor", "Green").putBoolean("darkTheme", true).apply();
        SettingActivity settings = start(SettingActivity.class);
        settings.findViewById(R.id.colorButton).performClick();
        idle();
        AlertDialog picker = dialog();
        // Only the saved colour's checkmark is visible, and with Green saved that is checkMark5.
        assertTrue(visible(picker, R.id.checkMark5));
        assertFalse(visible(picker, R.id.checkMark4));
        CheckBox darkMode = picker.findViewById(R.id.checkBoxDarkMode);
        assertTrue(darkMode.isChecked());

        // Picking a colour moves the checkmark and saves the choice at once, with no confirm step.
        // Each click on the dark mode checkbox is saved too.
        picker.findViewById(R.id.colorRed).performClick();
        assertTrue(visible(picker, R.id.checkMark));
        assertFalse(visible(picker, R.id.checkMark5));
        assertEquals("Red", prefs().getString("actionBarColor", null));
        darkMode.performClick();
        assertFalse(prefs().getBoolean("darkTheme", true));

        // Exit closes the picker and restarts MainActivity with CLEAR_TOP, which drops the screens
        // above it so it comes back in the new theme.
        picker.findViewById(R.id.dialogExit).performClick();
        idle();
        assertFalse(picker.isShowing());
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A new launch reads Red from preferences.
        assertEquals(0xFFF44336, primaryColour(launch()));
    }

    @Test
    public void theOptionsAndVoiceButtonsOpenTheirScreens() {
        SettingActivity settings = start(SettingActivity.class);
        settings.findViewById(R.id.optionsButton).performClick();
        assertEquals(OptionsSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The voice settings button is found by its text rather than by its id.
        click(settings.getWindow().getDecorView(), "VOICE SETTINGS");
        assertEquals(VoiceSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingCaptureOffHandsTheVolumeKeysOn() {
        AppCompatActivity options = start(OptionsSettingsActivity.class);
        // The options screen places its PreferenceFragmentCompat in android.R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) options.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat capture = fragment.findPreference("capture_volume_keys");
        // Capture is on by default. One click turns it off, and the main screen respects that on
        // its next launch.
        assertTrue(capture.isChecked());
        capture.performClick();
        assertFalse(capture.isChecked());

        MainActivity main = launch();
        SeekBar volume = main.findViewById(R.id.seekBarVolume);
        int before = volume.getProgress();
        // With capture off the screen does not act on the key, so neither the slider nor the
        // stream changes.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(before, volume.getProgress());
        assertEquals(before, app().getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void voiceSettingsOpensTheSystemsTextToSpeechSettings() {
        VoiceSettingsActivity voice = start(VoiceSettingsActivity.class);
        // The voice screen starts the system text-to-speech settings action and finishes at once.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(voice).getNextStartedActivity().getAction());
        assertTrue(voice.isFinishing());
    }

    @Test
    public void aboutShowsNameVersionAndEmailInTheSavedTheme() {
        prefs().edit().putString("actionBarColor", "Purple").apply();
        AboutActivity about = start(AboutActivity.class);
        View root = about.getWindow().getDecorView();
        // The Purple choice applies to the About screen as well. withText throws when a text is
        // missing, so the two withText calls serve as assertions.
        assertEquals(0xFF9C27B0, primaryColour(about));
        withText(root, "Tell Me", 0);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        withText(root, "Contact: support@mail.example", 0);
    }
}
