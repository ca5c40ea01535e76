package com.alrovia.qrgun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alrovia.QRGun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
    public void splashOpensTheMainScreenForAStoredUser() throws Exception {
        QRGun.preferencesEditor.putString("idUsuario", "7").commit();
        assertEquals(ContainerActivity.class.getName(), afterSplash().getComponent().getClassName());
    }
}
