/*
 * Stand-in for Play Billing's com.android.billingclient.api.ProductDetails (the billing service
 * can't be had; see BillingClient): a product on sale and its one-time price.
 */
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = offer;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Package-private in this stub; Play Billing's ProductDetails makes getProductType public.
     */
    String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /** The price as the store shows it, e.g. "₩11,000". */
        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** The price in millionths of the currency unit. */
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        /** ISO 4217, e.g. "KRW". */
        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
