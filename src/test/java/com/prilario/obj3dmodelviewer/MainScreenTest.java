/*
 * Robolectric tests of the main screen's buttons. Each test starts the app with startApp, clicks a
 * button, then checks the started intent, the dialog title, a toast or the stored HAS_UPGRADE
 * flag. The upgrade tests drive the billing stub, which posts its answers to the main looper.
 * After each click the test idles that looper, so the answer has arrived before the dialog, toast
 * or preference is read. The one test that shows a price lists its product before startApp runs.
 */
package com.prilario.obj3dmodelviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    /**
     * Clicks the button, then runs the main looper until idle so that posted work has run. This
     * includes the billing stub's answers. Returns the most recent AlertDialog.
     */
    private static AlertDialog pressAndGetDialog(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void infoButtonOpensTheInfoScreen() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.mainInfoButton).performClick();
        // getNextStartedActivity only pops the recorded intent and does not launch anything, so
        // the test builds InfoActivity from that intent itself.
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the first child of the content view's first child, so this depends on the info
        // layout keeping its text view in that position.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.info_text), text.getText().toString());
    }

    @Test
    public void reviewButtonOpensTheStorePage() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.mainReviewButton).performClick();
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.prilario.obj3dmodelviewer",
                review.getData().toString());
    }

    @Test
    public void upgradeDialogWithoutAProductAsksForAConnectionAndCancels() throws Exception {
        MainActivity main = startApp();
        AlertDialog dialog = pressAndGetDialog(main, R.id.mainUpgradeButton);
        assertEquals(main.getString(R.string.upgrade_dialog_title), shadowOf(dialog).getTitle().toString());

        // No product is listed, so the positive button cannot start a purchase and the app shows a
        // connection toast instead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection issue"));

        // Opens the dialog again so that the negative button is tested on its own.
        dialog = pressAndGetDialog(main, R.id.mainUpgradeButton);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(preferences().getBoolean("HAS_UPGRADE", false));
    }

    @Test
    public void upgradeDialogShowsThePriceAndADeliveredPurchaseUpgrades() throws Exception {
        // The stub's querySkuDetailsAsync returns only listed products whose sku is in the
        // request, so the price shows only if the app asks for "upgrade".
        BillingClient.addProduct(new SkuDetails("upgrade", "€1.99"));
        MainActivity main = startApp();
        AlertDialog dialog = pressAndGetDialog(main, R.id.mainUpgradeButton);
        assertEquals("Upgrade for €1.99 and get the app without ads", shadowOf(dialog).getTitle().toString());

        // The stub's launchBillingFlow posts a USER_CANCELED update with no purchases, so pressing
        // buy alone must leave HAS_UPGRADE false.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences().getBoolean("HAS_UPGRADE", false));

        // deliverPurchase posts an OK update holding this purchase to the latest built client's
        // listener. Idling delivers it, and the app then stores the upgrade and asks for a
        // restart.
        BillingClient.deliverPurchase(new Purchase("token", Purchase.PurchaseState.PURCHASED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences().getBoolean("HAS_UPGRADE", false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please, restart the app"));
    }

    @Test
    public void upgradedAppHasNoUpgradeAvailable() throws Exception {
        // Stored before the app starts, so the main screen already sees the upgrade when the
        // button is pressed.
        preferences().edit().putBoolean("HAS_UPGRADE", true).apply();
        MainActivity main = startApp();
        AlertDialog dialog = pressAndGetDialog(main, R.id.mainUpgradeButton);
        assertEquals(main.getString(R.string.no_upgrade_available_dialog_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void backSendsTheTaskToTheBackground() throws Exception {
        MainActivity main = startApp();
        // Back on the main screen moves the task to the background rather than finishing it.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
