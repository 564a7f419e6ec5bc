// Stand-in for the Play Billing library 1.x (not served): it connects locally and answers
// unpaid, with no purchases, unless a test has added one through addTestPurchase.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    /** Purchases owned by this user: empty unless a test adds one. */
    private static final List<Purchase> sOwnedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener; // kept; the stand-in has no purchase flow to report
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: makes the user own this purchase from now on (process-wide). */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (sOwnedPurchases) {
            sOwnedPurchases.add(purchase);
        }
    }

    /** For tests only: removes the purchases that addTestPurchase added. */
    public static void clearTestPurchases() {
        synchronized (sOwnedPurchases) {
            sOwnedPurchases.clear();
        }
    }

    /** Reports setup finished with OK on the main thread. */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            connected = true;
            Log.d(TAG, "connected");
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        synchronized (sOwnedPurchases) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(sOwnedPurchases));
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
