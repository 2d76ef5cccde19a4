/* Stand-in for the Play billing client (not served); see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;

    /**
     * This keeps the JSON unparsed, whereas the real class parses it.
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchaseList;
        private final int responseCode;

        PurchasesResult(List<Purchase> purchaseList, int responseCode) {
            this.purchaseList = purchaseList;
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
