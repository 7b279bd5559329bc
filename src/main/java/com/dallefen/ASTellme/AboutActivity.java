/*
 * Applies the theme stored in the app's preferences, then builds a portrait screen with an up
 * arrow and fills the version label from the package manager. Choosing the up arrow acts as a back
 * press.
 */
package com.dallefen.ASTellme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name, version and the contact email address, in the saved theme.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences = getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE);
        // Runs before super.onCreate and setContentView, where a theme change still reaches the
        // inflated layout. Unset preferences fall back to Blue with dark mode off.
        MainActivity.applyTheme(this, preferences.getString("actionBarColor", "Blue"), preferences.getBoolean("darkTheme", false));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle("About");
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        try {
            TextView version = findViewById(R.id.aboutVersion);
            version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returning true marks the up arrow as handled, so the superclass does not act on it
            // as well.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
