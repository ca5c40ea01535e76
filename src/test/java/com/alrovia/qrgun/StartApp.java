/*
 * Starts the backend on this machine, launches the app's launcher activity and then, after the
 * splash delay, the activity the splash started, printing each step; it asserts nothing.
 * Robolectric only records started intents, so launch turns each recorded intent back into a
 * running activity using the component class name.
 */
package com.alrovia.qrgun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import qrgunbackend.BackendStandIn;

/**
 * The README's start: the host's part under Robolectric. Starts the backend stand-in, launches the
 * manifest's launcher activity, lets the splash timer run and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component; asSubclass throws ClassCastException if
        // it is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn(new File("stubs/backend/data.json"), new File("target/uploads"));
        System.setProperty("qrgun.backend", backend.url());
        System.out.println("Backend stand-in at " + backend.url());

        Context context = RuntimeEnvironment.getApplication();
        Activity splash = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        System.out.println("Launched " + splash.getClass().getSimpleName());
        // Real time passes here so the splash timer can fire; the splash's delay has to be shorter
        // than this wait for an intent to be recorded.
        Thread.sleep(2500);
        Activity screen = launch(shadowOf(splash).getNextStartedActivity());
        System.out.println("Screen reached: " + screen.getClass().getSimpleName()
                + (screen instanceof login ? " (the login screen is showing)" : ""));
        backend.stop();
    }
}
