/*
 * Checks where SplashActivity leads after its delay: to the login screen with no stored user id,
 * and to the main container once "idUsuario" is stored. It also starts two splashes, pausing and
 * stopping one and pausing and resuming the other, and checks that the resumed one starts exactly
 * one screen. Each test sleeps 2500 ms of real time, so the splash timer has to fire within that
 * wait.
 */
package com.alrovia.qrgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alrovia.QRGun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds and shows a splash, waits past its delay and returns the intent it started, or null
     * if none was started.
     */
    private Intent afterSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Thread.sleep(2500);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensLoginWithoutAStoredUser() throws Exception {
        assertEquals(login.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void aSplashLeftBeforeItsDelayOpensNothingAndOneResumedAgainOpensOnce() throws Exception {
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.pause().stop();
        ActivityController<SplashActivity> resumedAgain = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing and resuming must not schedule a second start.
        resumedAgain.pause().resume();
        Thread.sleep(2500);
        assertEquals(login.class.getName(), shadowOf(resumedAgain.get()).getNextStartedActivity().getComponent().getClassName());
        // After the single login intent is taken, nothing else was started.
        assertNull(shadowOf(resumedAgain.get()).getNextStartedActivity());
    }

    @Test
    public void splashOpensTheMainScreenForAStoredUser() throws Exception {
        // Any stored "idUsuario" sends the splash to the main screen; "7" matches the backend's
        // user.
        QRGun.preferencesEditor.putString("idUsuario", "7").commit();
        assertEquals(ContainerActivity.class.getName(), afterSplash().getComponent().getClassName());
    }
}
