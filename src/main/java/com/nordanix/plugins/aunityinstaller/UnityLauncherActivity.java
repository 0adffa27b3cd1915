/*
 * Calls super before the plug-ins in onCreate, onStart, onResume, onSaveInstanceState and
 * onActivityResult, and after them in onPause, onStop and onDestroy, so each plug-in call falls
 * inside the span in which the Unity player activity is running. ASocial gets start, stop, saved
 * state and results; FacebookGlu gets pause and destroy; both get resume.
 */
package com.nordanix.plugins.aunityinstaller;

import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game activity that DownloaderActivity starts once the launcher's checks are done. Unity's
 * player runs in it; it hands its lifecycle, saved state and activity results to the social plug-ins.
 */
public class UnityLauncherActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on a first launch and non-null only when Android recreates
        // the activity from saved state.
        ASocial.SetBundleInstance(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ASocial.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ASocial.onResume();
        FacebookGlu.onResume();
    }

    @Override
    protected void onPause() {
        FacebookGlu.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ASocial.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        FacebookGlu.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ASocial.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ASocial.onActivityResult(requestCode, resultCode, data);
    }
}
