/*
 * Fetches the invite list through the reporter, then reads the phone's contacts and shows them in
 * a list, marking each contact whose number was already invited. Matching works on numbers that
 * have passed through normalizePhone, so a server number and a contact number are equal strings
 * when their digits and plus signs agree. readContacts reads sentPhones, so the invite list must
 * arrive first. The success callback keeps that order. If the request fails, the screen shows a
 * toast and closes.
 */
package com.alsarel.tulip.Activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Invitation;
import com.alsarel.tulip.Type.InviteList;
import com.alsarel.tulip.Type.InviteListItem;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.adapter.InvitationAdapter;
import app.util.ResultCallback;
import app.util.TulipUtils;

/**
 * Lists the phone's contacts, each with a button to invite it; contacts already invited (the
 * server's invite list) are shown as sent. FriendsInvitationActivity opens it once READ_CONTACTS
 * has been granted.
 */
public class InvitationListActivity extends TulipActivity {
    /**
     * Phone numbers already invited; the adapter appends the ones invited on this screen.
     */
    ArrayList<String> sentPhones;
    /**
     * Rows built by readContacts. This stays null until the invite list has arrived, so initViews
     * must not run before then.
     */
    ArrayList<Invitation> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_list);
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getInviteList(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // Built even when the result is not an InviteList. In that case every contact is
                // still shown, with none marked sent.
                sentPhones = new ArrayList<>();
                if (result instanceof InviteList && ((InviteList) result).inviteList != null) {
                    for (InviteListItem item : ((InviteList) result).inviteList) {
                        sentPhones.add(normalizePhone(item.phone));
                    }
                }
                // Must come after the loop above, because readContacts checks each number against
                // sentPhones.
                contacts = readContacts();
                initViews();
            }

            @Override
            public void onFail(TulipType result) {
                setLoading(false);
                TulipUtils.showToast(InvitationListActivity.this, getString(R.string.network_error_retry));
                // The screen closes because it cannot tell which contacts were already invited.
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar(getString(R.string.invitation_list_title), true);

        ListView listView = (ListView) findViewById(R.id.invitation_list);
        TextView emptyText = (TextView) findViewById(R.id.invitation_list_empty_text);

        InvitationAdapter adapter = new InvitationAdapter(this, contacts, sentPhones);
        listView.setAdapter(adapter);

        // The empty text also shows when contacts exist but none has a number left after
        // normalizing.
        if (contacts.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        setLoading(false);
    }

    /**
     * One row per phone number, in name order; a number already invited is marked sent.
     */
    private ArrayList<Invitation> readContacts() {
        // Keyed by normalized number, so the first cursor row for a number wins while name order
        // is kept. For example, "A" with "010 1234" followed by "B" with "0101234" gives a single
        // row named A.
        LinkedHashMap<String, Invitation> byPhone = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                },
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // The query can return null, which leaves the list empty.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String phone = normalizePhone(cursor.getString(1));
                    // Skips numbers that normalize to nothing, such as a null or letters-only
                    // value, and repeats of a number already kept.
                    if (TextUtils.isEmpty(phone) || byPhone.containsKey(phone)) {
                        continue;
                    }
                    Invitation invitation = new Invitation();
                    // A contact without a name is shown by its number.
                    invitation.receiver_name = TextUtils.isEmpty(name) ? phone : name;
                    invitation.receiver_phone = phone;
                    invitation.is_sent = sentPhones.contains(phone);
                    byPhone.put(phone, invitation);
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }
        return new ArrayList<>(byPhone.values());
    }

    /**
     * Keeps digits and a leading plus only, so "010-1234-5678" and "01012345678" are one number.
     */
    private static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Every plus sign is kept, wherever it appears. For example, "(010) 1234-5678" becomes
        // "01012345678" and "+82 10-1234" becomes "+82101234".
        return phone.replaceAll("[^0-9+]", "");
    }
}
