/*
 * Runs the in-app store for tulip packs: it lists products, connects to Google Play Billing,
 * launches a purchase for the selected product, then consumes the purchase on Play and reports it
 * to the server, which answers with the new balance. The receipt and signature are stored in
 * preferences before the server call and cleared only after a reply carrying both balance fields,
 * so loadBalance can resend a receipt left from a failed report. The billing connection retries
 * with a doubling delay. The balance is shown only once a real value replaces the -10000 sentinel,
 * whether from the intent, a balance check or a purchase reply.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StoreItemAdapter;

import com.amplitude.core.events.RevenueEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.Purchase;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.CheckBalance;
import com.alsarel.tulip.Type.StoreItem;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class StoreBuyActivity extends TulipActivity {

    private final String recommendedProductId = "fifty_tulips";    // 추천 상품명
    /**
     * Filled in onCreate with seven strings and indexed in step with the product id lists and
     * tulipCounts, so it must be set before initViews runs.
     */
    private List<String> itemDetails;           // 상품 설명
    /**
     * Seven titles, indexed the same way as itemDetails.
     */
    private List<String> itemHighlights;        // 상품 제목

    private TextView tulipAmountText;
    private RecyclerView itemRecycler;
    private Button purchaseButton;
    private StoreItemAdapter storeAdapter;
    
    /**
     * The first five entries of extendedProductIds; position i pairs with tulipCounts.get(i) and
     * the i-th detail and highlight strings.
     */
    private final List<String> basicProductIds = new ArrayList<>(Arrays.asList(      // 기본 상품
            "ten_tulips",
            "thirty_tulips",
            "fifty_tulips",
            "seventy_tulips",
            "ninety_tulips"
    ));
    /**
     * Shown when preferences enable extra store items; this list, tulipCounts and both string
     * lists must keep the same order, with at least as many entries in each as here.
     */
    private final List<String> extendedProductIds = new ArrayList<>(Arrays.asList(    // 확장 상품
            "ten_tulips",
            "thirty_tulips",
            "fifty_tulips",
            "seventy_tulips",
            "ninety_tulips",
            "120_tulips",
            "150_tulips"
    ));

    /**
     * Tulips per pack by position; for example, index 2 pairs "fifty_tulips" with 50.
     */
    private final List<Integer> tulipCounts = new ArrayList<>(Arrays.asList(
            10, 30, 50, 70, 90, 120, 150
    ));

    /**
     * -10000 marks an unknown balance; updateBalanceText ignores values at or below it, so the
     * text keeps its layout default until a real value arrives.
     */
    private int tulipBalance = -10000;

    BillingClient billingClient;
    /**
     * Product details from the last successful query; null until one succeeds.
     */
    List<ProductDetails> skuDetails;
    /**
     * Static, so the delay is shared by every instance of this screen. It doubles on each
     * scheduled retry and goes back to 1000 ms once connectBilling finds the client ready.
     */
    private static long retryDelay = 1000; // 초기 재시도 대기 시간

    /**
     * Re-send a stored purchase receipt to the server, if one is pending,
     * and update the balance from the response.
     */
    private void loadBalance() {
        // A non-empty receipt and signature remain only when handlePurchase stored them and no
        // server reply with both balance fields has cleared them yet.
        String purchaseJsonReceipt = AppPreferences.getPurchaseJsonReceipt();
        String purchaseSignature = AppPreferences.getPurchaseSignature();
        if (purchaseJsonReceipt.length() > 0 && purchaseSignature.length() > 0) {
            TULIP.getReporter().consumeAndroidPurchase(purchaseJsonReceipt, purchaseSignature, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Only a reply with both fields counts as accepted; anything else leaves the
                    // stored receipt for the next call.
                    if (response.has("current_ticket") && response.has("current_tulip")) {
                        tulipBalance = TulipUtils.getJsonInt(response, "current_tulip");
                        updateBalanceText();
                        AppPreferences.setPurchaseJsonReceipt("");
                        AppPreferences.setPurchaseSignature("");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String rawData, Throwable error) {
                    // No implementation
                }
            });
        }
    }

    /**
     * 상품 클릭 이벤트를 기록하고 결제를 시작
     *
     * @param eventAction
     */
    private void trackItemClick(String eventAction) {
        // Unknown ids log nothing but still go on to the billing flow.
        switch (eventAction) {
            case "ten_tulips":
                logEventWithValue("Store", "store_click_tulip10", 9);
                break;
            case "thirty_tulips":
                logEventWithValue("Store", "store_click_tulip30", 19);
                break;
            case "fifty_tulips":
                logEventWithValue("Store", "store_click_tulip50", 29);
                break;
            case "seventy_tulips":
                logEventWithValue("Store", "store_click_tulip70", 39);
                break;
            case "ninety_tulips":
                logEventWithValue("Store", "store_click_tulip90", 49);
                break;
            case "120_tulips":
                logEventWithValue("Store", "store_click_tulip120", 59);
                break;
            case "150_tulips":
                logEventWithValue("Store", "store_click_tulip150", 69);
                break;
        }
        launchBillingFlow(eventAction);
    }

    /**
     * Set up the billing client and connect to the Google Play billing service.
     */
    private void connectBilling() {
        if (billingClient == null) {
            // The client is built once and reused; later calls only reconnect it.
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                            // response 0: OK, 1: canceled by the user
                            if (billingResult.getResponseCode() == 0 && purchases != null) {
                                for (Purchase purchase : purchases) {
                                    // purchase state 1: purchased, 2: pending
                                    if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                                        // Each purchased, unacknowledged item goes through the
                                        // consume and server-report path; already acknowledged
                                        // ones are skipped.
                                        handlePurchase(purchase);
                                    } else if (purchase.getPurchaseState() == 2) {
                                        TulipUtils.showShortToast(StoreBuyActivity.this,
                                                getString(R.string.store_notice_alert_pending));
                                    }
                                }
                            } else if (billingResult.getResponseCode() == 1) {
                                TulipUtils.showSimpleDialog(StoreBuyActivity.this,
                                        getString(R.string.tulip_purchase_canceled_content));
                            }
                        }
                    }).build();
        }

        // Reconnects when the client is new or not ready; a ready client skips straight to the
        // queries.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Product details and owned purchases are queried only after setup succeeds.
                    // Codes in Constants.group10Ids retry, and other failure codes stop here until
                    // connectBilling is called again.
                    if (billingResult.getResponseCode() == 0) {
                        querySkuDetails();
                        queryPurchases();
                    } else if (Constants.group10Ids.contains(billingResult.getResponseCode())) {
                        scheduleRetry();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A dropped connection retries with the current delay; each retry calls
                    // connectBilling, which reconnects only if the client is not ready.
                    scheduleRetry();
                }
            });
        } else {
            // A ready connection resets the backoff, so the next failure starts again at 1000 ms.
            resetRetryDelay();
            querySkuDetails();
            queryPurchases();

        }
    }

    /**
     * Handle a completed purchase.
     * Consumes the purchase on the Google Play and validates it on the server.
     * @param purchase the purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // Stored before any network call so a failed server report can be resent by loadBalance,
        // either from onFailure below or when this screen is next created.
        AppPreferences.setPurchaseJsonReceipt(purchase.getOriginalJson());
        AppPreferences.setPurchaseSignature(purchase.getSignature());

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // Consuming the item on Play runs alongside the server report below; the two calls are not
        // ordered.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String outToken) {
                result.getResponseCode();
            }
        });

        TULIP.getReporter().consumeAndroidPurchase(purchase.getOriginalJson(), purchase.getSignature(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Balance and analytics update only when the reply carries both balance fields.
                if (response.has("current_ticket") && response.has("current_tulip")) {
                    tulipBalance = TulipUtils.getJsonInt(response, "current_tulip");
                    updateBalanceText();
					// Each product in the purchase is mapped to its pack size and a fixed price
					// value; for example, "fifty_tulips" gives 50 tulips, revenue product id
					// "tulip50" and price 43. Ids outside the seven leave tulipAmount at 0, so no
					// dialog or revenue event follows.
					for(String productId : purchase.getProducts()) {
						int tulipAmount = 0;
						double vnd = 0.0;
						if(productId.contentEquals("ten_tulips")){
							logEventWithValue("Store", "store_purchase_tulip10", 9);
							// Revenue here reads a long stored in preferences under the product id
							// itself.
							logRevenue(AppPreferences.getLongValue("ten_tulips"));
							tulipAmount = 10;
							vnd = 15;
						} else if (productId.contentEquals("thirty_tulips")){
							logEventWithValue("Store", "store_purchase_tulip30", 19);
							logRevenue(AppPreferences.getLongValue("thirty_tulips"));
							tulipAmount = 30;
							vnd = 33;
						} else if (productId.contentEquals("fifty_tulips")){
							logEventWithValue("Store", "store_purchase_tulip50", 29);
							logRevenue(AppPreferences.getLongValue("fifty_tulips"));
							tulipAmount = 50;
							vnd = 43;
						} else if (productId.contentEquals("seventy_tulips")){
							logEventWithValue("Store", "store_purchase_tulip70", 39);
							logRevenue(AppPreferences.getLongValue("seventy_tulips"));
							tulipAmount = 70;
							vnd = 59;
						} else if (productId.contentEquals("ninety_tulips")){
							logEventWithValue("Store", "store_purchase_tulip90", 49);
							logRevenue(AppPreferences.getLongValue("ninety_tulips"));
							tulipAmount = 90;
							vnd = 69;
						}else if (productId.contentEquals("120_tulips")) {
							logEventWithValue("Store", "store_purchase_tulip120", 59);
							logRevenue(AppPreferences.getLongValue("120_tulips"));
							tulipAmount = 120;
							vnd = 89;
						} else if (productId.contentEquals("150_tulips")){
							logEventWithValue("Store", "store_purchase_tulip150", 69);
							logRevenue(AppPreferences.getLongValue("150_tulips"));
							tulipAmount = 150;
							vnd = 109;
						}

						if (tulipAmount > 0) {
							TulipUtils.showMessageDialog(StoreBuyActivity.this,
									getString(R.string.tulip_purchase_complete_title),
									String.format(getString(R.string.tulip_purchase_complete_content_format), tulipAmount));
							
							RevenueEvent revenue = new RevenueEvent();
							revenue.setProductId(String.format("tulip%d", tulipAmount));
							revenue.setPrice(vnd);
							revenue.setQuantity(1);
							TulipAmpli.revenue(revenue);
						}
					}

                    // Cleared only after an accepted reply, which also keeps loadBalance from
                    // resending the same receipt.
                    AppPreferences.setPurchaseJsonReceipt("");
                    AppPreferences.setPurchaseSignature("");
                }
                // Loading ends on any successful HTTP reply, accepted or not.
                setLoading(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawData, Throwable error) {
                setLoading(false);
                // Retries the server report once with the receipt saved above; if that also fails,
                // the receipt stays stored.
                loadBalance();
            }
        });

        // Runs right after both calls are started, which is before their callbacks turn loading
        // off.
        setLoading(true);
    }

    /**
     * Query the SKU details from the Google Play billing client.
     * Store them in a List object.
     */
    private void querySkuDetails() {
        // The queried ids come from Constants.tulipPlanNames, not from the lists shown on screen;
        // a shown id missing from that set makes findSkuDetails return null.
        List<String> products = new ArrayList<>(Constants.tulipPlanNames);
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : products) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType("inapp")
                            .build()
            );
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == 0) {
                    // Replaces the cached details and also saves them to preferences; a failed
                    // query keeps the earlier list.
                    skuDetails = skuDetailsList;
                    AppPreferences.saveBillingPurchases(skuDetailsList);
                }
            }
        });
    }

    /**
     * Query the list of purchases from the Google Play billing client.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == 0) {
                    // Any purchased but unacknowledged item the store still reports goes through
                    // handlePurchase, the same path the purchase update listener uses.
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        });
    }

    /**
     * Find the SKU details from the list of available SKUs.
     * @param productId the product ID to find
     * @return the matching details, or null if none match
     */
    private ProductDetails findSkuDetails(String productId) {
        // skuDetails is null until the details query succeeds; nothing is found before that.
        if (skuDetails == null) {
            return null;
        }
        // Linear search by exact product id; the loop variable shadows the field of the same name.
        for (ProductDetails skuDetails : skuDetails) {
            if (skuDetails.getProductId().contentEquals(productId)) {
                return skuDetails;
            }
        }
        return null;
    }

    private void retryBillingConnection() {
        connectBilling();
    }

    private void onItemClick(List<String> productList, View view) {
        // The adapter tracks the highlighted row; a position outside the passed list, such as a
        // negative one, does nothing.
        int selectedPosition = storeAdapter.getSelectedPosition();
        if (selectedPosition >= 0 && selectedPosition < productList.size()) {
            String productId = productList.get(selectedPosition);
            trackItemClick(productId);
        }
    }

    /**
     * Reset the retry delay for billing connection.
     */
    private void resetRetryDelay() {
        retryDelay = 1000;
    }

    /**
     * Schedule a retry for billing connection.
     */
    private void scheduleRetry() {
        // Posts on the calling thread's looper, then doubles the delay for the next failure: 1000,
        // 2000, 4000 ms and so on, with no upper limit.
        new Handler().postDelayed(this::retryBillingConnection, retryDelay);
        retryDelay *= 2;
    }

    private void updateBalanceText() {
        // Values at or below the -10000 sentinel are never shown.
        if (tulipBalance > -10000) {
            tulipAmountText.setText(String.valueOf(tulipBalance));
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        List<String> productIds;
        String selectedProductId;
        // The extended set preselects the seventy pack and hides the balance area; the basic set
        // preselects the fifty pack.
        if (AppPreferences.isAddStoreItem()) {
            productIds = extendedProductIds;
            selectedProductId = "seventy_tulips";
            findViewById(R.id.store_balance_layout).setVisibility(View.GONE);
        } else {
            productIds = basicProductIds;
            selectedProductId = "fifty_tulips";
        }

        // 아이템 설정
        ArrayList<StoreItem> items = new ArrayList<>();
        // Builds one item per id from the same index into the counts and both string lists; for
        // example, i = 3 gives "seventy_tulips", 70, and the fourth detail and highlight.
        for (int i = 0; i < productIds.size(); i++) {
            items.add(new StoreItem(
                    productIds.get(i),
                    tulipCounts.get(i),
                    itemDetails.get(i),
                    itemHighlights.get(i)
            ));
        }

        storeAdapter.setItems(items, selectedProductId);
        // The listener captures the chosen id list, so the button and the adapter rows agree on
        // positions.
        purchaseButton.setOnClickListener(v -> onItemClick(productIds, v));
    }

    public void launchBillingFlow(String productId) {
        if (billingClient != null && billingClient.isReady()) {
            // The result is null until the product list has loaded, or when the id is not among
            // the queried details; then the products are queried again and the user taps again.
            ProductDetails skuDetails = findSkuDetails(productId);
            if (skuDetails == null) {
                connectBilling();
                return;
            }
            List<BillingFlowParams.ProductDetailsParams> billingItems = new ArrayList<>();
            billingItems.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(skuDetails)
                            .build()
            );
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(billingItems)
                    .build();
            billingClient.launchBillingFlow(this, flowParams);
        } else {
            // With no ready client this only starts connecting; the purchase is not retried
            // automatically, so the user has to tap again.
            connectBilling();
        }
    }

    public void refreshBalance() {
        // Asks the server for the current balance; the result is cast to CheckBalance, and a
        // failure leaves the shown balance unchanged.
        TULIP.getReporter().checkBalance(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                CheckBalance resultData = (CheckBalance) result;
                tulipBalance = resultData.tulipAmount;
                updateBalanceText();
            }

            @Override
            public void onFail(TulipType errorBody) {
                // No implementation
            }
        });
    }

    /**
     * onBackPressed 처리
     * StoreBuyActivity 종료
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * StoreBuyActivity 생성
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_buy);

        setToolbar("", true);

        itemDetails = new ArrayList<>(Arrays.asList(    // 상품 설명
                getString(R.string.store_item_detail_1),
                getString(R.string.store_item_detail_2),
                getString(R.string.store_item_detail_3),
                getString(R.string.store_item_detail_4),
                getString(R.string.store_item_detail_5),
                getString(R.string.store_item_detail_6),
                getString(R.string.store_item_detail_7)
        ));

        itemHighlights = new ArrayList<>(Arrays.asList(   // 상품 타이틀
                getString(R.string.store_item_highlight_1),
                getString(R.string.store_item_highlight_2),
                getString(R.string.store_item_highlight_3),
                getString(R.string.store_item_highlight_4),
                getString(R.string.store_item_highlight_5),
                getString(R.string.store_item_highlight_6),
                getString(R.string.store_item_highlight_7)
        ));

        // XML 뷰 연결
        tulipAmountText = findViewById(R.id.tulip_amount_text);
        itemRecycler = findViewById(R.id.store_item_recycler);
        purchaseButton = findViewById(R.id.purchase_button);
        storeAdapter = new StoreItemAdapter(this);

        itemRecycler.setLayoutManager(new LinearLayoutManager(this));
        itemRecycler.setAdapter(storeAdapter);

        Intent i = getIntent();
        // The caller may pass a known balance to show before any server reply; the default -10000
        // means none.
        int initBalance = i.getIntExtra("tulipAmount", -10000);
        if (tulipBalance == -10000 && initBalance > -10000) {
            tulipBalance = initBalance;
            updateBalanceText();
        }

        // Connection, pending-receipt resend and view setup start in this order; the first two
        // complete asynchronously.
        connectBilling();
        loadBalance();
        loadContent();
    }

    /**
     * 결제 연결 종료
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the connection and drops the client only when it is ready; a client that is not
        // ready is left as it is.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * 잔액 갱신
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen logs a view and fetches a fresh balance.
        TulipAmpli.track("store: store tab viewed");
        refreshBalance();
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        initViews();
    }


}
