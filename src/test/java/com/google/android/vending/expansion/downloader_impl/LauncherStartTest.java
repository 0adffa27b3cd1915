package com.google.android.vending.expansion.downloader_impl;

import android.content.Intent;
import android.os.Looper;

import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Test
    public void launcherReachesTheGameActivity() throws Exception {
        DownloaderActivity launcher = Robolectric.buildActivity(DownloaderActivity.class).setup().get();

        Intent started = null;
        long until = System.currentTimeMillis() + 15000;
        while (started == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }

        assertNotNull("the launcher started no activity", started);
        assertEquals(UnityLauncherActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
