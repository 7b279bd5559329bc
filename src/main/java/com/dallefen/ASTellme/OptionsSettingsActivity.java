/*
 * Applies the saved colour and dark mode theme before super.onCreate, then fills the whole content
 * area with a SettingsFragment; it has no layout of its own.
 */
package com.dallefen.ASTellme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class OptionsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedPreferences preferences = getSharedPreferences("com.dallefen.ASTellme", Context.MODE_PRIVATE);
        //Check to see which action bar colour the user picked
        String themeColor = preferences.getString("actionBarColor", "Blue");
        Boolean darkTheme = preferences.getBoolean("darkTheme", false);
        MainActivity.applyTheme(this, themeColor, darkTheme);

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // android.R.id.content is the activity's root content container, so the fragment takes the
        // whole screen.
        ft.replace(android.R.id.content, new SettingsFragment());
        ft.commit();
    }
}
