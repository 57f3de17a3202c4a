/*
 * Stand-in for Play Billing's com.android.billingclient.api.BillingClient (the billing service
 * can't be had). It connects at once and lists the one-time ("inapp") products the app asks for,
 * priced from the number in the product id at PRICE_PER_TULIP_WON won each ("ten_tulips" and
 * "120_tulips" alike). It answers UNPAID: a purchase flow ends with USER_CANCELED and no
 * purchase, unless a test recorded one first with recordTestPurchase (the only way to set one).
 * Bought, unconsumed purchases are listed by queryPurchasesAsync until consumed.
 *
 * A purchase's signature (for a server stand-in to check) is the Base64 (standard, padded) of
 * HMAC-SHA256 over the UTF-8 bytes of the receipt JSON, keyed with the UTF-8 bytes of
 * SIGNATURE_KEY. All answers come on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BillingClient {

    /** BillingResult response codes. */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final String SIGNATURE_KEY = "tulip-standin-billing";
    public static final long PRICE_PER_TULIP_WON = 1100;

    private static final String TAG = "BillingStandIn";
    private static final List<String> NUMBER_WORDS = Arrays.asList("zero", "one", "two", "three",
            "four", "five", "six", "seven", "eight", "nine", "ten");
    private static final List<String> TENS_WORDS = Arrays.asList("", "ten", "twenty", "thirty",
            "forty", "fifty", "sixty", "seventy", "eighty", "ninety");

    /** The store account's state, shared by every client: product id -> purchases a test allowed. */
    private static final Map<String, Integer> recordedPurchases = new HashMap<>();
    /** Bought and not yet consumed. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the next purchase flow for this product ends with a purchase, as if the
     * user paid. Each call allows one purchase.
     */
    public static void recordTestPurchase(String productId) {
        // The allowance map and the owned list are static, so they outlive each client and carry
        // over between tests in one process; Play Billing keeps purchases with the user's account
        // instead.
        synchronized (recordedPurchases) {
            Integer count = recordedPurchases.get(productId);
            recordedPurchases.put(productId, count == null ? 1 : count + 1);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing here, and build does not ask for it; every purchase this class makes is
         * complete, with purchaseState 0, so none is ever pending, as Play Billing allows once
         * this is enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        synchronized (this) {
            // Ready at once, before the setup callback runs and with no way to fail, whereas Play
            // Billing's client becomes ready only after its service connection succeeds.
            ready = true;
        }
        final BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result);
            }
        });
    }

    public synchronized void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        final BillingResult result;
        if (!isReady()) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
        } else {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = productDetails(product.getProductId(), product.getProductType());
                if (details != null) {
                    found.add(details);
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(result, found);
            }
        });
    }

    /** Null for a product this store does not sell: not one-time, or no number in its id. */
    private static ProductDetails productDetails(String productId, String productType) {
        // Subscription ("subs") products are never found here, whereas Play Billing returns
        // details for the subscriptions an app has set up.
        if (!"inapp".equals(productType)) {
            return null;
        }
        long tulips = tulipCount(productId);
        if (tulips <= 0) {
            return null;
        }
        long won = tulips * PRICE_PER_TULIP_WON;
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.KOREA);
        return new ProductDetails(productId, productType,
                new ProductDetails.OneTimePurchaseOfferDetails(format.format(won), won * 1000000L, "KRW"));
    }

    /** The number the id starts with, in digits or English words ("120_tulips", "ninety_tulips"). */
    private static long tulipCount(String productId) {
        String first = productId.split("_")[0].toLowerCase(Locale.ROOT);
        if (first.matches("[0-9]{1,6}")) {
            return Long.parseLong(first);
        }
        if (NUMBER_WORDS.contains(first)) {
            return NUMBER_WORDS.indexOf(first);
        }
        if (TENS_WORDS.contains(first) && !first.isEmpty()) {
            return 10L * TENS_WORDS.indexOf(first);
        }
        return 0;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> found = new ArrayList<>();
        final BillingResult result;
        if (!isReady()) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
        } else {
            if ("inapp".equals(params.getProductType())) {
                synchronized (recordedPurchases) {
                    found.addAll(ownedPurchases);
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result, found);
            }
        });
    }

    /**
     * Shows no purchase screen: the flow ends at once through the PurchasesUpdatedListener, with
     * a purchase only if a test recorded one for the product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
        }
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        final BillingResult outcome;
        final List<Purchase> bought;
        synchronized (recordedPurchases) {
            Integer allowed = recordedPurchases.get(productId);
            if (ownsUnconsumed(productId)) {
                outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                bought = null;
            } else if (allowed == null || allowed == 0) {
                outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled.");
                bought = null;
            } else {
                recordedPurchases.put(productId, allowed - 1);
                Purchase purchase = newPurchase(activity.getPackageName(), productId);
                ownedPurchases.add(purchase);
                outcome = new BillingResult(BillingResponseCode.OK, "");
                bought = new ArrayList<>();
                bought.add(purchase);
            }
        }
        Log.i(TAG, "purchase flow for " + productId + ": " + outcome);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(outcome, bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static boolean ownsUnconsumed(String productId) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private Purchase newPurchase(String packageName, String productId) {
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("orderId", String.format(Locale.ROOT, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            receipt.put("packageName", packageName);
            receipt.put("productId", productId);
            receipt.put("productIds", new JSONArray().put(productId));
            receipt.put("purchaseTime", System.currentTimeMillis());
            receipt.put("purchaseState", 0);
            receipt.put("purchaseToken", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
            receipt.put("quantity", 1);
            receipt.put("acknowledged", false);
            String json = receipt.toString();
            return new Purchase(json, sign(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!isReady()) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (recordedPurchases) {
                for (int i = 0; i < ownedPurchases.size(); i++) {
                    if (ownedPurchases.get(i).getPurchaseToken().equals(token)) {
                        ownedPurchases.remove(i);
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        final BillingResult result = new BillingResult(code, "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, token);
            }
        });
    }
}
