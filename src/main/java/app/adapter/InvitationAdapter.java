/*
 * Lists invitations, showing the receiver's name and phone with either a send button or a sent
 * marker, chosen by is_sent. Tapping send turns on loading in the hosting TulipActivity and calls
 * the reporter's sendInvitation. The response status is then turned into a toast. Statuses 0 and 1
 * mark the invitation as sent, append its phone to the caller's sentPhones list and redraw, so the
 * row switches to the sent look. Loading is switched off on every success status and on failure.
 * The adapter's context must be a TulipActivity, because the click handler casts it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsarel.tulip.Activity.TulipActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Invitation;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class InvitationAdapter extends ArrayAdapter<Invitation> {
    /**
     * Owned by the caller; the adapter appends the phone number of each invitation the server
     * reports as sent or already sent.
     */
    ArrayList<String> sentPhones;

    public InvitationAdapter(Context context, ArrayList<Invitation> invitations, ArrayList<String> sentPhones) {
        // The resource id 0 is passed because getView always inflates its own layout.
        super(context, 0, invitations);
        this.sentPhones = sentPhones;
    }

    private static class InvitationViewHolder {
        TextView nameView;
        TextView phoneView;
        TextView sendButton;
        TextView sentButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Invitation invitation = getItem(position);
        InvitationViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new InvitationViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_send_invitation_item, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.invitation_receiver_name);
            viewHolder.phoneView = (TextView) convertView.findViewById(R.id.invitation_receiver_phone);
            viewHolder.sendButton = (TextView) convertView.findViewById(R.id.invitation_send_button);
            viewHolder.sentButton = (TextView) convertView.findViewById(R.id.invitation_sent_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (InvitationViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(invitation.receiver_name);
        viewHolder.phoneView.setText(invitation.receiver_phone);
        // The row position is stored on the button and read back on click to fetch the invitation
        // from the adapter.
        viewHolder.sendButton.setTag(Integer.valueOf(position));
        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                final Invitation target = getItem(position);
                // The cast needs the adapter's context to be a TulipActivity; any other context
                // makes the tap throw ClassCastException.
                final TulipActivity activity = (TulipActivity) getContext();
                activity.setLoading(true);
                TULIP.getReporter().sendInvitation(target.receiver_phone, target.receiver_name, new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType result) {
                        TulipResponse response = (TulipResponse) result;
                        int status = response.status;
                        // Status 0 is tracked, marks the invitation sent and records its phone
                        // before redrawing.
                        if (status == 0) {
                            TulipAmpli.track("settings: tulip gift sent");
                            target.is_sent = true;
                            sentPhones.add(target.receiver_phone);
                            TulipUtils.showToast(activity, activity.getString(R.string.send_invitation_success_message));
                            notifyDataSetChanged();
                        } else if (status == 1) {
                            target.is_sent = true;
                            sentPhones.add(target.receiver_phone);
                            TulipUtils.showToast(activity, activity.getString(R.string.send_invitation_already_message));
                            notifyDataSetChanged();
                        } else if (status == 2) {
                            TulipUtils.showToast(activity, activity.getString(R.string.send_invitation_self_message));
                        } else if (status == 3) {
                            // Integer division: a limit of 72 gives 3 and a limit of 30 gives 1.
                            String message = String.format(activity.getString(R.string.send_invitation_limit_message_format),
                                    AppPreferences.getInvitationCreateLimit() / 24);
                            TulipUtils.showToast(activity, message);
                        } else if (status == 4 || status == 5 || status == 6) {
                            TulipUtils.showToast(activity, response.detail);
                        } else {
                            TulipUtils.showToast(activity, activity.getString(R.string.send_invitation_fail_message));
                        }
                        // Runs after every status branch, including the unknown-status fallback.
                        activity.setLoading(false);
                    }

                    @Override
                    public void onFail(TulipType error) {
                        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                        // On failure no invitation state changes; only the toast and the loading
                        // reset happen.
                        activity.setLoading(false);
                    }
                });
            }
        });
        // Both branches set colors and visibility, because a recycled row may still carry the
        // other state.
        if (invitation.is_sent) {
            viewHolder.nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.tulip_unselected_text));
            viewHolder.phoneView.setTextColor(ContextCompat.getColor(getContext(), R.color.tulip_unselected_text));
            viewHolder.sentButton.setVisibility(View.VISIBLE);
            viewHolder.sendButton.setVisibility(View.GONE);
        } else {
            viewHolder.nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.tulip_text));
            viewHolder.phoneView.setTextColor(ContextCompat.getColor(getContext(), R.color.tulip_text));
            viewHolder.sentButton.setVisibility(View.GONE);
            viewHolder.sendButton.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
