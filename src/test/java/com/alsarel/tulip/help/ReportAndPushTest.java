/*
 * Covers a report about a member's profile, including the refusal of a second report against the
 * same member, and pushes handled by TulipMessagingService. Each push is built as a RECEIVE intent
 * and given to the service, after which the test follows the started activities by hand: the
 * popup, then, through tapNotification, the notification's PendingIntent to PushClickActivity and
 * on to MainActivity. The chat push test also checks that MainActivity opens the room over the
 * chat tab and that the room shows the message sent before the push.
 */
package com.alsarel.tulip.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.Activity.ChatRoomActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.ProfileReportActivity;
import com.alsarel.tulip.Activity.PushClickActivity;
import com.alsarel.tulip.Activity.PushPopupActivity;
import com.alsarel.tulip.Activity.TulipMessagingService;
import com.alsarel.tulip.chat.Chatters;
import com.alsarel.tulip.settings.Members;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.chat.ChatFragment;
import app.chat.ProfileFragment;
import standin.server.ChatRoutes;
import standin.server.HelpRoutes;
import standin.server.Store;

/** A report about a member's profile, and pushes: a popup, and a tap on one routing on. */
@RunWith(RobolectricTestRunner.class)
public class ReportAndPushTest {

    /**
     * Runs once per class, before its tests; all of them use one store.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void profileReportIsStoredOnce() throws Exception {
        Store.User target = Members.logIn("01034000001");
        // The second logIn leaves the reporter signed in for the report screens.
        Store.User reporter = Members.logIn("01034000002");
        Intent intent = new Intent().putExtra("target_id", target.id).putExtra("report_category", 0);

        ProfileReportActivity activity = report(intent);
        // The toolbar button brings up a confirm alert; its OK sends the report and finishes the
        // screen.
        Members.ok(Members.tapForDialog(activity.findViewById(R.id.toolbar_menu_button)));
        assertTrue(activity.isFinishing());
        HelpRoutes.Report stored = HelpRoutes.of(StandIn.server.store).reports.get(HelpRoutes.of(StandIn.server.store).reports.size() - 1);
        assertEquals(reporter.id, stored.reporter);
        assertEquals(target.id, stored.target);
        assertEquals(2, stored.type);

        // The same reporter and target a second time get the duplicate alert instead of a sent
        // report.
        ProfileReportActivity again = report(intent);
        assertEquals(again.getString(R.string.profile_report_duplicate_alert),
                Members.message(Members.tapForDialog(again.findViewById(R.id.toolbar_menu_button))));
    }

    /** The report screen with its reasons loaded and the second one ticked. */
    private static ProfileReportActivity report(Intent intent) throws Exception {
        ProfileReportActivity activity = Robolectric.buildActivity(ProfileReportActivity.class, intent).setup().get();
        LinearLayout reasons = activity.findViewById(R.id.profile_report_list_wrapper);
        // The four reasons are loaded asynchronously into the wrapper.
        StandIn.waitFor(() -> reasons.getChildCount() == 4);
        // Each reason row's tick button has the id university_select_button; child 1 is the second
        // reason.
        reasons.getChildAt(1).findViewById(R.id.university_select_button).performClick();
        return activity;
    }

    @Test
    public void pushShowsItsPopupAndItsTapOpensTheScreenItsTypeNames() throws Exception {
        Members.logIn("01034000003");
        // Uses the action of an incoming message intent, with the push's fields as string extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "17").putExtra("title", "새 공지").putExtra("message", "공지사항을 확인해 주세요.");
        // startCommand hands the intent to the service, which starts the popup.
        Robolectric.buildService(TulipMessagingService.class, push).create().startCommand(0, 1);

        // The service starts the popup from the application context, so it is read from the
        // application's shadow.
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushPopupActivity.class.getName(), popup.getComponent().getClassName());
        PushPopupActivity shown = Robolectric.buildActivity(PushPopupActivity.class, popup).setup().get();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.popup_toast).getVisibility());
        assertEquals("새 공지", Members.text(shown, R.id.popup_toast_title));
        assertEquals("공지사항을 확인해 주세요.", Members.text(shown, R.id.popup_toast_message));

        MainActivity main = tapNotification();
        // The push type travels through the tap to MainActivity's intent.
        assertEquals("17", main.getIntent().getStringExtra("type"));
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // A push of type 17 lands on the ProfileFragment tab.
        assertTrue(tab instanceof ProfileFragment);
    }

    @Test
    public void chatPushOpensItsRoomOverTheChatTab() throws Exception {
        Store.User partner = Members.logIn("01034000004");
        ChatRoutes.Room room = ChatRoutes.of(StandIn.server.store).room(partner, Members.logIn("01034000005"));
        // The room is accepted on both sides so it opens with messages.
        room.requestStatus = 1;
        room.responseStatus = 1;
        // This message is sent before the push, so the room must show it once opened.
        ChatRoutes.of(StandIn.server.store).send(room, partner, "반가워요");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "9")
                .putExtra("id", String.valueOf(room.id)).putExtra("target_id", String.valueOf(partner.id))
                .putExtra("target_name", partner.name).putExtra("title", "대화방이 열렸어요").putExtra("request_close", "true");
        Robolectric.buildService(TulipMessagingService.class, push).create().startCommand(0, 1);
        // Clears the popup the service started, so tapNotification's getNextStartedActivity finds
        // the click screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        MainActivity main = tapNotification();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), opened.getComponent().getClassName());
        // The push's request_close string "true" arrives on the room's intent as boolean true.
        assertTrue(opened.getBooleanExtra("request_close", false));
        ChatRoomActivity screen = Robolectric.buildActivity(ChatRoomActivity.class, opened).setup().get();
        // The room shows exactly the one message sent before the push.
        StandIn.waitFor(() -> Chatters.shown(screen).equals(Collections.singletonList("반가워요")));
    }

    /** Taps the push's notification; its pass-through screen routes to the home screen, started. */
    private static MainActivity tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted by the service in this test.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Firing the PendingIntent records the started activity on the application.
        notification.contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushClickActivity.class.getName(), tapped.getComponent().getClassName());

        PushClickActivity click = Robolectric.buildActivity(PushClickActivity.class, tapped).setup().get();
        // The click screen passes on to MainActivity, which is built from that intent so the
        // push's extras reach it.
        Intent routed = shadowOf(click).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), routed.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, routed).setup().get();
    }
}
