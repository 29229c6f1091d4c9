package com.talnerio.naturalreader.activities;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

/**
 * Base for Dropbox screens: on resume it takes the stored token (or the one a just-finished
 * Dropbox login returned, which it stores), sets up the client and calls loadData.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("dropbox-naturalreader", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        // With no stored token, take the one a just-finished Dropbox login returned, if any.
        // Otherwise stop without loading.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken == null) {
                return;
            }
            // The token is stored so later resumes skip the login result.
            prefs.edit().putString("access-token", accessToken).apply();
        }
        DropboxClientFactory.init(accessToken);
        loadData();
    }

    protected abstract void loadData();
}
