// Stand-in for the Play Billing library 1.x (not served): one purchase, kept as its original
// JSON (e.g. {"orderId":"...","productId":"...","purchaseState":0,"purchaseToken":"..."}).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String originalJson;

    /** @param signature unused by the stand-in (no verification). */
    public Purchase(String jsonPurchaseInfo, String signature) {
        this.originalJson = jsonPurchaseInfo;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchaseList) {
            this.responseCode = responseCode;
            this.purchaseList = purchaseList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
