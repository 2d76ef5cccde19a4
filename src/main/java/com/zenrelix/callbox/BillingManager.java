/*
 * Connects to Google Play Billing, decides whether the user owns a premium in-app item, and
 * launches its purchase flow. init builds the client with this object as the purchase listener and
 * opens the connection. Once setup reports OK, stored purchases are queried and the premium flag
 * in MainAppData is set from them. startPayment relies on the client and activity that init
 * stores, so init must run first. A successful purchase reported to onPurchasesUpdated sets
 * premium and notifies CallRecorder.
 */
package com.zenrelix.callbox;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class BillingManager  implements PurchasesUpdatedListener {

    private BillingClient mBillingClient;
    private Activity mActivity;
    private String premium_sku = "callbox_premium"; // on play store
    private String TAG = "ZenrelixBilling";


    /**
     * The connection opens asynchronously, so the purchase check happens later in the callback,
     * not before this method returns.
     */
    public void init(Activity activity) {

        mActivity = activity;
        mBillingClient =
                BillingClient.newBuilder(mActivity)
                        .setListener(this)
                        .build();

        Log.i(TAG,"Starting init...");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // Any other setup code skips the purchase query and leaves the premium flag as it
                // was.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.i(TAG,"Connected to Play...");
                    getPurchaseHistory();

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Nothing here reconnects after a disconnect.
                Log.i(TAG,"Error Disconnected from Play...");
            }
        });

    }

    private void getPurchaseHistory() {

        Purchase.PurchasesResult purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // If the query fails, premium state and the cloud job are left unchanged.
        if (purchases.getResponseCode() == BillingClient.BillingResponse.OK) {
            List<Purchase> purchasesList = purchases.getPurchasesList();
            // Any owned in-app purchase counts as premium; its SKU is not compared with
            // premium_sku.
            if (purchasesList != null && purchasesList.size() > 0) {
                MainAppData.getInstance().setPremium(true);
                Log.i(TAG,"Found Purchase, user is Premium");
            } else {
                // With no purchases, premium and auto-Gmail are both turned off.
                MainAppData.getInstance().setPremium(false);
                MainAppData.getInstance().setUseAutoGmail(false);
                // The cloud job is cancelled only when an activity is available and
                // CloudStartJobUtil reports that it should be.
                if(mActivity != null) {
                    if(CloudStartJobUtil.shouldCancelJob(mActivity)) {
                        CloudStartJobUtil.cancelJob(mActivity);
                    }
                }
                Log.i(TAG,"Purchase History is empty, user is NOT Premium");
            }
        }
    }

    public void startPayment() {
        Log.i(TAG,"Starting payment...");
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(premium_sku)
                .setType(BillingClient.SkuType.INAPP) // SkuType.SUBS for subscription
                .build();

        // The result arrives through onPurchasesUpdated, not as a return value here.
        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.i(TAG,"onPurchasesUpdated, response:"+responseCode);
        // Cancelled or failed flows and empty purchase lists leave state untouched.
        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null && purchases.size() > 0) {
            Log.i(TAG,"Succes, setting to Premium");
            MainAppData.getInstance().setPremium(true);

            CallRecorder.getInstance().paymentSuccess();
        }
    }
}
