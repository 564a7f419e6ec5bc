package com.drateza.comic.core;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.drateza.comic.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the billing client for one activity. It connects when made; once set up it tells the
 * listener and queries the purchases, and every query answered OK hands the owned purchases
 * (possibly none) to the listener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Until the connection is set up this is SERVICE_DISCONNECTED.
     */
    private int mBillingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
    private BillingClient mBillingClient;
    private final BillingUpdatesListener mBillingUpdatesListener;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Logger.d(TAG, "setup finished, response = %s", responseCode);
                mBillingClientResponseCode = responseCode;
                if (responseCode == BillingClient.BillingResponse.OK) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.d(TAG, "disconnected");
                mBillingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }

    /**
     * OK once the connection is set up.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Hands the owned in-app purchases to the listener; a failed query hands nothing.
     */
    public void queryPurchases() {
        if (mBillingClient == null) {
            return;
        }
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            List<Purchase> purchases = result.getPurchasesList();
            mBillingUpdatesListener.onPurchasesUpdated(purchases != null ? purchases : new ArrayList<>());
        } else {
            Logger.w(TAG, "query purchases failed, response = %s", result.getResponseCode());
        }
    }

    /**
     * Purchases made through the billing flow.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Logger.w(TAG, "purchases update, response = %s", responseCode);
        }
    }

    public void destroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
