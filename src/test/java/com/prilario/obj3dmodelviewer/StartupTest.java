/*
 * Robolectric tests of start-up, from WelcomeActivity to MainActivity, driven by the consent and
 * billing stubs. Tests set the stubs' static answers before launching: setUpdateAnswer governs
 * later consent updates, and deliverPurchase adds to the purchases that queryPurchases returns.
 * The consent stub answers on the main looper, so each check is either made on the launched
 * activity or after idling that looper. Tests then check whether the splash started MainActivity,
 * which dialog it showed and which consent and upgrade flags it stored.
 */
package com.prilario.obj3dmodelviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class StartupTest extends AppTest {

    private static void assertOpensMainScreen(WelcomeActivity welcome) {
        // Pops the next started intent, so a second call passes only if a new start has happened
        // since the first.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Also the README's start command: the launcher reaches the main screen, as on a phone. */
    @Test
    public void startsAtTheLauncherAndReachesTheMainScreen() throws Exception {
        MainActivity main = startApp();
        assertNotNull(main.findViewById(R.id.load_obj_button));
        // The default consent answer is NOT_REQUIRED, so the app must store false. The true
        // default makes the check fail if nothing was stored.
        assertFalse(preferences().getBoolean("IS_IN_EEA", true));
    }

    @Test
    public void returningToTheSplashAfterStartUpOpensTheMainScreenAgain() throws Exception {
        ActivityController<? extends WelcomeActivity> controller = launch();
        WelcomeActivity welcome = controller.get();
        assertOpensMainScreen(welcome);
        // Pausing and resuming the splash must start MainActivity again.
        controller.pause().resume();
        assertOpensMainScreen(welcome);
    }

    @Test
    public void consentRequiredAndNotGivenShowsTheConsentDialog() throws Exception {
        // REQUIRED with no error makes the update succeed with consent required, so the splash
        // waits on the consent dialog instead of moving on.
        ConsentInformation.setUpdateAnswer(ConsentInformation.ConsentStatus.REQUIRED, null);
        WelcomeActivity welcome = launch().get();
        assertNull(shadowOf(welcome).getNextStartedActivity());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper two seconds ahead, so posted and delayed work that follows the
        // click has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(preferences().getBoolean("HAS_USER_GIVEN_CONSENT", false));
        assertTrue(preferences().getBoolean("IS_IN_EEA", false));
        assertOpensMainScreen(welcome);
    }

    @Test
    public void failedConsentUpdateFallsBackOnStoredConsent() throws Exception {
        ConsentInformation.setUpdateAnswer(ConsentInformation.ConsentStatus.REQUIRED, new FormError(2, "offline"));
        WelcomeActivity stays = launch().get();
        assertNull(shadowOf(stays).getNextStartedActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please restart the app"));

        // Consent stored earlier lets a new launch reach the main screen, even though the update
        // still fails.
        preferences().edit().putBoolean("HAS_USER_GIVEN_CONSENT", true).putBoolean("IS_IN_EEA", true).apply();
        assertOpensMainScreen(launch().get());
    }

    @Test
    public void ownedPurchaseUpgradesWithoutAskingForConsent() throws Exception {
        Purchase purchase = new Purchase("token", Purchase.PurchaseState.PURCHASED);
        // The purchase joins the owned list that the stub's queryPurchases returns.
        BillingClient.deliverPurchase(purchase);
        // A consent update would fail with no consent stored, and keep the app on the splash.
        ConsentInformation.setUpdateAnswer(ConsentInformation.ConsentStatus.REQUIRED, new FormError(2, "offline"));

        WelcomeActivity welcome = launch().get();

        assertTrue(preferences().getBoolean("HAS_UPGRADE", false));
        // The stub's acknowledgePurchase marks the purchase with the matching token, and that is
        // this same object.
        assertTrue(purchase.isAcknowledged());
        // No consent dialog or restart dialog was shown.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertOpensMainScreen(welcome);
    }
}
