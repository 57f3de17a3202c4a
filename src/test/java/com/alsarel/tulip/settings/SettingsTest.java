/*
 * Drives the settings tab's password, blocked-number and notice screens under Robolectric against
 * the StandIn server, which is started once and shared by all tests. Each test logs in its own
 * member with a distinct phone number, so data in the shared store never mixes. Screens get the
 * server's answers asynchronously, so each step that depends on one polls with StandIn.waitFor
 * until the expected text, toast or dialog appears.
 */
package com.alsarel.tulip.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.Activity.ChangePasswordActivity;
import com.alsarel.tulip.Activity.NoticeActivity;
import com.alsarel.tulip.Activity.NoticeDetailActivity;
import com.alsarel.tulip.Activity.PhoneBlockActivity;
import com.alsarel.tulip.Type.TulipErrorResponse;
import com.alsarel.tulip.Type.TulipUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.Store;

/** The settings tab's screens: password, blocked numbers, notices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        // One server for the whole class; its store keeps every member the tests create, which is
        // why each test uses a different number.
        StandIn.start();
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        Store.User user = Members.logIn("01031000001");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Fills in the form only once the screen has hidden the email field; the test relies on
        // that state before typing.
        StandIn.waitFor(() -> activity.findViewById(R.id.email_input_layout).getVisibility() == View.INVISIBLE);

        ((EditText) activity.findViewById(R.id.password_input)).setText("abc");
        ((EditText) activity.findViewById(R.id.password_check_input)).setText("abc");
        activity.findViewById(R.id.change_password_button).performClick();
        // A three-letter password is refused with the weak_password toast; the wait polls the
        // latest toast because the refusal may arrive after the click returns.
        StandIn.waitFor(() -> activity.getString(R.string.weak_password).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.password_input)).setText("newpass99");
        ((EditText) activity.findViewById(R.id.password_check_input)).setText("newpass99");
        // tapForDialog remembers the dialog shown before the tap, so only a dialog raised by this
        // second tap is accepted.
        AlertDialog done = Members.tapForDialog(activity.findViewById(R.id.change_password_button));
        assertEquals(activity.getString(R.string.change_password_success_alert_text), Members.message(done));
        Members.ok(done);
        assertTrue(activity.isFinishing());

        // Logs in directly against the server: the new password reaches the same account, and the
        // old "secret12" from Members.logIn now gets an error with code 1, so the password was
        // replaced rather than added.
        assertEquals(user.id, ((TulipUser) StandIn.logIn("01031000001", "newpass99")).id);
        assertEquals(1, ((TulipErrorResponse) StandIn.logIn("01031000001", "secret12")).code);
    }

    @Test
    public void numbersPickedFromContactsAreBlockedAndReadBack() throws Exception {
        Members.logIn("01031000002");
        DeviceContacts.fill(new String[]{"Mina", "010-4444-1111"}, new String[]{"Joon", "010-4444-2222"},
                new String[]{"Sora", "010-4444-3333"});
        // The permission is granted before the screen starts, so the picker can read the three
        // contacts filled in above.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        PhoneBlockActivity activity = Robolectric.buildActivity(PhoneBlockActivity.class).setup().get();
        waitForSummary(activity, 0);
        ListAdapter picker = openPicker(activity);
        assertEquals(3, picker.getCount());
        picker.getView(0, null, null).performClick();
        picker.getView(2, null, null).performClick();
        // Rows 0 and 2 are checked, then OK on the picker saves them; the summary moving from 0 to
        // 2 shows the save went through.
        Members.ok((AlertDialog) ShadowDialog.getLatestDialog());
        waitForSummary(activity, 2);

        // A second screen starts without the first one's state, so its checkboxes can only come
        // from what the server stored: rows 0 and 2 checked, row 1 not.
        PhoneBlockActivity again = Robolectric.buildActivity(PhoneBlockActivity.class).setup().get();
        waitForSummary(again, 2);
        ListAdapter saved = openPicker(again);
        assertEquals(3, saved.getCount());
        assertTrue(((CheckBox) saved.getView(0, null, null).findViewById(R.id.contact_checkbox)).isChecked());
        assertFalse(((CheckBox) saved.getView(1, null, null).findViewById(R.id.contact_checkbox)).isChecked());
        assertTrue(((CheckBox) saved.getView(2, null, null).findViewById(R.id.contact_checkbox)).isChecked());
    }

    @Test
    public void noticeIsReadFromTheList() throws Exception {
        Members.logIn("01031000003");
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.notice_list);
        // Waits for at least two notices because the item at position 1 is read and tapped below.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        String title = Members.text(list.getAdapter().getView(1, null, list), R.id.notice_title);
        assertEquals("Service check on Sunday night", title);

        // Robolectric only records the started intent, so the detail screen is built from it by
        // hand to check that the tapped notice reaches it.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, next).setup().get();
        assertEquals(title, Members.text(detail, R.id.notice_title));
        assertTrue(Members.text(detail, R.id.notice_content).startsWith("The service stops on Sunday from 2 to 4 a.m. for a server check.\nChats"));
    }

    private static void waitForSummary(PhoneBlockActivity activity, int count) throws Exception {
        // Builds the expected summary from phone_block_summary_format; for count 2 its placeholder
        // becomes 2, and the wait ends once the summary view shows exactly that text.
        String summary = String.format(activity.getString(R.string.phone_block_summary_format), count);
        StandIn.waitFor(() -> summary.equals(Members.text(activity, R.id.phone_block_summary)));
    }

    /** Taps "register from contacts" and returns the picker dialog's list. */
    private static ListAdapter openPicker(PhoneBlockActivity activity) throws Exception {
        // The picker is the dialog the register button raises; each row of its list holds a
        // contact_checkbox.
        return Members.tapForDialog(activity.findViewById(R.id.phone_block_register_button)).getListView().getAdapter();
    }
}
