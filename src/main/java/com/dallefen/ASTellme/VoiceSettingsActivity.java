package com.dallefen.ASTellme;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * MainActivity speaks with the engine's default voice, which the system's text-to-speech settings
 * choose, so this screen opens those settings and finishes.
 */
public class VoiceSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing right away means that pressing back in the settings skips this empty screen.
        startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
        finish();
    }
}
