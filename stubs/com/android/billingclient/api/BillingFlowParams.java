// Stand-in for Google Play billing's BillingFlowParams. The stand-in's purchase flow ends unpaid
// whatever is asked, so the builders take the values and keep none of them.
package com.android.billingclient.api;

public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            return this;
        }

        public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            return this;
        }

        /**
         * Builds even with no SkuDetails set, where the library's build() throws.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static final class SubscriptionUpdateParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setOldSkuPurchaseToken(String purchaseToken) {
                return this;
            }

            public Builder setReplaceSkusProrationMode(int prorationMode) {
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams();
            }
        }
    }
}
