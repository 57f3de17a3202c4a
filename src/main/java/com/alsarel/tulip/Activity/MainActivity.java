/*
 * Hosts the app's five tabbed screens (search, card, chat, store, profile) behind a bottom menu
 * and swaps the selected one into the container view, keeping the menu styles and badge counts in
 * step with values stored in AppPreferences. On every resume it fetches the messaging token, runs
 * a server check-in whose result is copied into preferences and then drives badges, the version
 * check and a one-time event popup, and resends any purchase receipt still saved in preferences.
 * It also owns the billing client: once connected it loads product details and replays purchased
 * items not yet acknowledged, each of which is consumed and reported to the server. The
 * selectedTab field is the shared state that intent extras, menu clicks, activity results and
 * saved state all write before showSelectedTab renders it.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.amplitude.core.events.RevenueEvent;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.CheckIn;
import com.alsarel.tulip.Type.JsonWebToken;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipErrorResponse;
import com.alsarel.tulip.Type.TulipEvent;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.facebook.FacebookSdk;

import org.json.JSONObject;

import app.chat.BaseFragment;
import app.chat.ChatFragment;
import app.chat.MatchCardTabFragment;
import app.chat.ProfileFragment;
import app.chat.SearchFragment;
import app.chat.StoreFragment;

import app.util.AppPreferences;
import app.util.Callback;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

/**
 * Start-up runs onCreate, which connects billing and then calls loadContent; loadContent creates
 * the fragments and calls initViews, and initViews ends by showing the tab chosen from the intent
 * or the restored state.
 */
public class MainActivity extends TulipActivity {

    /**
     * Static, so every instance of this activity shares one backoff value, in milliseconds as
     * Handler.postDelayed expects. It starts at 1000 and is doubled after each scheduled retry
     * (1000, 2000, 4000, ...). It is set back to 1000 only when connectBilling finds the client
     * already ready.
     */
    private static long retryDelay = 1000;
    ChatFragment chatFragment;
    MatchCardTabFragment cardFragment;
    SearchFragment searchFragment;
    StoreFragment storeFragment;
    ProfileFragment settingsFragment;
    /**
     * Bundle key under which onSaveInstanceState stores selectedTab and onRestoreInstanceState
     * reads it back.
     */
    private String positionKey = "CURRENT_POSITION";
    /**
     * These badge views stay null until initViews runs, which is why every badge update method
     * checks for null before touching them.
     */
    TextView cardNewCountView;
    TextView chatNewCountView;
    TextView storeNewCountView;
    TextView settingsNewCountView;
    BillingClient billingClient;
    /**
     * Holds the last list returned with response code 0 from queryProductDetails; the same list is
     * also saved to preferences. A failed query leaves the earlier list in place.
     */
    List<ProductDetails> productDetails;
    /**
     * Tab index 0 to 4 maps to search, card, chat, store and settings. getCurrentFragment treats
     * any other value as search, and updateTabStyles then highlights no menu item.
     */
    private int selectedTab = 0;
    /**
     * Position in this list is the tab index, so initViews must add the items in tab order.
     */
    ArrayList<LinearLayout> menuItems = new ArrayList<>(5);
    /**
     * Holds the event popup view added to the window's decor root; onBackPressed closes the popup
     * instead of exiting while this is set.
     */
    View eventPopupView;
    /**
     * Set once a popup has been built, so later check-ins in the same activity instance never show
     * another one, even after the first was dismissed.
     */
    boolean eventShown = false;
    boolean extraFlag = false;
    /**
     * Keeps the "not latest version" toast to one showing per activity instance, although check-in
     * runs on every resume.
     */
    boolean notLatestVersionShown = false;

    /**
     * Re-runs the search of an existing search fragment; when none exists it only creates one,
     * which is not shown until a tab switch puts it in the container.
     */
    private void refreshSearchFragment() {
        if (this.searchFragment != null) {
            this.searchFragment.refreshUserSearch();
        } else {
            this.searchFragment = SearchFragment.newInstance();
        }
    }

    /**
     * Resends the receipt and signature that handlePurchase saved before contacting the server.
     * Empty strings mean nothing is pending, so the request is skipped.
     */
    private void syncPendingPurchase() {
        String json = AppPreferences.getPurchaseJsonReceipt();
        String signature = AppPreferences.getPurchaseSignature();
        if (json.length() > 0 && signature.length() > 0) {
            // A failed request does nothing here, so the saved receipt stays and the next
            // onResume, which calls this method, tries again.
            TULIP.getApi().consumeAndroidPurchase(json, signature, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The receipt is cleared only when the reply carries both balances; any other
                    // reply leaves it stored for the next attempt.
                    if (response.has("current_ticket") && response.has("current_tulip")) {
                        StoreFragment storeFragment = MainActivity.this.storeFragment;
                        if (storeFragment != null) {
                            storeFragment.setTulipAmount(TulipUtils.getJsonInt(response, "current_tulip"));
                        }
                        AppPreferences.setPurchaseJsonReceipt("");
                        AppPreferences.setPurchaseSignature("");
                    }
                }
            });
        }
    }

    /**
     * Maps the "type" extra of the launching or new intent to a tab. The group lists are tested
     * before the literal values, in the order written, so a type found in several lists takes the
     * first match. An unknown type, or no extra at all, keeps the current selectedTab, and the tab
     * is shown in every case.
     */
    private void handleIntentType() {
        if (getIntent().hasExtra("type")) {
            String push_type = getIntent().getStringExtra("type");
            if (Constants.group1Ids.contains(push_type)) {
                this.selectedTab = 1;
            } else if (Constants.group2Ids.contains(push_type)) {
                // Only types from group 2 run handlePushIntent, and they do so before the tab
                // switches to chat.
                TulipUtils.handlePushIntent(this);
                this.selectedTab = 2;
            } else if (Constants.group4Ids.contains(push_type)) {
                this.selectedTab = 4;
            } else if (push_type.contentEquals("222")) {
                this.selectedTab = 2;
            } else if (push_type.contentEquals("333")) {
                this.selectedTab = 3;
            } else if (push_type.contentEquals("444")) {
                this.selectedTab = 4;
            }
        }
        showSelectedTab();
    }

    /**
     * Compares dot-separated version strings as integers, part after part, the first differing part
     * deciding; a missing part counts as 0. needOption goes false when the current version is lower
     * than the latest: 1.4.2 against latest 1.5.0 gives 4 < 5, so the "not latest" toast appears.
     * needUpdate is set when the current version is lower than the minimum. A non-numeric part
     * throws NumberFormatException, which this method does not catch.
     */
    private static int compareVersions(String[] a, String[] b) {
        // Runs over the longer array, padding the shorter with 0: "1.5" against "1.5.0" compares
        // 1=1, 5=5, 0=0 and returns 0, so the two count as equal.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                // Returns -1 when the first array is the lower version, 1 when it is the higher.
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Compares the installed versionName against the two versions sent by check-in. Being below
     * the latest gives a one-time toast; being below the minimum gives a dialog that closes the
     * app whichever button is pressed. A lookup failure for the package is caught and only
     * printed, so neither notice appears.
     */
    private void checkAppVersion(String latest_version, String min_version) {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // split takes a regular expression, so the dot is escaped; "1.4.2" becomes {"1", "4",
            // "2"}.
            String[] cur_version_arr = versionName.split("\\.");
            String[] latest_version_arr = latest_version.split("\\.");
            String[] min_version_arr = min_version.split("\\.");
            // needOption stays true when the installed version is equal to or newer than the
            // latest one.
            boolean needOption = true;
            boolean needUpdate = false;
            if (compareVersions(cur_version_arr, latest_version_arr) < 0) {
                needOption = false;
            }
            // Compared as a whole version, so current 2.0.5 is not below minimum 1.9.0.
            if (compareVersions(cur_version_arr, min_version_arr) < 0) {
                needUpdate = true;
            }
            if (!needOption) {
                if (!this.notLatestVersionShown) {
                    TulipUtils.showToast(this, getString(R.string.not_latest_version));
                    this.notLatestVersionShown = true;
                }
                Log.d("versionCheck", "not latest");
            }
            if (needUpdate) {
                Log.d("versionCheck", "older than minimum");
                // The dialog cannot be cancelled by back or an outside tap, so one of the two
                // buttons must be pressed. Both call finishAffinity; the positive button first
                // opens the store listing for this app's package through a VIEW intent.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(getString(R.string.older_than_minimum)).setCancelable(false).setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("market://details?id=com.alsarel.tulip"));
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finishAffinity();
                    }
                }).setNegativeButton(getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finishAffinity();
                    }
                });
                builder.create().show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the billing client once and keeps it in the field; later calls reuse it. If the
     * client is not ready, a connection is started whose setup result 0 runs both queries, whose
     * codes in group10Ids schedule a retry with backoff, and whose other codes stop here with no
     * further attempt. If it is already ready, the backoff is reset and the queries run at once.
     */
    private void connectBilling() {
        if (this.billingClient == null) {
            // The listener set here receives purchases made through the billing flow;
            // enablePendingPurchases lets pending ones reach it, which the state 2 branch handles.
            this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    // Only a result of 0 with a non-null list is processed. Items in state 1 not
                    // yet acknowledged go to handlePurchase; state 2 shows the pending notice.
                    if (billingResult.getResponseCode() == 0 && purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                                MainActivity.this.handlePurchase(purchase);
                            } else if (purchase.getPurchaseState() == 2) {
                                MainActivity mainActivity = MainActivity.this;
                                TulipUtils.showShortToast(mainActivity, mainActivity.getString(R.string.store_notice_alert_pending));
                            }
                        }
                        return;
                    }
                    // For any other result the response code is read and then discarded, so
                    // nothing else happens.
                    billingResult.getResponseCode();
                }
            }).build();
        }
        if (!this.billingClient.isReady()) {
            this.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        // Both queries are asynchronous, so product details may arrive after the
                        // purchase replay has begun.
                        MainActivity.this.queryProductDetails();
                        MainActivity.this.queryPurchases();
                    } else if (Constants.group10Ids.contains(billingResult.getResponseCode())) {
                        MainActivity.this.scheduleBillingRetry();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A lost service connection reconnects through the same backoff path, waiting
                    // for the current retryDelay.
                    MainActivity.this.scheduleBillingRetry();
                }
            });
        } else {
            // A client found ready counts as a successful connection, so the backoff starts again
            // from 1000 ms.
            resetRetryDelay();
            queryProductDetails();
            queryPurchases();
        }
    }

    /**
     * Saves the receipt, consumes the purchase with the billing library and reports it to the
     * server, which answers with the new balances. It returns without doing anything while the
     * activity is not resumed; such a purchase stays unacknowledged, so a later queryPurchases can
     * pass it in again.
     */
    private void handlePurchase(final Purchase purchase) {
        if (!isResumed()) {
            return;
        }
        // The receipt is saved before either request, so if the server call fails or the process
        // ends, syncPendingPurchase can resend it from preferences on the next onResume.
        AppPreferences.setPurchaseJsonReceipt(purchase.getOriginalJson());
        AppPreferences.setPurchaseSignature(purchase.getSignature());
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // Consumption runs independently of the server call below; its result code is read and not
        // acted on.
        this.billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                billingResult.getResponseCode();
            }
        });
        TULIP.getApi().consumeAndroidPurchase(purchase.getOriginalJson(), purchase.getSignature(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Clears the spinner and resends the saved receipt once; if that resend also
                // fails, the receipt waits for the next onResume.
                MainActivity.this.setLoading(false);
                MainActivity.this.syncPendingPurchase();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.has("current_ticket") && response.has("current_tulip")) {
                    StoreFragment storeFragment = MainActivity.this.storeFragment;
                    if (storeFragment != null) {
                        storeFragment.setTulipAmount(TulipUtils.getJsonInt(response, "current_tulip"));
                    }
                    // Each product id maps to a logged value, a tulip amount and a revenue price.
                    // For "thirty_tulips" the event is logged with 19, amount is 30 and price
                    // 33.0, so the dialog reports 30 tulips and a revenue event with product id
                    // "tulip30" is recorded. An unknown id leaves amount 0, which skips both the
                    // dialog and the revenue event.
                    for (String productId : purchase.getProducts()) {
                        int amount;
                        double totalPrice;
                        if (productId.contentEquals("ten_tulips")) {
                            MainActivity.this.logEventWithValue("Store", "store_purchase_tulip10", 9);
                            amount = 10;
                            totalPrice = 15.0d;
                        } else if (productId.contentEquals("thirty_tulips")) {
                            MainActivity.this.logEventWithValue("Store", "store_purchase_tulip30", 19);
                            amount = 30;
                            totalPrice = 33.0d;
                        } else if (productId.contentEquals("fifty_tulips")) {
                            MainActivity.this.logEventWithValue("Store", "store_purchase_tulip50", 29);
                            amount = 50;
                            totalPrice = 43.0d;
                        } else if (productId.contentEquals("seventy_tulips")) {
                            MainActivity.this.logEventWithValue("Store", "store_purchase_tulip70", 39);
                            amount = 70;
                            totalPrice = 59.0d;
                        } else if (productId.contentEquals("ninety_tulips")) {
                            MainActivity.this.logEventWithValue("Store", "store_purchase_tulip90", 49);
                            amount = 90;
                            totalPrice = 69.0d;
                        } else {
                            totalPrice = 0.0d;
                            amount = 0;
                        }
                        if (amount > 0) {
                            TulipUtils.showMessageDialog(MainActivity.this, MainActivity.this.getString(R.string.tulip_purchase_complete_title), String.format(MainActivity.this.getString(R.string.tulip_purchase_complete_content_format), Integer.valueOf(amount)));
                            RevenueEvent revenueEvent = new RevenueEvent();
                            revenueEvent.setProductId(String.format("tulip%d", Integer.valueOf(amount)));
                            revenueEvent.setPrice(totalPrice);
                            revenueEvent.setQuantity(1);
                            TulipAmpli.revenue(revenueEvent);
                        }
                    }
                    // Cleared only in the branch where both balances came back, so other
                    // successful replies keep the receipt for a later resend.
                    AppPreferences.setPurchaseJsonReceipt("");
                    AppPreferences.setPurchaseSignature("");
                }
                // The spinner is cleared on every successful reply, whether or not the balances
                // were present.
                MainActivity.this.setLoading(false);
            }
        });
        // Switched on after both asynchronous requests have been started; the server callbacks
        // above switch it off.
        setLoading(true);
    }

    /**
     * Checks in only when a positive user id is stored. An error with a code from 400 to 499 logs
     * the user out, while a null error or any other code is ignored; a success hands the result to
     * applyCheckIn. The pass-check-in flag is cleared whether or not a request was sent.
     */
    private void requestCheckIn() {
        if (AppPreferences.getUserMe() > 0) {
            TULIP.getApi().checkIn(new ResultCallback() {
                @Override
                public void onFail(TulipType errorResponse) {
                    if (errorResponse != null) {
                        // The failure path takes any error object to be a TulipErrorResponse and
                        // reads its code.
                        TulipErrorResponse tulipErrorResponse = (TulipErrorResponse) errorResponse;
                        if (tulipErrorResponse.code >= 400 && tulipErrorResponse.code < 500) {
                            TulipUtils.logoutUser(MainActivity.this);
                        }
                    }
                }

                @Override
                public void onSuccess(TulipType response) {
                    CheckIn checkInResponse = (CheckIn) response;
                    MainActivity.this.applyCheckIn(checkInResponse);
                }
            });
        }
        if (AppPreferences.isPassCheckIn()) {
            AppPreferences.setPassCheckIn(false);
        }
    }

    /**
     * Returns the fragment for selectedTab, creating and storing it on first use so later switches
     * reuse the same instance. Tab 3 gives the store fragment; 0 and any value outside 1 to 4 give
     * the search fragment.
     */
    private Fragment getCurrentFragment() {
        Fragment currentFragment;
        int tab = this.selectedTab;
        if (tab != 0) {
            if (tab != 1) {
                if (tab != 2) {
                    if (tab != 3) {
                        if (tab != 4) {
                            if (this.searchFragment == null) {
                                this.searchFragment = SearchFragment.newInstance();
                            }
                            currentFragment = this.searchFragment;
                        } else {
                            if (this.settingsFragment == null) {
                                this.settingsFragment = ProfileFragment.newInstance();
                            }
                            currentFragment = this.settingsFragment;
                        }
                    } else {
                        if (this.storeFragment == null) {
                            this.storeFragment = StoreFragment.newInstance();
                        }
                        currentFragment = this.storeFragment;
                    }
                } else {
                    if (this.chatFragment == null) {
                        this.chatFragment = ChatFragment.newInstance();
                    }
                    currentFragment = this.chatFragment;
                }
            } else {
                if (this.cardFragment == null) {
                    this.cardFragment = MatchCardTabFragment.newInstance();
                }
                currentFragment = this.cardFragment;
            }
        } else {
            if (this.searchFragment == null) {
                this.searchFragment = SearchFragment.newInstance();
            }
            currentFragment = this.searchFragment;
        }
        return currentFragment;
    }

    /**
     * Asks for one in-app product per id in Constants.tulipPlanNames, copying the list before
     * building the request. Only a response code of 0 replaces productDetails and the stored copy.
     */
    private void queryProductDetails() {
        List<String> productIds = new ArrayList<>(Constants.tulipPlanNames);
        ArrayList<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (String sku : productIds) {
            skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
        }
        QueryProductDetailsParams skuDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(skuList).build();
        this.billingClient.queryProductDetailsAsync(skuDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == 0) {
                    MainActivity.this.productDetails = productDetailsList;
                    AppPreferences.saveBillingPurchases(MainActivity.this.productDetails);
                }
            }
        });
    }

    /**
     * Replays owned purchases in state 1 that are not yet acknowledged, so purchases made while the
     * app was closed or not resumed are still handled.
     */
    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
        this.billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == 0) {
                    // Each qualifying purchase goes through handlePurchase, the same
                    // consume-and-report path as a new purchase.
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                            MainActivity.this.handlePurchase(purchase);
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps a tab index to its icon view id; any index other than 1 to 4 falls back to the search
     * icon, matching getCurrentFragment's fallback.
     */
    private int getMenuIconId(int menuIndex) {
        int iconId = R.id.menu_search_icon;
        switch (menuIndex) {
            case 1:
                return R.id.menu_card_icon;
            case 2:
                return R.id.menu_chat_icon;
            case 3:
                return R.id.menu_store_icon;
            case 4:
                return R.id.menu_settings_icon;
            default:
                return iconId;
        }
    }

    /**
     * Drawable for a highlighted tab; any index other than 1 to 4 gives the search drawable.
     */
    private int getSelectedIconRes(int menuIndex) {
        int iconId = R.drawable.search_selected;
        switch (menuIndex) {
            case 1:
                return R.drawable.card_selected;
            case 2:
                return R.drawable.chat_selected;
            case 3:
                return R.drawable.store_selected;
            case 4:
                return R.drawable.profile_selected;
            default:
                return iconId;
        }
    }

    /**
     * Maps a tab index to its label view id, with the same search fallback as the icon lookup.
     */
    private int getMenuTextId(int menuIndex) {
        int textId = R.id.menu_search_text;
        switch (menuIndex) {
            case 1:
                return R.id.menu_card_text;
            case 2:
                return R.id.menu_chat_text;
            case 3:
                return R.id.menu_store_text;
            case 4:
                return R.id.menu_settings_text;
            default:
                return textId;
        }
    }

    /**
     * Drawable for a tab that is not highlighted; pairs with getSelectedIconRes for the same
     * index.
     */
    private int getUnselectedIconRes(int menuIndex) {
        int iconId = R.drawable.search_unselected;
        switch (menuIndex) {
            case 1:
                return R.drawable.card_unselected;
            case 2:
                return R.drawable.chat_unselected;
            case 3:
                return R.drawable.store_unselected;
            case 4:
                return R.drawable.profile_unselected;
            default:
                return iconId;
        }
    }

    /**
     * 再接続処理
     */
    private void retryBilling() {
        connectBilling();
    }

    /**
     * イベントポップアップを消す
     */
    private void dismissEventPopup() {
        // Covers two cases: when the field holds the popup, that view is removed from the decor
        // root and the field cleared; when the field is empty but a view with id
        // event_view_wrapper is already in the decor root, that view is looked up and removed.
        if (this.eventPopupView != null) {
            ((ViewGroup) getWindow().getDecorView().getRootView()).removeView(this.eventPopupView);
            this.eventPopupView = null;
        } else if (getWindow().getDecorView().getRootView().findViewById(R.id.event_view_wrapper) != null) {
            this.eventPopupView = getWindow().getDecorView().getRootView().findViewById(R.id.event_view_wrapper);
            ((ViewGroup) getWindow().getDecorView().getRootView()).removeView(this.eventPopupView);
        }
    }

    /**
     * 再接続処理のリセット
     */
    private void resetRetryDelay() {
        // Back to the starting delay of 1000 ms, so the next failure waits one second again.
        retryDelay = 1000;
    }


    /**
     * 再接続処理
     */
    private void scheduleBillingRetry() {
        // The retry is posted with the delay from before the doubling below: the first retry waits
        // 1000 ms, the second 2000 ms, the third 4000 ms.
        new Handler().postDelayed(() -> retryBilling(), retryDelay);
        // 次回遅延時間
        retryDelay *= 2;

    }


    /**
     * Applies a check-in result. The verified flag is stored first because the state check right
     * after reads it back; if the user is in none of the lists, the state screen is started and
     * the task finished, yet the rest of the method still runs and stores the remaining values.
     * Badges refresh right after their counts are stored, and the version check runs before prices
     * and feature flags are saved.
     */
    private void applyCheckIn(CheckIn response) {
        Log.d("gender", AppPreferences.getUserGenderName());

        AppPreferences.setUserVerified(response.verified);
        if (!TulipUtils.isInTertiaryList() && !TulipUtils.isInPrimaryList() && !TulipUtils.isUserEleven()) {
            Intent intent = TulipUtils.createIntentForState(AppPreferences.getUserVerified(), this);
            startActivity(intent);
            finishAffinity();
        }
        AppPreferences.setCardNewCount(response.newCardsCount);
        updateCardBadge();
        AppPreferences.setChatNewCount(response.newChatCount);
        updateChatBadge();
        AppPreferences.setNewCommentCount(response.newCommentCount);
        AppPreferences.setNotAnsweredCount(response.notAnsweredCount);
        AppPreferences.setInvitationCount(response.invitationCount);
        // The settings badge sums the comment, not-answered and invitation counts, so it runs only
        // after all three are stored.
        updateSettingsBadge();
        refreshSearchFragment();
        checkAppVersion(response.latestVersionAndroid, response.minVersionAndroid);

        AppPreferences.setSearchPrice(response.searchPrice);
        AppPreferences.setSelectPrice(response.selectPrice);
        AppPreferences.setRetryPrice(response.retryPrice);
        AppPreferences.setRequestPrice(response.requestPrice);
        AppPreferences.setSuperChatPrice(response.superChatPrice);
        AppPreferences.setPinkHeartPrice(response.pinkHeartPrice);
        AppPreferences.setNoFbLoginRequired(response.noFBLoginRequirement);
        AppPreferences.setLikeOpenPrice(response.likeOpenPrice);
        AppPreferences.setInfoStatus(response.infoStatus);
        AppPreferences.setPhotoStatus(response.photoStatus);
        AppPreferences.setEssayStatus(response.essayStatus);
        AppPreferences.setResponseEvent(response.responseEvent);
        AppPreferences.setResponseEventMessage(response.responseEventMessage);
        AppPreferences.setRequestEvent(response.requestEvent);
        AppPreferences.setInvitationPrice(response.invitationPrice);

        AppPreferences.setNotificationShow(response.showNotification);
        AppPreferences.setSuperChatStart(response.superChatStart);
        AppPreferences.setPinkHeartStart(response.pinkHeartStart);
        AppPreferences.setSearchAgeExtraMax(response.searchAgeExtraMax);
        AppPreferences.setSearchAgeExtraUnit(response.searchAgeExtraUnit);
        AppPreferences.setSearchDistanceExtraMax(response.searchDistanceExtraMax);
        AppPreferences.setSearchDistanceExtraUnit(response.searchDistanceExtraUnit);
        AppPreferences.setSearchLoginExtraMax(response.searchLoginExtraMax);
        AppPreferences.setSearchLoginExtraUnit(response.searchLoginExtraUnit);
        AppPreferences.setConsumeFirst(response.isConsumeFirst);
        AppPreferences.setAlbumMaxPhotoNum(response.maxAlbumPhotoNum);
        AppPreferences.setShowPhotoAuthMark(response.showPhotoAuthMark);
        AppPreferences.setMinStatusCode(response.minStatusCode);
        AppPreferences.setSmallPreview(response.isSmallPreview);
        AppPreferences.setInvitationCreateLimit(response.invitationCreateLimit);
        AppPreferences.setMinNotificationCode(response.minNotificationCode);
        AppPreferences.setUserAge(response.age);
        AppPreferences.setUserGender(response.gender);
        AppPreferences.setRejoinLimitDay(response.rejoinLimitDay);
        AppPreferences.setCheckAppEvent(response.checkAppEvent);
        AppPreferences.setRType(response.rType);

        // Runs after age, gender and rType are stored in the lines above.
        TulipAmpli.setupUser(this);
        AppPreferences.setSuperAcceptStart(response.superAcceptStart);
        AppPreferences.setSuperAcceptPrice(response.superAcceptPrice);
        AppPreferences.setExitEmojiStart(response.exitEmojiStart);
        AppPreferences.setFeelingLuckyStart(response.feelingLuckyStart);
        AppPreferences.setFeelingLuckyPrice(response.feelingLuckyPrice);
        AppPreferences.setFeelingLuckyProfileOpenLimit(response.luckyProfileOpenLimit);
        // Resets the search after the extra age, distance and login ranges were saved, then
        // refreshBadges updates all three badges again and reports user properties.
        updateSearchFragment();
        refreshBadges();
        AppPreferences.setShowReviewRequest(response.showReviewRequest);
        AppPreferences.setReviewRequestTitle(response.reviewRequestTitle);
        AppPreferences.setReviewRequestSubtitle(response.reviewRequestSubtitle);
        AppPreferences.setShowPolicyMenu(response.showPolicyMenu);
        AppPreferences.setApplyNewChatWeb(response.applyNewChatWeb);
        AppPreferences.setAddStoreItem(response.addStoreItem);
        AppPreferences.setProfileRequestTitle(response.profileRequestTitle);
        AppPreferences.setPinkHeartOnly(response.pinkHeartOnly);

        // The settings screen is refreshed after the policy-menu, store-item and profile-request
        // values it may show are stored.
        if (this.settingsFragment != null) {
            this.settingsFragment.refresh();
        }
        // 期間中のイベントは一度だけポップアップ表示する
        TulipEvent lastEvent = response.last_event;
        // Shows the popup only if the event exists, no popup is held, the user has not checked
        // never-show for this event id, the current time is after the start boundary and before
        // the end boundary, and no popup was built yet in this instance. The start date is parsed
        // with false and the end date with true.
        if (lastEvent != null && this.eventPopupView == null && !AppPreferences.isEventEnabled(lastEvent.id)
                && (new Date()).after(TulipUtils.parseUtcBoundary(response.last_event.start_date, false))
                && TulipUtils.parseUtcBoundary(response.last_event.end_date, true).after(new Date())
                && !eventShown) {
            eventPopupView = getLayoutInflater().inflate(R.layout.layout_event_popup, null);
            ImageView imageView = eventPopupView.findViewById(R.id.event_image);
            // The event image is loaded asynchronously from the resolved URL into the popup's
            // image view.
            Glide.with(this).load(TulipUtils.resolveImageUrl(response.last_event.event_image)).into(imageView);
            if (!TextUtils.isEmpty(response.last_event.target_url)) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent;
                        if (!response.last_event.target_url.startsWith("http://")
                                && !response.last_event.target_url.startsWith("https://")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + response.last_event.target_url));
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.last_event.target_url));
                        }
                        MainActivity.this.startActivity(intent);
                    }
                });
            }
            ((CheckBox) eventPopupView.findViewById(R.id.event_never_check))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Stores the checkbox state under the event id; a checked box makes
                            // isEventEnabled true for that id, which the condition above uses to
                            // suppress this event's popup on later check-ins.
                            AppPreferences.setEventEnabled(response.last_event.id, b);
                        }
                    });
            (eventPopupView.findViewById(R.id.event_never_wrapper)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // performClick toggles the checkbox and fires its listener; v.findViewById
                    // searches only inside the clicked wrapper, so the checkbox must be a child of
                    // it.
                    v.findViewById(R.id.event_never_check).performClick();
                }
            });
            (eventPopupView.findViewById(R.id.event_close_wrapper)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.dismissEventPopup();
                }
            });
            // The popup is laid over the whole window through the decor root. If a view with id
            // event_view_wrapper is already attached, nothing is added, but the field and
            // eventShown are still set.
            ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().getRootView();
            if (viewGroup.findViewById(R.id.event_view_wrapper) == null) {
                viewGroup.addView(eventPopupView);
            }
            eventShown = true;
        }
    }

    /**
     * Clears the toolbar title, restyles the menu and replaces the container with the current
     * tab's fragment. The stopped flag only selects which of two identical sequences runs.
     */
    private void showSelectedTab() {
        setToolbarTitle("");
        if (!this.stopped) {
            updateTabStyles();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = getCurrentFragment();
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
            return;
        }
        updateTabStyles();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = getCurrentFragment();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * indexOf returns each item's position because the five items are distinct objects, so that
     * position is the tab index used for the text and icon lookups.
     */
    private void updateTabStyles() {
        Iterator<LinearLayout> it = this.menuItems.iterator();
        while (it.hasNext()) {
            LinearLayout menuItem = it.next();
            int idx = this.menuItems.indexOf(menuItem);
            TextView textView = (TextView) findViewById(getMenuTextId(idx));
            ImageView iconView = (ImageView) findViewById(getMenuIconId(idx));
            if (idx == this.selectedTab) {
                textView.setTextColor(ContextCompat.getColor(this, R.color.tulip_pink));
                iconView.setImageResource(getSelectedIconRes(idx));
            } else {
                textView.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
                iconView.setImageResource(getUnselectedIconRes(idx));
            }
        }
    }

    /**
     * Like refreshSearchFragment, but calls resetUserSearch rather than refreshUserSearch; both
     * only create the fragment when it is missing.
     */
    private void updateSearchFragment() {
        if (this.searchFragment != null) {
            this.searchFragment.resetUserSearch();
        } else {
            this.searchFragment = SearchFragment.newInstance();
        }
    }

    /**
     * Updates the three badges driven by stored counts; the store badge is left out because it
     * takes its count as an argument.
     */
    public void refreshBadges() {
        updateCardBadge();
        updateChatBadge();
        updateSettingsBadge();
        TulipUtils.reportUserProperties(this);

    }

    /**
     * Counts notification kinds 1 to 3 that should be shown and adds the comment, not-answered and
     * invitation counts. With 2 comments, 0 unanswered, 1 invitation and one notification kind,
     * the badge reads "4". A sum of 0 or less hides the badge and resets its text to "0".
     */
    public void updateSettingsBadge() {
        int notiCount;
        if (this.settingsNewCountView != null) {
            notiCount = 0;
            for (int i = 1; i <= 3; i++) {
                if (AppPreferences.shouldShowNotification(i)) {
                    notiCount++;
                }
            }
            int newCount = AppPreferences.getNewCommentCount() + AppPreferences.getNotAnsweredCount() + AppPreferences.getInvitationCount() + notiCount;
            if (newCount > 0) {
                this.settingsNewCountView.setText(String.valueOf(newCount));
                this.settingsNewCountView.setVisibility(View.VISIBLE);
                return;
            }
            this.settingsNewCountView.setText("0");
            this.settingsNewCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the count of unread calls and messages on the search tab; 0 or less hides the badge.
     */
    public void setSearchBadgeCount(int count) {
        // Unlike the other badges, this view is looked up on each call instead of being kept in a
        // field.
        TextView textView = (TextView) findViewById(R.id.search_new_count);
        if (textView != null) {
            if (count > 0) {
                textView.setText(String.valueOf(count));
                textView.setVisibility(View.VISIBLE);
                return;
            }
            textView.setText("0");
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the given count on the store tab; 0 or less hides the badge and resets its text to
     * "0".
     */
    public void updateStoreBadge(int count) {
        if (this.storeNewCountView != null) {
            if (count > 0) {
                this.storeNewCountView.setText(String.valueOf(count));
                this.storeNewCountView.setVisibility(View.VISIBLE);
                return;
            }
            this.storeNewCountView.setText("0");
            this.storeNewCountView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_main);
        super.initViews();
        this.cardNewCountView = (TextView) findViewById(R.id.card_new_count);
        this.chatNewCountView = (TextView) findViewById(R.id.chat_new_count);
        this.storeNewCountView = (TextView) findViewById(R.id.store_new_count);
        this.settingsNewCountView = (TextView) findViewById(R.id.settings_new_count);
        LinearLayout searchMenuItem = (LinearLayout) findViewById(R.id.menu_search);
        searchMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap records a navigation event, sets the tab index and renders it; tapping
                // the current tab replaces the fragment again.
                TulipAmpli.track("navigation: search tab viewed");
                MainActivity.this.selectedTab = 0;
                MainActivity.this.showSelectedTab();
            }
        });
        LinearLayout cardMenuItem = (LinearLayout) findViewById(R.id.menu_card);
        cardMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("navigation: card tab viewed");
                MainActivity.this.selectedTab = 1;
                MainActivity.this.showSelectedTab();
            }
        });
        LinearLayout chatMenuItem = (LinearLayout) findViewById(R.id.menu_chat);
        chatMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("navigation: chat tab viewed");
                MainActivity.this.selectedTab = 2;
                MainActivity.this.showSelectedTab();
            }
        });
        LinearLayout storeMenuItem = (LinearLayout) findViewById(R.id.menu_store);
        storeMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("navigation: store tab viewed");
                MainActivity.this.selectedTab = 3;
                MainActivity.this.showSelectedTab();
            }
        });
        LinearLayout settingsMenuItem = (LinearLayout) findViewById(R.id.menu_settings);
        settingsMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("navigation: setting tab viewed");
                MainActivity.this.selectedTab = 4;
                MainActivity.this.showSelectedTab();
            }
        });
        // The insertion order fixes the tab index of each item, which updateTabStyles and the
        // index helpers depend on. A rebuild (after a restore) replaces the earlier items.
        this.menuItems.clear();
        this.menuItems.add(0, searchMenuItem);
        this.menuItems.add(1, cardMenuItem);
        this.menuItems.add(2, chatMenuItem);
        this.menuItems.add(3, storeMenuItem);
        this.menuItems.add(4, settingsMenuItem);
        // Called last because showSelectedTab styles the menu through menuItems, which must
        // already hold all five items.
        handleIntentType();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("test.activity", "REQ: " + requestCode + "; RES: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 9999 and 1111 are ignored. Facebook request codes are handed to the search
        // fragment before the other branches are checked, and 2221 does nothing.
        if (requestCode != 9999 && requestCode != 1111) {
            if (requestCode == 1114) {
                // Request 1114 with -1 (RESULT_OK) starts the first search in the search
                // fragment's user search.
                if (resultCode == -1 && this.searchFragment != null) {
                    this.searchFragment.getUserSearchFragment().searchFirstTime();
                }
            } else {
                if (FacebookSdk.isFacebookRequestCode(requestCode) && this.searchFragment != null) {
                    this.searchFragment.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                if (requestCode == 3333) {
                    if (resultCode == -1) {
                        if (this.chatFragment != null) {
                            this.chatFragment.loadData();
                        }
                    }
                } else if (requestCode == 1112) {
                    // Requests 1112 and 1113 both switch to the settings tab when the result code
                    // is 5556.
                    if (resultCode == 5556) {
                        this.selectedTab = 4;
                        showSelectedTab();
                    }
                } else if (requestCode == 2222) {
                    // Switches to the chat tab only when the result is RESULT_OK and the data
                    // carries IS_ACCEPTED set to true.
                    if (resultCode == -1 && data != null && data.getBooleanExtra("IS_ACCEPTED", false)) {
                        this.selectedTab = 2;
                        showSelectedTab();
                    }
                } else if (requestCode != 2221) {
                    if (requestCode == 1113) {
                        if (resultCode == 5556) {
                            this.selectedTab = 4;
                            showSelectedTab();
                        }
                    } else if (requestCode == 4600 && resultCode == -1) {
                        TulipUtils.showToast(this, getString(R.string.quit_2ulip_finished));
                        TulipUtils.logoutUser(this);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.eventPopupView != null) {
            dismissEventPopup();
        } else if (TulipUtils.confirmExitOnBack(this)) {
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Billing connects before the content is built; the token is loaded last.
        super.onCreate(savedInstanceState);
        connectBilling();
        loadContent();
        JsonWebToken.loadToken();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingClient billingClient = this.billingClient;
        // The client is ended and released only when it is ready; otherwise the field is kept.
        if (billingClient != null && billingClient.isReady()) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent so that handleIntentType, which reads getIntent,
        // sees the new extras.
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntentType();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 8004 is handled. After the result is processed, the current fragment's
        // onResume is called directly; getCurrentFragment returns the same instance on both calls.
        if (requestCode == 8004) {
            TulipUtils.handleNotificationPermissionResult(this, permissions, grantResults, new Callback() {
                @Override
                public void onComplete() {
                    if (MainActivity.this.getCurrentFragment() != null) {
                        MainActivity.this.getCurrentFragment().onResume();
                    }
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the tab saved in onSaveInstanceState and rebuilds the views, which shows that
        // tab.
        this.selectedTab = savedInstanceState.getInt(this.positionKey);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The token is fetched asynchronously; on failure a toast appears and the previously
        // stored token is kept.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    TulipUtils.showToast(MainActivity.this, MainActivity.this.getString(R.string.network_error_retry_app));
                    return;
                }
                AppPreferences.setGcmRegistrationToken(task.getResult());
            }
        });
        // Check-in and the pending-receipt resend both run on every resume, not only the first.
        requestCheckIn();
        syncPendingPurchase();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under positionKey so onRestoreInstanceState can show the same tab after
        // recreation.
        outState.putInt(this.positionKey, this.selectedTab);
    }

    public void openStoreTab() {
        // Simulates a tap on the store menu item, so the navigation event and tab switch run
        // exactly as for a user tap.
        findViewById(R.id.menu_store).performClick();
    }

    /**
     * Shows the stored new-card count; 0 or less hides the badge and resets its text to "0".
     */
    public void updateCardBadge() {
        if (this.cardNewCountView != null) {
            if (AppPreferences.getCardNewCount() > 0) {
                this.cardNewCountView.setText(String.valueOf(AppPreferences.getCardNewCount()));
                this.cardNewCountView.setVisibility(View.VISIBLE);
                return;
            }
            this.cardNewCountView.setText("0");
            this.cardNewCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as the card badge, using the stored new-chat count.
     */
    public void updateChatBadge() {
        if (this.chatNewCountView != null) {
            if (AppPreferences.getChatNewCount() > 0) {
                this.chatNewCountView.setText(String.valueOf(AppPreferences.getChatNewCount()));
                this.chatNewCountView.setVisibility(View.VISIBLE);
                return;
            }
            this.chatNewCountView.setText("0");
            this.chatNewCountView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadContent() {
        if (this.searchFragment == null) {
            this.searchFragment = SearchFragment.newInstance();
        }
        if (this.cardFragment == null) {
            this.cardFragment = MatchCardTabFragment.newInstance();
        }
        if (this.chatFragment == null) {
            this.chatFragment = ChatFragment.newInstance();
        }
        if (this.storeFragment == null) {
            this.storeFragment = StoreFragment.newInstance();
        }
        if (this.settingsFragment == null) {
            this.settingsFragment = ProfileFragment.newInstance();
        }
        initViews();
    }
}
