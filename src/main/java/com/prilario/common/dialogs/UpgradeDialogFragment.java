/*
 * Shows a dialog that offers a one-time in-app "upgrade" product through the Google Play Billing
 * library and records a completed purchase in the default shared preferences. onCreateDialog first
 * calls setUpBilling, which connects the BillingClient and asks for the "upgrade" product details;
 * when they arrive, the dialog title is replaced with a priced message and the details are stored
 * for the upgrade button. Pressing the button starts the purchase flow, and its outcome comes back
 * through the purchases listener to handlePurchase, which sets "HAS_UPGRADE" and acknowledges the
 * purchase. Instances should come from newInstance so the static context is set before any billing
 * callback uses it.
 */
package com.prilario.common.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prilario.obj3dmodelviewer.R;

import java.util.ArrayList;
import java.util.List;

public class UpgradeDialogFragment extends DialogFragment {
    private String mUpgradeIntroductionText;
    private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;
    private SkuDetails mUpgradeSkuDetails;
    private PurchasesUpdatedListener mPurchaseUpdateListener;
    private BillingClient mBillingClient;
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener;
    /**
     * Static, so each instance shares the context passed to the most recent newInstance call; it
     * is used for toasts and preferences and is cast to Activity for runOnUiThread, so it must be
     * an Activity.
     */
    private static Context mContext;

    public static UpgradeDialogFragment newInstance(Context context) {
        mContext = context;
        return new UpgradeDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Billing setup starts before the dialog is built, so the product query can finish while
        // the dialog is shown and replace the default title later.
        setUpBilling();
        mBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_upgrade, null);
        // If the product query already filled in the priced text on this instance, it is kept
        // instead of being reset to the default title.
        if (mUpgradeIntroductionText == null) {
            mUpgradeIntroductionText =
                    getResources().getString(R.string.upgrade_dialog_title);
        }
        mBuilder.setView(view)
                .setTitle(mUpgradeIntroductionText)
                .setPositiveButton(R.string.upgrade_dialog_upgrade, (dialog, id) ->
                        upgradeButtonPressed())
                .setNegativeButton(R.string.upgrade_dialog_cancel, (dialog, id) -> {
                    // Cancel only closes the dialog; any billing connection already opened stays
                    // as it is.
                    UpgradeDialogFragment.this.getDialog().cancel();
                });
        // Kept in a field so the product-details callback can change the title after the dialog
        // exists.
        mDialog = mBuilder.create();
        return mDialog;
    }

    private void setUpBilling() {
        mPurchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                           @Nullable List<Purchase> purchases) {
                // Results other than OK, or a null purchase list (for example a cancelled flow),
                // are ignored without feedback.
                if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        };

        mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Shown only after a successful acknowledgement, so a purchase that was
                    // already acknowledged produces no toast here.
                    Toast.makeText(mContext.getApplicationContext(), "Please, restart the app to finalize the upgrade!", Toast.LENGTH_LONG).show();
                }
            }
        };

        // enablePendingPurchases lets purchases in the PENDING state reach the listener;
        // handlePurchase gives them a separate message.
        mBillingClient = BillingClient.newBuilder(getActivity()).setListener(mPurchaseUpdateListener)
                .enablePendingPurchases().build();
        // Connecting is asynchronous; nothing happens until onBillingSetupFinished reports OK.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready; look up the upgrade product
                    List<String> skuList = new ArrayList<>();
                    // "upgrade" is the only product requested, and it is queried as a one-time
                    // in-app product (INAPP).
                    skuList.add("upgrade");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                // The product id is compared case-insensitively, so an entry
                                // returned as "Upgrade" would also match.
                                if (skuDetails.getSku().equalsIgnoreCase("upgrade")) {
                                    // For example, a price string of "$1.99" gives the title
                                    // "Upgrade for $1.99 and get the app without ads".
                                    mUpgradeIntroductionText = "Upgrade for " + skuDetails.getPrice() + " and get the app without ads";
                                    ((Activity) mContext).runOnUiThread(() ->
                                            mDialog.setTitle(mUpgradeIntroductionText));
                                    // Once this is set, upgradeButtonPressed starts the purchase
                                    // flow instead of showing the connection message.
                                    mUpgradeSkuDetails = skuDetails;
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void upgradeButtonPressed() {
        // Still null when the connection failed or the product query has not returned yet.
        if (mUpgradeSkuDetails == null) {
            Toast.makeText(getActivity().getApplicationContext(), "Connection issue - please, make sure you are connected to the internet!", Toast.LENGTH_LONG).show();
        } else {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mUpgradeSkuDetails).build();
            // The purchase result is not returned here; it arrives later through
            // mPurchaseUpdateListener.
            mBillingClient.launchBillingFlow(getActivity(), flowParams);
        }
    }

    void handlePurchase(Purchase purchase) {
        // Only PURCHASED unlocks the upgrade; any other state leaves the preference unchanged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // apply() saves the flag asynchronously.
            sharedPreferences.edit().putBoolean("HAS_UPGRADE", true).apply();
            // Google Play refunds in-app purchases that are never acknowledged, so acknowledgement
            // is sent only when it is still missing.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases get only a message; if the purchase later completes, another
            // update reaches handlePurchase through the listener.
            Toast.makeText(mContext.getApplicationContext(), "Your purchase of the upgrade is pending, once processed, please restart the app to enable the upgrade!", Toast.LENGTH_LONG).show();
        }
    }
}
