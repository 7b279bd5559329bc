/*
 * Tests saving the typed text as a WAV file in external storage, along with the dialogs around it.
 * It covers the storage permission request, refusal of empty text or an empty name, opening the
 * file through the FileProvider, the fallback when no audio player exists, the saved files list
 * with play and delete, and setting a file as a system sound. Each test launches the main screen
 * with US English available and the input already filled. The test engine writes the spoken text
 * into the file, so the file's contents can be compared with the input.
 */
package com.dallefen.ASTellme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

public class SavedFilesTest extends AppTest {
    /**
     * The app saves into this folder, naming each file after the entered name with a .wav suffix.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Tell Me/Saved Voices");
    private MainActivity activity;

    @Before
    public void launchWithText() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        activity = launch();
        ((EditText) activity.findViewById(R.id.inputText)).setText("Saved words");
    }

    private void grantStorage() {
        // Without this grant, a save click asks for the permission instead of opening the dialog.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private AlertDialog saveDialog() {
        activity.findViewById(R.id.ttsToFileButn).performClick();
        // Idling lets the dialog show before it is fetched as the latest dialog.
        idle();
        return dialog();
    }

    private void save(String name) {
        AlertDialog dialog = saveDialog();
        ((EditText) dialog.findViewById(R.id.fileNameInput)).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens SHOW FILES from the save dialog and returns its list. */
    private ListView showFiles() {
        // The list dialog opened from here replaces the save dialog as the latest dialog.
        press(saveDialog(), AlertDialog.BUTTON_NEUTRAL);
        return dialog().findViewById(R.id.listView);
    }

    @Test
    public void theStoragePermissionIsAskedForFirst() {
        activity.findViewById(R.id.ttsToFileButn).performClick();
        // The result below comes back with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The result is delivered by hand: first denied, which only shows a toast, then granted,
        // which opens the save dialog.
        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to access your External storage", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(dialog().findViewById(R.id.fileNameInput) != null);
    }

    @Test
    public void aNamedFileIsWrittenAndOpenedThroughTheFileProvider() throws Exception {
        grantStorage();
        save("greeting");

        File file = new File(folder, "greeting.wav");
        // The file holds the spoken text, and trim allows for whitespace around it.
        assertEquals("Saved words", new String(Files.readAllBytes(file.toPath())).trim());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Created file under"));
        // Nothing opens until the engine reports the utterance done, and the text itself serves as
        // the utterance id.
        assertNull(shadowOf(activity).getNextStartedActivity());
        engine().getUtteranceProgressListener().onDone("Saved words");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/wav", play.getType());
        // The file is handed over as a content URI under the provider authority and the
        // saved_voices path, not as a file URI.
        assertEquals("content://com.dallefen.ASTellme.provider/saved_voices/greeting.wav", play.getDataString());
    }

    @Test
    public void emptyTextOrNameIsRefused() {
        grantStorage();
        AlertDialog dialog = saveDialog();
        // An empty name shows a toast, keeps the dialog open and writes no file.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("File name must have text", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(folder.exists() && folder.list().length > 0);

        dialog.dismiss();
        ((EditText) activity.findViewById(R.id.inputText)).setText(" ");
        activity.findViewById(R.id.ttsToFileButn).performClick();
        assertEquals("Please enter some text first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAudioPlayerTheDialogOffersAnEmail() {
        grantStorage();
        // With checkActivities on, starting an intent that no activity handles throws, so opening
        // the player fails and the fallback dialog shows.
        shadowOf((Application) app()).checkActivities(true);
        // The engine's synthesis is set to report SUCCESS.
        engine().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        save("greeting");

        AlertDialog noPlayer = dialog();
        assertEquals("No audio player detected", title(noPlayer));
        // Resolution checks are turned off again so that the email chooser can start.
        shadowOf((Application) app()).checkActivities(false);
        press(noPlayer, AlertDialog.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void savedFilesArePlayedAndDeleted() {
        grantStorage();
        ListView files = showFiles();
        // With no files the list shows a single placeholder row. Tapping it only shows a toast and
        // leaves the same dialog in place.
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("No saved files", row(files, 0));
        AlertDialog list = dialog();
        tapRow(files, 0, false);
        assertEquals("Please don't poke me", ShadowToast.getTextOfLatestToast());
        assertEquals(list, dialog());
        list.dismiss();

        save("greeting");
        files = showFiles();
        assertEquals("greeting.wav", row(files, 0));
        // Tapping a real file opens an Options dialog that offers play, delete and set as.
        tapRow(files, 0, false);
        assertEquals("Options", title(dialog()));
        dialog().findViewById(R.id.play).performClick();
        assertEquals("content://com.dallefen.ASTellme.provider/saved_voices/greeting.wav",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Deleting removes the file, and the list dialog that shows next holds only the
        // placeholder.
        dialog().findViewById(R.id.delete).performClick();
        idle();
        assertFalse(new File(folder, "greeting.wav").exists());
        assertEquals("No saved files", row((ListView) dialog().findViewById(R.id.listView), 0));
    }

    @Test
    public void setAsAsksForTheWriteSettingsGrantThenSetsTheDefault() {
        grantStorage();
        save("greeting");
        tapRow(showFiles(), 0, false);
        AlertDialog options = dialog();
        ShadowAppOpsManager appOps = shadowOf(app().getSystemService(AppOpsManager.class));
        // MODE_IGNORED makes the write settings app-op count as not granted, so Set as sends the
        // user to the system grant screen for this package.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);

        options.findViewById(R.id.setAs).performClick();
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:com.dallefen.ASTellme", grant.getDataString());

        // Once the op is allowed, Set as asks what to set. Choice 1 writes the file URI, not the
        // content URI, as the notification sound and starts no activity.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        options.findViewById(R.id.setAs).performClick();
        idle();
        AlertDialog choices = dialog();
        assertEquals("What would you like to set?", title(choices));
        choices.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(Uri.fromFile(new File(folder, "greeting.wav")).toString(),
                Settings.System.getString(app().getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
