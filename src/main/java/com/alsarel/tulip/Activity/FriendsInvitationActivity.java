/*
 * Runs the friend-invitation screen. It has a send button that opens the contact-based invitation
 * list once READ_CONTACTS is granted, a notice of the time left before the next invitation, and a
 * list of invitations received that can be redeemed. onCreate wires the send button and then calls
 * loadContent. loadContent fetches the invitations, splits them into sent (type 0) and received
 * (types 1 and 2) lists held in fields, and calls initViews to render them. Redeeming a received
 * invitation calls the server, then changes that invitation's type in place or drops it, and
 * rebuilds the received list from the same field. Request code 8000 links the permission request
 * made in the dialog to onRequestPermissionsResult.
 */
package com.alsarel.tulip.Activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Invitation;
import com.alsarel.tulip.Type.InvitationList;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class FriendsInvitationActivity extends TulipActivity {
    /**
     * Set by loadContent from the server response, or to an empty string when the load fails or
     * returns another type; updateRemainTime formats it.
     */
    String lastInvitedTime;
    List<Invitation> sentInvitations;
    /**
     * Null until the loadContent callback assigns it, so refreshReceivedList must not run before
     * then; redeem callbacks later change its elements' type or remove them.
     */
    List<Invitation> receivedInvitations;

    /**
     * Only preference values feed these texts, so they can be set before the server data arrives.
     * The create limit is divided with integer division, so a limit of 50 is shown as 2.
     */
    private void setupInviteButtons() {
        setToolbar("", true);

        ((TextView) findViewById(R.id.invitation_detail_2)).setText(String.format(getString(R.string.invitation_detail_2_format), AppPreferences.getInvitationPrice()));
        ((TextView) findViewById(R.id.invitation_detail_4)).setText(String.format(getString(R.string.invitation_detail_4_format), AppPreferences.getInvitationCreateLimit() / 24));
        Button button = (Button) findViewById(R.id.send_invitation_button);
        button.setText(String.format(getString(R.string.invitation_button_format), AppPreferences.getInvitationPrice()));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Permission is checked on every click, so a grant or revoke made since the last
                // click takes effect.
                if (ContextCompat.checkSelfPermission(FriendsInvitationActivity.this,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    openInvitationList();
                } else {
                    // Without the permission, the rationale dialog comes first, and only
                    // confirming it raises the system request; the answer arrives in
                    // onRequestPermissionsResult under code 8000.
                    TulipUtils.showConfirmDialog(FriendsInvitationActivity.this, getString(R.string.contacts_permission_rationale_for_invitation), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(FriendsInvitationActivity.this,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    8000);
                        }
                    });
                }
            }
        });
    }

    /**
     * The formatter signals "nothing to show" with an empty string, which hides the line instead
     * of showing an empty template.
     */
    private void updateRemainTime() {
        String remainTimeText = TulipUtils.formatInvitationRemainTime(this, lastInvitedTime, AppPreferences.getInvitationCreateLimit());
        TextView remainTimeTextView = (TextView) findViewById(R.id.invitation_remain_time_text);
        if (!remainTimeText.equals("")) {
            remainTimeTextView.setText(String.format(getString(R.string.invitation_remain_time_format), remainTimeText));
            remainTimeTextView.setVisibility(View.VISIBLE);
        } else {
            remainTimeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds every row from scratch on each call, so it can be re-run after a redeem without
     * duplicating rows. It sorts receivedInvitations in place with Constants.invitationsByIdDesc
     * before inflating.
     */
    private void refreshReceivedList() {
        LinearLayout receivedListWrapper = (LinearLayout) findViewById(R.id.received_list_wrapper);
        TextView noReceivedText = (TextView) findViewById(R.id.no_received_text);

        // Clearing first is what keeps repeated calls from appending a second copy of the rows.
        receivedListWrapper.removeAllViews();

        if (receivedInvitations.size() > 0) {
            Collections.sort(receivedInvitations, Constants.invitationsByIdDesc);

            for (final Invitation invitation : receivedInvitations) {
                View view = getLayoutInflater().inflate(R.layout.layout_invitation_row, null);
                TextView senderView = (TextView) view.findViewById(R.id.invitation_sender_name);
                senderView.setText(invitation.sender_name);
                TextView doneButton = (TextView) view.findViewById(R.id.invitation_received_button);
                TextView getButton = (TextView) view.findViewById(R.id.invitation_get_button);

                getButton.setText(String.format(getString(R.string.get_invitation_button_format), AppPreferences.getInvitationPrice()));
                // The invitation is stored on the button so the click handler reads back the exact
                // object held in receivedInvitations and can change or remove it.
                getButton.setTag(invitation);

                // type 1: already received, type 2: can still be received
                if (invitation.type == 1) {
                    doneButton.setVisibility(View.VISIBLE);
                    getButton.setVisibility(View.GONE);
                    senderView.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
                } else if (invitation.type == 2) {
                    doneButton.setVisibility(View.GONE);
                    getButton.setVisibility(View.VISIBLE);
                    senderView.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
                    // Only type 2 rows get a click handler, so a done row cannot start a second
                    // redeem.
                    getButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Invitation invitation = (Invitation) v.getTag();
                            // The loading state stays on until one of the two callbacks below
                            // clears it.
                            setLoading(true);
                            TULIP.getInstance().receiveInvitation(invitation.id, new ResultCallback() {
                                @Override
                                public void onFail(TulipType result) {
                                    TulipUtils.showToast(FriendsInvitationActivity.this, getString(R.string.network_error_retry));
                                    setLoading(false);
                                }

                                @Override
                                public void onSuccess(TulipType result) {
                                    // Status 0 means redeemed now and status 1 means already
                                    // redeemed; both flip the invitation to type 1, so its row is
                                    // redrawn as done. Any other status, for example 3, removes
                                    // the invitation, so its row disappears on the redraw.
                                    int status = ((TulipResponse) result).status;
                                    if (status == 0) {
                                        TulipAmpli.track("settings: tulip gift received");
                                        invitation.type = 1;
                                        TulipUtils.showToast(FriendsInvitationActivity.this, String.format(getString(R.string.received_success_message_format), AppPreferences.getInvitationPrice()));
                                    } else if (status == 1){
                                        invitation.type = 1;
                                        TulipUtils.showToast(FriendsInvitationActivity.this, getString(R.string.received_already_message));
                                    } else {
                                        receivedInvitations.remove(invitation);
                                        TulipUtils.showToast(FriendsInvitationActivity.this, getString(R.string.received_fail_message));
                                    }
                                    // Redraws from the changed list; the row that was clicked is
                                    // no longer valid after this.
                                    refreshReceivedList();
                                    setLoading(false);
                                }
                            });
                        }
                    });
                }

                receivedListWrapper.addView(view);
            }
            receivedListWrapper.setVisibility(View.VISIBLE);
            noReceivedText.setVisibility(View.GONE);
        } else {
            receivedListWrapper.setVisibility(View.GONE);
            noReceivedText.setVisibility(View.VISIBLE);
        }
    }

    private void openInvitationList() {
        Intent i = new Intent(this, InvitationListActivity.class);
        startActivity(i);
    }

    /**
     * Runs only from the loadContent callbacks, after all three fields have been assigned, so the
     * render never sees a null list.
     */
    @Override
    protected void initViews() {
        super.initViews();

        updateRemainTime();
        refreshReceivedList();
        setLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_invitation);
        setupInviteButtons();
        // Asynchronous; the screen keeps its layout until the callback calls initViews.
        loadContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 8000: {
                // An empty grantResults, which happens when the request is interrupted, is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openInvitationList();
                } else {
                    TulipUtils.showShortToast(FriendsInvitationActivity.this, getString(R.string.contacts_permission_denied));
                }
                return;
            }
        }
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getInstance().inviteFriends(new ResultCallback() {
            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(FriendsInvitationActivity.this, getString(R.string.network_error_retry));
                // On failure the fields are reset to empty values, so initViews shows the "no
                // invitations" state instead of failing on null lists.
                FriendsInvitationActivity.this.lastInvitedTime = "";
                FriendsInvitationActivity.this.receivedInvitations = new ArrayList<>();
                FriendsInvitationActivity.this.sentInvitations = new ArrayList<>();
                initViews();
            }

            @Override
            public void onSuccess(TulipType result) {
                // An exact class comparison; any other result type, subclasses included, takes the
                // empty branch below.
                if (result.getClass() == InvitationList.class) {
                    InvitationList response = (InvitationList) result;
                    FriendsInvitationActivity.this.lastInvitedTime = response.last_invited_time;
                    List<Invitation> invitationList = response.invitationList;
                    FriendsInvitationActivity.this.receivedInvitations = new ArrayList<>();
                    FriendsInvitationActivity.this.sentInvitations = new ArrayList<>();
                    // Routes by type: 0 goes to sent, 1 or 2 goes to received, and any other value
                    // is dropped. For example, types [0, 2, 5] give one sent invitation and one
                    // received.
                    for (Invitation invitation: invitationList) {
                        if (invitation.type == 0) {
                            sentInvitations.add(invitation);
                        } else if (invitation.type == 1 || invitation.type == 2) {
                            receivedInvitations.add(invitation);
                        }
                    }
                } else {
                    FriendsInvitationActivity.this.lastInvitedTime = "";
                    FriendsInvitationActivity.this.receivedInvitations = new ArrayList<>();
                    FriendsInvitationActivity.this.sentInvitations = new ArrayList<>();
                }
                initViews();
            }
        });
    }
}
