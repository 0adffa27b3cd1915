/*
 * Checks that ASocial.Init sets DEBUG and that the launcher activity hands its saved Bundle to
 * ASocial. It also checks that Play Games sign-in follows the activity's lifecycle: signed in
 * after Init, signed out at stop and signed in again at start.
 */
package com.nordanix.plugins.asocial;

import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.nordanix.plugins.asocial.unity.UnityPlayGameServicesCallbacks;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PlayServices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ASocialTest {
    @Test
    public void theGameActivityHandsItsStateAndLifecycleToThePlugins() {
        ASocial.Init(true);
        assertTrue(ASocial.DEBUG);
        ASocial.Init(false);
        assertFalse(ASocial.DEBUG);

        Bundle saved = new Bundle();
        PlayServices.clear();
        PlayServices.account("p1", "Ann", null);
        ActivityController<UnityLauncherActivity> game =
                Robolectric.buildActivity(UnityLauncherActivity.class).setup(saved);
        // assertSame requires the same Bundle object, not an equal one.
        assertSame(saved, ASocial.mSavedInstanceState);

        // A player who signed in before is signed in again when the game comes back.
        game.get().getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).edit().putBoolean("GGS_AutoLogin", true).commit();
        // The instance is not kept: the static calls that follow rely on what the constructor sets
        // up, with game::get as the activity.
        new PlayGameServicesGlu(game::get, new UnityPlayGameServicesCallbacks("PGS"));
        // With signedIn set, the silent sign-in at Init succeeds, and the GGS_AutoLogin flag set
        // above makes start sign in again after stop.
        PlayServices.signedIn = true;
        PlayGameServicesGlu.Init(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlayGameServicesGlu.SignedIn());
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlayGameServicesGlu.SignedIn());
        game.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlayGameServicesGlu.SignedIn());
    }
}
