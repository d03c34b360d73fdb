// Stand-in for Google Play Billing Library 4.x: a past purchase (this stand-in has none).
package com.android.billingclient.api;

import java.util.ArrayList;

public class PurchaseHistoryRecord {
    private long purchaseTime;
    private final ArrayList<String> skus = new ArrayList<>();

    public long getPurchaseTime() { return purchaseTime; }
    public ArrayList<String> getSkus() { return skus; }
}
