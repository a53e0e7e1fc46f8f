package com.prilario.obj3dmodelviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.ump.ConsentInformation;
import com.prilario.common.helpers.ObjDataHolder;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as a phone would, and puts the stand-ins and the model holder back after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void resetStandIns() {
        BillingClient.reset();
        ConsentInformation.setUpdateAnswer(ConsentInformation.ConsentStatus.NOT_REQUIRED, null);
        ObjDataHolder.getInstance().clean();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Launches the activity the manifest names as the launcher and lets start-up run its course. */
    static ActivityController<? extends WelcomeActivity> launch() throws Exception {
        Intent launchIntent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends WelcomeActivity> launcher = Class.forName(launchIntent.getComponent().getClassName())
                .asSubclass(WelcomeActivity.class);
        ActivityController<? extends WelcomeActivity> controller = Robolectric.buildActivity(launcher, launchIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    /** Launches the app and opens the main screen that start-up leads to. */
    static ActivityController<MainActivity> startMain() throws Exception {
        WelcomeActivity welcome = launch().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The same start, from the list of starts for a result, which the pickers use.
        shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    static MainActivity startApp() throws Exception {
        return startMain().get();
    }

    /** Runs the main looper until the condition holds, for work done on the app's own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
