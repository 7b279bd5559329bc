/*
 * Tests the main screen through its views. It covers the theme and menu, reading text aloud whole
 * and in chunks, the speed, pitch and volume sliders and their saving, the volume keys, the clear
 * button, the preset list, and the thank-you dialog on the fourth launch. Before each test US
 * English is marked available in the engine, because the read button stays disabled otherwise.
 * Rate and pitch are checked in the shadow's private mParams bundle, where they are stored as
 * whole percentages.
 */
package com.dallefen.ASTellme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

public class MainActivityTest extends AppTest {

    @Before
    public void languageIsUsable() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    private static Button readButton(MainActivity activity) {
        return activity.findViewById(R.id.readButton);
    }

    private static void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.inputText)).setText(text);
    }

    private static int engineParam(String key) {
        // Reads Robolectric's private field by reflection. Bundle.getInt returns 0 for a key that
        // was never set.
        return ((android.os.Bundle) ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")).getInt(key);
    }

    @Test
    public void startsWithTheSavedThemeAndItsMenuOpensEachScreen() {
        // The preferences are written before launch so that onCreate reads them. Green with dark
        // mode should give a green colorPrimary and an isLightTheme of 0, which means false.
        prefs().edit().putString("actionBarColor", "Green").putBoolean("darkTheme", true).apply();
        MainActivity activity = launch();

        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF4CAF50, primary.data);
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        assertEquals("Tell Me", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The navigation header background is a GradientDrawable, and its colour must match the
        // primary colour as well.
        GradientDrawable header = (GradientDrawable) activity.findViewById(R.id.nav_header_background).getBackground();
        assertEquals(0xFF4CAF50, header.getColor().getDefaultColor());

        Class<?>[] screens = {SettingActivity.class, AboutActivity.class, DonateActivity.class};
        int[] items = {R.id.action_settings, R.id.action_about, R.id.action_donate};
        // The screens and items arrays run in parallel. Each menu item must report that it was
        // handled and must start the screen at the same index.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void readSpeaksTheTextAndStopStopsIt() {
        MainActivity activity = launch();
        Button read = readButton(activity);
        // Launch fired onInit with SUCCESS and US English is available, so the button starts
        // enabled.
        assertTrue(read.isEnabled());

        type(activity, "Hello there");
        read.performClick();
        assertEquals("Hello there", engine().getLastSpokenText());
        // While speech is going on the label reads STOP. A second click must leave the engine's
        // last spoken text empty and turn the label back to READ.
        assertEquals("STOP", read.getText().toString());
        read.performClick();
        assertEquals("", engine().getLastSpokenText());
        assertEquals("READ", read.getText().toString());

        // With empty input, a click leaves the label at READ.
        type(activity, "");
        read.performClick();
        assertEquals("READ", read.getText().toString());
    }

    @Test
    public void theButtonTurnsBackToReadWhenTheSpeechIsDone() {
        MainActivity activity = launch();
        type(activity, "Hello there");
        readButton(activity).performClick();
        // Idling the main looper runs the engine's completion callback, which sets the label back
        // to READ.
        idle();
        assertEquals("READ", readButton(activity).getText().toString());
    }

    @Test
    public void aLongTextIsSpokenInChunksInOrder() {
        MainActivity activity = launch();
        // Each chunk is one character shorter than the engine's input limit. A text of 2 * chunk +
        // 5 characters splits into two full chunks followed by a last chunk of 5.
        int chunk = TextToSpeech.getMaxSpeechInputLength() - 1;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2 * chunk + 5; i++) {
            // Letters cycle a to z, so a wrong chunk border would show up as a mismatch.
            text.append((char) ('a' + i % 26));
        }
        type(activity, text.toString());
        readButton(activity).performClick();
        assertEquals("STOP", readButton(activity).getText().toString());
        idle();

        List<String> spoken = engine().getSpokenTextList();
        // Only the last three utterances are compared, since others may come before them in the
        // list.
        List<String> last = spoken.subList(spoken.size() - 3, spoken.size());
        assertEquals(text.substring(0, chunk), last.get(0));
        assertEquals(text.substring(chunk, 2 * chunk), last.get(1));
        assertEquals(text.substring(2 * chunk), last.get(2));
        assertEquals("READ", readButton(activity).getText().toString());
    }

    @Test
    public void readStaysOffWhenTheEnginesLanguageIsNotUsable() {
        // Clearing the shadow's state removes the US English availability added before the test,
        // so the language check fails at launch.
        ShadowTextToSpeech.reset();
        assertFalse(readButton(launch()).isEnabled());
    }

    @Test
    public void speedAndPitchFollowTheirSlidersAndLastUntilTheNextLaunch() {
        // This is built without launch, so onInit never fires, yet the slider listeners still set
        // rate and pitch on the engine.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SeekBar speed = activity.findViewById(R.id.seekBarSpeed);
        SeekBar pitch = activity.findViewById(R.id.seekBarPitch);
        // setProgress does not fire the stop-tracking callback, so the test calls it the way a
        // finished drag would.
        speed.setProgress(4);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        pitch.setProgress(14);
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        // Progress 4 gives speed 0.5, a rate of 50, and progress 14 gives pitch 1.5, a pitch of
        // 150. Both fit the rule (progress + 1) / 10.
        assertEquals(50, engineParam("rate"));
        assertEquals(150, engineParam("pitch"));

        // The values are saved while the screen shuts down, and the floats are in preferences
        // after destroy.
        controller.pause().stop().destroy();
        assertEquals(0.5f, prefs().getFloat("speed", 0), 0.001f);
        assertEquals(1.5f, prefs().getFloat("pitch", 0), 0.001f);

        // A new launch puts both sliders back where they were and applies the saved speed to the
        // engine before anything changes.
        activity = launch();
        speed = activity.findViewById(R.id.seekBarSpeed);
        assertEquals(4, speed.getProgress());
        assertEquals(14, ((SeekBar) activity.findViewById(R.id.seekBarPitch)).getProgress());
        assertEquals(50, engineParam("rate"));

        // Two views on the screen show RESET. Clicking the first and then the second puts both
        // sliders at 9, and (9 + 1) / 10 gives a rate and pitch of 100.
        click(activity.getWindow().getDecorView(), "RESET");
        withText(activity.getWindow().getDecorView(), "RESET", 1).performClick();
        assertEquals(9, speed.getProgress());
        assertEquals(9, ((SeekBar) activity.findViewById(R.id.seekBarPitch)).getProgress());
        assertEquals(100, engineParam("rate"));
        assertEquals(100, engineParam("pitch"));
    }

    @Test
    public void volumeFollowsTheSliderMuteAndTheVolumeKeys() {
        AudioManager audio = (AudioManager) app().getSystemService(AudioManager.class);
        // The music stream volume is set before launch, so the slider starts from it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity activity = launch();
        SeekBar volume = activity.findViewById(R.id.seekBarVolume);
        assertEquals(5, volume.getProgress());

        // As with speed and pitch, the stop-tracking callback is what applies the slider to the
        // stream.
        volume.setProgress(8);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Volume key capture is on by default. The key is consumed, so dispatch returns true, and
        // the slider and the stream both move one step, from 8 to 9.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(9, volume.getProgress());
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // MUTE sets the slider and the stream to 0, and a later volume down leaves the slider at
        // 0.
        click(activity.getWindow().getDecorView(), "MUTE");
        assertEquals(0, volume.getProgress());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, volume.getProgress());
    }

    @Test
    public void theXButtonClearsTheInput() {
        MainActivity activity = launch();
        type(activity, "some words");
        // X is the visible text of the clear button.
        click(activity.getWindow().getDecorView(), "X");
        assertEquals("", ((EditText) activity.findViewById(R.id.inputText)).getText().toString());
    }

    @Test
    public void presetsAreAddedSpokenDeletedAndKept() {
        MainActivity activity = launch();
        ListView presets = activity.findViewById(R.id.lst_menu_items);
        // A fresh install has a single hint row.
        assertEquals(1, presets.getAdapter().getCount());
        assertEquals("Click on me to speak. Long press to delete.", row(presets, 0));

        activity.findViewById(R.id.list_Menu_add_button).performClick();
        AlertDialog add = dialog();
        // Confirming the add dialog with no text shows a toast, and the dialog must stay open.
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please input some text", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.editTextInputedText)).setText("Good morning, Sam");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, presets.getAdapter().getCount());
        assertEquals("Good morning, Sam", row(presets, 1));

        // A long press opens a delete confirmation. Cancelling it keeps the row, and a plain tap
        // then speaks the row text.
        tapRow(presets, 1, true);
        dialog().cancel();
        idle();
        tapRow(presets, 1, false);
        assertEquals("Good morning, Sam", engine().getLastSpokenText());

        // Confirming the delete on row 0 removes the hint and leaves the added preset in place.
        tapRow(presets, 0, true);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, presets.getAdapter().getCount());

        // Presets are kept across launches, so the new screen shows only the added one.
        presets = launch().findViewById(R.id.lst_menu_items);
        assertEquals(1, presets.getAdapter().getCount());
        assertEquals("Good morning, Sam", row(presets, 0));
    }

    @Test
    public void theThankYouDialogShowsOnTheFourthLaunchOnly() {
        // The launch counter in preferences goes 1, 2, 3, and no dialog is shown during these
        // launches.
        for (int launchNumber = 1; launchNumber <= 3; launchNumber++) {
            launch();
            assertEquals(launchNumber, prefs().getInt("howManyTimesAppWasOpened", 0));
        }
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The thank-you dialog appears on the fourth launch. Its negative button starts a chooser
        // that wraps a view intent for the app's store listing.
        MainActivity activity = launch();
        AlertDialog thanks = dialog();
        assertEquals("Thank you!", title(thanks));
        press(thanks, AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent review = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.dallefen.ASTellme", review.getDataString());

        // A fifth launch shows no new dialog and the counter stays at 4, so counting stops once
        // the dialog has been shown.
        launch();
        assertSame(thanks, dialog());
        assertEquals(4, prefs().getInt("howManyTimesAppWasOpened", 0));

        // Setting the counter back to 3 makes the next launch count as the fourth again. This time
        // the neutral button opens the donation screen.
        prefs().edit().putInt("howManyTimesAppWasOpened", 3).apply();
        activity = launch();
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(DonateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
