/*
 * Base for the app's Robolectric tests. Each test runs with a text-to-speech shadow whose default
 * voice speaks US English. The helpers launch screens, run the main looper, find views by their
 * shown text, and press dialog buttons and list rows. Launch and the click, press and tap helpers
 * idle the main looper afterwards, so posted work has run before a test asserts. After each test
 * the FileProvider root cache is cleared, so the next test does not reuse paths into a storage
 * folder that no longer exists.
 */
package com.dallefen.ASTellme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.After;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Starts screens as Android does and works their views as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.EngineWithDefaultVoice.class)
public abstract class AppTest {

    /** The host's engine, whose default voice (the system's choice) speaks US English. */
    @Implements(TextToSpeech.class)
    public static class EngineWithDefaultVoice extends ShadowTextToSpeech {
        /**
         * Code that asks for the default voice gets US English with normal quality and latency, no
         * network need and an empty feature set.
         */
        @Implementation
        protected Voice getDefaultVoice() {
            return new Voice("default", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        }
    }

    /** FileProvider keeps its roots in a static cache that would outlive this test's storage folder. */
    @After
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Same file name and mode as the screens use, so values written here are what the
        // activities read.
        return app().getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE);
    }

    /** Launches the app as the launcher does; the engine then reports that it is ready. */
    static MainActivity launch() {
        // The package manager's launcher intent starts the activity as the app icon would.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The shadow engine never calls back by itself. The test fires onInit with SUCCESS on the
        // engine the activity created during setup, then idles so work posted from that callback
        // runs.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The index-th view under root that shows exactly this text. */
    static View withText(View root, String text, int index) {
        List<View> found = new ArrayList<>();
        collect(root, text, found);
        // Matches are in depth-first order, each parent before its children. An index past the
        // last match throws IndexOutOfBoundsException and fails the test.
        return found.get(index);
    }

    private static void collect(View view, String text, List<View> found) {
        // The match is exact and case-sensitive, so RESET does not match Reset.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    static void click(View root, String text) {
        withText(root, text, 0).performClick();
        idle();
    }

    static AlertDialog dialog() {
        // Returns null when no dialog has been shown yet. The cast fails if the latest dialog is
        // not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        // Throws NullPointerException if the dialog has no alertTitle view.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Taps the row at position as a person would, or long-presses it. */
    static void tapRow(ListView list, int position, boolean longPress) {
        // Builds a fresh row view from the adapter with no view to reuse, because the list may
        // have no laid-out child at this position in a test.
        View row = list.getAdapter().getView(position, null, list);
        if (longPress) {
            // Calls the long-click listener directly, with the position also used as the row id.
            // This throws if the list has no long-click listener.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        } else {
            list.performItemClick(row, position, position);
        }
        idle();
    }

    static String row(ListView list, int position) {
        // Relies on the item's toString, which is the row text when the adapter holds strings.
        return list.getAdapter().getItem(position).toString();
    }
}
