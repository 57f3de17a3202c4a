/*
 * Shows chat rooms waiting for a decision as profile photos with a status ring, and opens
 * ChatDecisionActivity for a tapped room. Each room has a requester side and a responder side, and
 * the helper methods choose the current user's side by comparing request_user_id with
 * AppPreferences.getUserMe(). The tapped room's fields are copied into Intent extras, with
 * target_id set to the other participant's id.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.alsarel.tulip.Activity.ChatDecisionActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Room;
import com.alsarel.tulip.Type.TulipAmpli;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.AppPreferences;
import app.util.TulipUtils;

public class WaitingRoomAdapter extends RecyclerView.Adapter<WaitingRoomAdapter.RoomHolder> {

    Context context;
    ArrayList<Room> rooms;
    RequestManager glide;

    public WaitingRoomAdapter(Context c, ArrayList<Room> rooms) {
        this.context = c;
        this.rooms = rooms;
        // One Glide request manager tied to the adapter's context is reused for every photo load.
        this.glide = Glide.with(context);
    }

    private boolean isRequestUser(Room room) {
        return room.request_user_id == AppPreferences.getUserMe();
    }

    private boolean isStatusUnread(Room room) {
        // Only the last decimal digit of the status is checked: 21 % 10 is 1 and counts as unread,
        // while 20 % 10 is 0 and does not.
        if (isRequestUser(room)) return room.request_status % 10 == 1;
        else return room.response_status % 10 == 1;
    }

    private boolean isNewStatus(Room room) {
        if (isRequestUser(room)) return room.request_new;
        else return room.response_new;
    }

    @Override
    public void onBindViewHolder(RoomHolder holder, int position) {
        // For an empty list, or a position past the end, nothing is bound and the holder is left
        // as it is.
        if (rooms.size() == 0 || position >= rooms.size()) return;

        final Room room = rooms.get(position);

        // Both rings are hidden first, so a recycled holder does not keep another room's ring.
        holder.ringColorful.setVisibility(View.GONE);
        holder.ringGray.setVisibility(View.GONE);
        // A new room gets the colorful ring; otherwise a room whose status does not end in 1 gets
        // the gray ring, and one ending in 1 shows no ring.
        if (isNewStatus(room))
            holder.ringColorful.setVisibility(View.VISIBLE);
        else if (!isStatusUnread(room))
            holder.ringGray.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(room.target_photo)) {
            String url = room.target_photo;
            // In debug mode the stored photo value is passed through TulipUtils.resolveImageUrl
            // before it is loaded.
            if (TULIP.isDebugMode()) url = TulipUtils.resolveImageUrl(room.target_photo);

            Log.d("test.chatroom", String.format("room.target_photo url: %s", url));

            this.glide.load(url).centerCrop().into(holder.photo);
        }
        else {
            Log.d("test.chat", "room.target_photo is empty.");

            holder.photo.setImageResource(R.drawable.profile_question_mark);
            // With no photo, a question-mark image is shown over a background color that
            // TulipUtils picks from the target id.
            holder.photo.setBackgroundColor(TulipUtils.getPaletteColor(context, room.target_id));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event records which side the current user is on and whether the room was new
                // at the moment of the tap.
                TulipAmpli.track("chat: waiting profile viewed", new HashMap<String, Object>() {{
                    put("user type", isRequestUser(room) ? "request" : "response");
                    put("profile status", isNewStatus(room) ? "new" : "read");
                }});

                Intent intent = new Intent(context, ChatDecisionActivity.class);
                intent.putExtra("id", room.id);

                // The target is whichever participant is not the current user.
                if (AppPreferences.getUserMe() == room.request_user_id) {
                    intent.putExtra("target_id", room.response_user_id);
                } else {
                    intent.putExtra("target_id", room.request_user_id);
                }

                intent.putExtra("is_opened", room.is_opened);
                intent.putExtra("target_photo", room.target_photo);
                intent.putExtra("target_name", room.target_name);
                intent.putExtra("target_age", room.target_age);
                intent.putExtra("request_user_id", room.request_user_id);
                intent.putExtra("request_new", room.request_new);
                intent.putExtra("response_new", room.response_new);
                intent.putExtra("request_status", room.request_status);
                intent.putExtra("response_status", room.response_status);
                intent.putExtra("show_photo_auth", room.show_photo_auth);

                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public RoomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_waiting_room_list, parent, false);
        return new RoomHolder(v);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    public static class RoomHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        ImageView ringColorful;
        ImageView ringGray;

        public RoomHolder(View v) {
            super(v);

            photo = v.findViewById(R.id.target_photo);
            ringColorful = v.findViewById(R.id.target_photo_ring_colorful);
            ringGray = v.findViewById(R.id.target_photo_ring_gray);
        }
    }
}
