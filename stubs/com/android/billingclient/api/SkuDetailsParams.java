// Stand-in for Google Play Billing Library 4.x: the product ids and type asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    List<String> skus = new ArrayList<>();

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();
        public Builder setSkusList(List<String> skus) { params.skus = new ArrayList<>(skus); return this; }
        public Builder setType(String type) { return this; }
        public SkuDetailsParams build() { return params; }
    }
}
