/*
 * Robolectric tests that drive the store, coupon and invitation screens against the server started
 * by StandIn.start(), then check the server's own records. Each test logs in a new phone number
 * through member(), which also sets that user's balance, so tests do not share a balance. Server
 * data (user balances, the StoreRoutes coupon, credited and refused maps) is read or changed only
 * while holding StandIn.server.store's lock. Answers from the screens and the server arrive later,
 * so checks first wait through StandIn.waitFor.
 */
package com.alsarel.tulip.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.Activity.FriendsInvitationActivity;
import com.alsarel.tulip.Activity.InvitationListActivity;
import com.alsarel.tulip.Activity.StoreBuyActivity;
import com.alsarel.tulip.Activity.StoreCouponActivity;
import com.alsarel.tulip.InitialActivityTest;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.settings.DeviceContacts;
import com.android.billingclient.api.BillingClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import app.util.AppPreferences;
import app.util.ResultCallback;
import standin.server.Store;
import standin.server.StoreRoutes;

/** Buying tulips through Play Billing, the store coupon, tulip-gift invitations. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class, so every test talks to the same server and its leftover data;
        // distinct phone numbers keep the tests apart.
        StandIn.start();
    }

    @Test
    public void storeListsProductsAndAnUnpaidPurchaseGivesNoCredit() throws Exception {
        // Five tulips, so an unchanged balance after the canceled purchase can be told apart from
        // zero.
        Store.User user = member("01092000001", 5);

        ActivityController<StoreBuyActivity> controller = Robolectric.buildActivity(StoreBuyActivity.class);
        StoreBuyActivity store = controller.create().get();
        store.findViewById(R.id.purchase_button).performClick(); // before the product list has loaded
        controller.start().resume().visible();
        // The click made right after create, before the products loaded, must have opened no
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());
        TextView balance = store.findViewById(R.id.tulip_amount_text);
        StandIn.waitFor(() -> balance.getText().toString().equals("5"));

        RecyclerView items = store.findViewById(R.id.store_item_recycler);
        assertEquals(5, items.getAdapter().getItemCount());
        assertEquals("50", ((TextView) items.getChildAt(2).findViewById(R.id.quantity_text)).getText().toString());
        // BillingClient prices fifty_tulips from its id: "fifty" is the fifth tens word, so 50
        // tulips × 1100 won gives 55000, the value the screen saved under that id.
        assertEquals(50 * BillingClient.PRICE_PER_TULIP_WON, AppPreferences.getLongValue("fifty_tulips"));

        // No purchase was allowed with recordTestPurchase, so the flow ends with USER_CANCELED and
        // the app shows its canceled message.
        store.findViewById(R.id.purchase_button).performClick();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .contains(store.getString(R.string.tulip_purchase_canceled_content)));
        // The canceled flow credited nothing and left no receipt stored for resending.
        assertEquals(5, balance(user));
        assertEquals("", AppPreferences.getPurchaseJsonReceipt());
    }

    @Test
    public void recordedPurchaseIsVerifiedConsumedAndCreditedOnce() throws Exception {
        Store.User user = member("01092000002", 5);
        // Allows exactly one purchase of thirty_tulips.
        BillingClient.recordTestPurchase("thirty_tulips");

        StoreBuyActivity store = Robolectric.buildActivity(StoreBuyActivity.class).setup().get();
        ViewGroup items = store.findViewById(R.id.store_item_recycler);
        StandIn.waitFor(() -> items.getChildCount() > 1 && AppPreferences.getLongValue("thirty_tulips") > 0);
        // Row 1 is selected before pressing purchase, which makes thirty_tulips the product
        // bought, as the check for 30 in the dialog shows.
        items.getChildAt(1).performClick();
        store.findViewById(R.id.purchase_button).performClick();
        // the resumed screen's own balance check may show 35 before the purchase's answer does
        StandIn.waitFor(() -> text(store.findViewById(R.id.tulip_amount_text)).equals("35") && ShadowDialog.getLatestDialog() != null
                && text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).contains("30"));
        // 5 starting tulips plus 30 bought gives 35.
        assertEquals(35, balance(user));
        assertEquals("", AppPreferences.getPurchaseJsonReceipt());

        // The same receipt sent again, and one changed to a larger product, are refused.
        String[] receipt;
        // Takes the last value of StoreRoutes.credited under the store lock: element 0 is the
        // receipt JSON and element 1 its signature, as put back into the preferences below.
        synchronized (StandIn.server.store) {
            receipt = StoreRoutes.credited.values().toArray(new String[0][])[StoreRoutes.credited.size() - 1];
        }
        // The changed JSON keeps the signature made for the original text, so signature and text
        // no longer belong together.
        String bigger = receipt[0].replace("thirty_tulips", "150_tulips");
        for (String sent : new String[]{receipt[0], bigger}) {
            // The refused count is taken before each try, so the wait ends only once this try was
            // refused.
            int refused = refusedCount();
            AppPreferences.setPurchaseJsonReceipt(sent);
            AppPreferences.setPurchaseSignature(receipt[1]);
            // Setting up a fresh store screen is what sends the stored receipt and signature to
            // the server.
            Robolectric.buildActivity(StoreBuyActivity.class).setup();
            StandIn.waitFor(() -> refusedCount() > refused);
        }
        assertEquals(35, balance(user));
        // the purchase was consumed: it can't be bought again without a new recorded purchase
        store.findViewById(R.id.purchase_button).performClick();
        StandIn.waitFor(() -> text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .contains(store.getString(R.string.tulip_purchase_canceled_content)));
    }

    @Test
    public void usedOrMissingCouponIsNotOffered() throws Exception {
        // This user has no entry in StoreRoutes.coupons, so both coupons are hidden and the end
        // time reads as over.
        member("01092000003", 0);
        StoreCouponActivity none = couponScreen();
        assertEquals(View.GONE, none.findViewById(R.id.feeling_lucky_coupon).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.super_accept_coupon).getVisibility());
        assertEquals(none.getString(R.string.utils_time_over), text(none.findViewById(R.id.coupon_end_time_text)));

        Store.User user = member("01092000004", 0);
        StoreRoutes.Coupon coupon = new StoreRoutes.Coupon();
        coupon.endDate = Instant.now().plus(3, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        coupon.freeFeelingLucky = false; // used
        coupon.freeSuperAccept = true;
        synchronized (StandIn.server.store) {
            StoreRoutes.coupons.put(user.id, coupon);
        }
        StoreCouponActivity screen = couponScreen();
        assertEquals(View.GONE, screen.findViewById(R.id.feeling_lucky_coupon).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.super_accept_coupon).getVisibility());
        // Time passes between setting the end date and drawing the screen, so just under 72 hours
        // remain and the text starts with 2 days 23 hours.
        assertTrue(text(screen.findViewById(R.id.coupon_end_time_text)).startsWith("2일 23시간"));
    }

    @Test
    public void invitationSentByOneUserIsClaimableByTheOtherOnce() throws Exception {
        Store.User receiver = member("01092000005", 0);
        // Logged in last, so the sender is the app's current user when the invitation goes out.
        Store.User sender = member("01092000006", 0);
        // The contact's number has dashes; the row below must show it as 01092000005, the
        // receiver's phone.
        DeviceContacts.fill(new String[]{"Friend", "010-9200-0005"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        FriendsInvitationActivity invite = Robolectric.buildActivity(FriendsInvitationActivity.class).setup().get();
        invite.findViewById(R.id.send_invitation_button).performClick();
        InvitationListActivity contacts = Robolectric.buildActivity(InvitationListActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        ListView list = contacts.findViewById(R.id.invitation_list);
        StandIn.waitFor(() -> list.getAdapter() != null);
        // Builds row 0 straight from the adapter with a throwaway parent, instead of reading the
        // list's children.
        View row = list.getAdapter().getView(0, null, new FrameLayout(contacts));
        assertEquals("01092000005", text(row.findViewById(R.id.invitation_receiver_phone)));
        row.findViewById(R.id.invitation_send_button).performClick();
        StandIn.waitFor(() -> contacts.getString(R.string.send_invitation_success_message).equals(ShadowToast.getTextOfLatestToast()));

        // The receiver becomes the current user, so the received list is theirs.
        logInAgain(receiver);
        FriendsInvitationActivity received = Robolectric.buildActivity(FriendsInvitationActivity.class).setup().get();
        ViewGroup rows = received.findViewById(R.id.received_list_wrapper);
        StandIn.waitFor(() -> rows.getChildCount() == 1);
        assertEquals(sender.name, text(rows.getChildAt(0).findViewById(R.id.invitation_sender_name)));
        rows.getChildAt(0).findViewById(R.id.invitation_get_button).performClick();
        // Claiming raises the receiver from 0 to 10 tulips.
        StandIn.waitFor(() -> balance(receiver) == 10);

        // A fresh screen shows the same invitation as claimed: get button hidden, received mark
        // shown, balance still 10.
        FriendsInvitationActivity again = Robolectric.buildActivity(FriendsInvitationActivity.class).setup().get();
        ViewGroup claimed = again.findViewById(R.id.received_list_wrapper);
        StandIn.waitFor(() -> claimed.getChildCount() == 1);
        assertEquals(View.GONE, claimed.getChildAt(0).findViewById(R.id.invitation_get_button).getVisibility());
        assertEquals(View.VISIBLE, claimed.getChildAt(0).findViewById(R.id.invitation_received_button).getVisibility());
        assertEquals(10, balance(receiver));
    }

    /** A member with this many tulips, logged in through the app. */
    private static Store.User member(String phone, int tulips) throws Exception {
        // The balance is set after log-in, under the store lock, overriding whatever the log-in
        // left.
        Store.User user = InitialActivityTest.logIn(phone, 1);
        synchronized (StandIn.server.store) {
            user.tulipAmount = tulips;
        }
        return user;
    }

    private static void logInAgain(Store.User user) throws Exception {
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        boolean[] done = new boolean[1];
        TULIP.getInstance().login(user.phoneNumber, user.password, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                done[0] = true;
            }

            // A failed log-in leaves the flag false, so the wait never ends in success.
            @Override
            public void onFail(TulipType result) {
            }
        });
        // Also waits until the stored user id is this user's, so later screens act as them.
        StandIn.waitFor(() -> done[0] && AppPreferences.getUserMe() == user.id);
    }

    /** The coupon screen, after the balance (with the coupon) was fetched as the store tab does. */
    private static StoreCouponActivity couponScreen() throws Exception {
        boolean[] done = new boolean[1];
        // The coupon comes with the balance answer, so this request must finish before the coupon
        // screen is built.
        TULIP.getReporter().checkBalance(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                done[0] = true;
            }

            @Override
            public void onFail(TulipType result) {
            }
        });
        StandIn.waitFor(() -> done[0]);
        return Robolectric.buildActivity(StoreCouponActivity.class).setup().get();
    }

    private static int balance(Store.User user) {
        synchronized (StandIn.server.store) {
            return user.tulipAmount;
        }
    }

    private static int refusedCount() {
        synchronized (StandIn.server.store) {
            return StoreRoutes.refusedReceipts.size();
        }
    }

    /**
     * Casts without checking, so any view that is not a TextView throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
