/*
 * Robolectric tests that drive MainActivity against the server StandIn.start brings up, and check
 * what it shows and stores. Each test seeds a Store.User with its own phone number through logIn,
 * changes server-side fields under the store's lock, then builds the activity and waits for
 * check-in to land before asserting on views, AppPreferences and the store. The helpers read the
 * activity's state: shown gives the fragment in the container, text gives a TextView's string,
 * popup gives the event view, and started drains the intents the activity fired. AppPreferences
 * and the store are shared across tests, so any release fields a test changes are put back in a
 * finally block.
 */
package com.alsarel.tulip.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.alsarel.tulip.Activity.InitialActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.SuspendActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.ChatFragment;
import app.chat.MatchCardTabFragment;
import app.chat.ProfileFragment;
import app.chat.SearchFragment;
import app.chat.StoreFragment;
import app.util.AppPreferences;
import app.util.ResultCallback;
import standin.server.CardRoutes;
import standin.server.Store;

/** The main screen: its five tabs, the badges and values check-in brings, the gates on resume. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs once before every test in the class, because logIn and each activity's check-in go
     * through the server.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void memberSeesTheTabsAndTheBadgesFromCheckIn() throws Exception {
        Store.User user = logIn("01030000001", 0);
        // The store is changed only while holding its monitor, the same lock logIn takes, so these
        // counts are in place before the activity asks for them.
        synchronized (StandIn.server.store) {
            user.tulipAmount = 25;
            user.counts.put("newChatCount", 3);
            user.counts.put("newCommentCount", 1);
        }

        // setup() takes the activity through create, start and resume, but check-in answers later,
        // so the wait needs both a search price above zero and the card badge before the asserts
        // can run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> AppPreferences.getSearchPrice() > 0 && "2".equals(text(activity, R.id.card_new_count)));

        // two cards drawn today, the chat and settings counters, the prices of the seed check-in
        assertEquals("2", text(activity, R.id.card_new_count));
        assertEquals("3", text(activity, R.id.chat_new_count));
        assertEquals("4", text(activity, R.id.settings_new_count)); // 1 comment + 3 notification slots
        assertEquals(View.GONE, activity.findViewById(R.id.store_new_count).getVisibility());
        assertEquals(10, AppPreferences.getRequestPrice());
        assertEquals(AppPreferences.getGcmRegistrationToken(), user.fcmToken); // the messaging token went along
        // Before any tab is clicked, the container holds a SearchFragment.
        assertTrue(shown(activity) instanceof SearchFragment);

        // tabs and fragments are parallel arrays: clicking tabs[i] must put a fragments[i]
        // instance in the container, so adding a tab means adding its fragment at the same index.
        int[] tabs = {R.id.menu_card, R.id.menu_chat, R.id.menu_store, R.id.menu_settings};
        Class<?>[] fragments = {MatchCardTabFragment.class, ChatFragment.class, StoreFragment.class, ProfileFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // The loop index changes on each pass, so the expected class is copied into a local
            // the lambda can capture.
            Class<?> expected = fragments[i];
            // A fragment transaction lands after the click, so the wait also needs the new
            // fragment to be resumed, not just present.
            StandIn.waitFor(() -> expected.isInstance(shown(activity)) && shown(activity).isResumed());
        }
        // The loop ends on the settings tab, so clicking store again gives the store a fresh
        // start, and its amount must read the 25 set on the user above.
        activity.findViewById(R.id.menu_store).performClick();
        StandIn.waitFor(() -> "25".equals(text(activity, R.id.tulip_amount_text)));
    }

    @Test
    public void loggingOutFromTheSettingsTabEndsTheSession() throws Exception {
        Store.User user = logIn("01030000006", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_settings).performClick();
        StandIn.waitFor(() -> activity.findViewById(R.id.profile_logout_menu) != null);

        activity.findViewById(R.id.profile_logout_menu).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> activity.isFinishing());

        // The server no longer holds any session for this user, and the app's stored user id is
        // back to zero.
        assertFalse(StandIn.server.store.sessions.containsValue(user.id));
        assertEquals(0, AppPreferences.getUserMe());
        // started drains the intents the activity fired, so its list holds every screen opened
        // since setup.
        assertTrue(started(activity).contains(InitialActivity.class.getName()));
    }

    @Test
    public void theEventPopupCanBeTurnedOffForGood() throws Exception {
        logIn("01030000002", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> popup(activity) != null);

        // Tapping the wrapper ticks the "never again" box, and tapping close takes the popup out
        // of the view tree.
        popup(activity).findViewById(R.id.event_never_wrapper).performClick();
        assertTrue(((CheckBox) popup(activity).findViewById(R.id.event_never_check)).isChecked());
        popup(activity).findViewById(R.id.event_close_wrapper).performClick();
        assertNull(popup(activity));

        AppPreferences.setSearchPrice(0); // set again only by the new screen's check-in, which decides the popup
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> AppPreferences.getSearchPrice() > 0);
        // The second screen's check-in has landed, yet no popup appears, because the "never"
        // choice from the first screen was kept.
        assertNull(popup(again));
    }

    @Test
    public void aNewerVersionIsAnnouncedAndOneBelowTheMinimumMustUpdate() throws Exception {
        logIn("01030000003", 0);
        // The release fields belong to the shared store, so their values are saved here and
        // restored in the finally block for the other tests.
        CardRoutes.State release = CardRoutes.state(StandIn.server.store);
        String latest = release.latestVersionAndroid;
        String minimum = release.minVersionAndroid;
        try {
            release.latestVersionAndroid = "1.0.112"; // the app is 1.0.111
            Robolectric.buildActivity(MainActivity.class).setup();
            // A latest version above the app's own but a minimum it still meets gives only a toast
            // and no dialog.
            StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(context().getString(R.string.not_latest_version), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());

            // A minimum above the app's version turns the notice into the must-update gate.
            release.minVersionAndroid = "1.1.0";
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(context().getString(R.string.older_than_minimum),
                    ((TextView) gate.findViewById(android.R.id.message)).getText().toString());
            // The gate can't be cancelled, so its positive button is the only way out: it finishes
            // the activity and opens the store's page for the app.
            assertFalse(shadowOf(gate).isCancelable());
            gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandIn.waitFor(() -> activity.isFinishing());
            assertTrue(started(activity).contains("market://details?id=com.alsarel.tulip"));
        } finally {
            release.latestVersionAndroid = latest;
            release.minVersionAndroid = minimum;
        }
    }

    @Test
    public void aStateOutsideTheMainListsRoutesAway() throws Exception {
        Store.User user = logIn("01030000004", 0);
        synchronized (StandIn.server.store) {
            // logIn sets verified to 1; changing it before the activity is built means check-in
            // sees 17 and routes to SuspendActivity.
            user.verified = 17; // asked to end the pause
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> activity.isFinishing());
        assertTrue(started(activity).contains(SuspendActivity.class.getName()));
    }

    @Test
    public void aReceiptTheServerNeverConfirmedIsSentAgainOnResume() throws Exception {
        Store.User user = logIn("01030000005", 0);
        // The purchase is made and consumed before MainActivity exists, so only the receipt and
        // signature saved below can tell the app about it.
        Purchase purchase = buyAndConsume("ten_tulips");
        // what handlePurchase keeps until the server confirms the purchase
        AppPreferences.setPurchaseJsonReceipt(purchase.getOriginalJson());
        AppPreferences.setPurchaseSignature(purchase.getSignature());

        Robolectric.buildActivity(MainActivity.class).setup();
        // The app resends the saved receipt on resume and clears it once the server confirms it,
        // so an empty receipt marks the end of the round trip.
        StandIn.waitFor(() -> AppPreferences.getPurchaseJsonReceipt().isEmpty());

        assertEquals("", AppPreferences.getPurchaseSignature());
        // The server credited the ten_tulips product, so the user's amount reads 10.
        assertEquals(10, user.tulipAmount);
    }

    /** A purchase a test allowed, bought and consumed in the billing stand-in (the app died then). */
    private static Purchase buyAndConsume(String product) throws Exception {
        // Only a product recorded here can be bought, and the listener below collects each
        // purchase that results.
        BillingClient.recordTestPurchase(product);
        List<Purchase> bought = new ArrayList<>();
        BillingClient client = BillingClient.newBuilder(context()).setListener((result, purchases) -> bought.addAll(purchases)).build();
        // The connection callbacks do nothing; the details query below is what the test waits on.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        List<ProductDetails> details = new ArrayList<>();
        // Asks for the one in-app product; the callback fills details, and the flow can't start
        // until it is filled.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType("inapp").build())).build(),
                (result, list) -> details.addAll(list));
        StandIn.waitFor(() -> !details.isEmpty());
        // launchBillingFlow needs an activity, so a bare Activity is built for it.
        client.launchBillingFlow(Robolectric.buildActivity(Activity.class).get(), BillingFlowParams.newBuilder().setProductDetailsParamsList(
                Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build());
        StandIn.waitFor(() -> !bought.isEmpty());
        // The consume callback is empty and is not waited on; the purchase object stays usable for
        // its receipt and signature either way.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(bought.get(0).getPurchaseToken()).build(), (result, token) -> { });
        client.endConnection();
        return bought.get(0);
    }

    /** What the activity started: the screens' class names, or the pages' data. */
    private static List<String> started(MainActivity activity) {
        List<String> screens = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue,
        // and a second call returns an empty list.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Explicit intents are listed by class name; intents without a component, such as the
            // store page, are listed by their data string.
            screens.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString());
        }
        return screens;
    }

    private static View popup(MainActivity activity) {
        // Searches from the window's root view, so the popup is found wherever it sits in the
        // window's view tree; null means it is gone.
        return activity.getWindow().getDecorView().getRootView().findViewById(R.id.event_view_wrapper);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment the bottom tabs put in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null when the view is absent, so a wait on it can keep polling instead of
        // throwing.
        return view == null ? null : view.getText().toString();
    }

    /** A member the server holds (of the given gender), logged in through the app's log-in. */
    public static Store.User logIn(String phone, int gender) throws Exception {
        Store.User user;
        // Each field is set under the store's lock; verified is 1 so check-in treats the member as
        // regular unless a test changes it.
        synchronized (StandIn.server.store) {
            user = StandIn.server.store.newUser();
            user.phoneNumber = phone;
            user.password = "secret12";
            user.name = "member" + user.id;
            user.genderInteger = gender;
            user.birthDay = "1994-01-01";
            user.verified = 1;
        }
        // StandIn.logIn signs the user in, and the Store.User is returned so a test can change it
        // or check it afterwards.
        StandIn.logIn(user);
        return user;
    }
}
