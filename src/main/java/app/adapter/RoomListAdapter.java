package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Room;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.TextSpanner;
import app.util.TulipUtils;

/**
 * Chat room rows with photo, profile summary, last message and badges; holders are reused through
 * the view tag.
 */
public class RoomListAdapter extends ArrayAdapter<Room> {

    Context context;

    public RoomListAdapter(Context ctx, ArrayList<Room> rooms) {
        super(ctx, R.layout.adapter_room_list, rooms);
        context = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Room item = getItem(position);

        RoomViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_room_list, parent, false);
            // Disabled so the row does not take clicks or press state itself.
            convertView.setEnabled(false);

            holder = new RoomViewHolder();
            holder.slot = (LinearLayout) convertView.findViewById(R.id.room_slot);
            holder.photo = (ImageView) convertView.findViewById(R.id.room_photo);
            holder.nickname = (TextView) convertView.findViewById(R.id.room_nickname);

            holder.extra = (TextView) convertView.findViewById(R.id.room_extra);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.room_last_message);
            holder.lastTime = (TextView) convertView.findViewById(R.id.room_last_time);
            holder.superBadge = (TextView) convertView.findViewById(R.id.super_badge);
            holder.newMessageBadge = (TextView) convertView.findViewById(R.id.message_new_badge);

            convertView.setTag(holder);
        } else {
            holder = (RoomViewHolder) convertView.getTag();
        }

        if (!TextUtils.isEmpty(item.target_photo)) {
            holder.photo.setBackgroundColor(Color.WHITE);

            String imageURL = item.target_photo;

            // Only in debug mode is the photo path passed through resolveImageUrl; otherwise it is
            // loaded as stored.
            if (TULIP.isDebugMode()) {
                imageURL = TulipUtils.resolveImageUrl(item.target_photo);
            }

            Glide.with(getContext()).load(imageURL).centerCrop().into(holder.photo);
        } else {
            // Rooms with no photo show a placeholder on a color picked from the target's id, so
            // the same person keeps the same color.
            holder.photo.setImageResource(R.drawable.profile_question_mark);
            holder.photo.setBackgroundColor(TulipUtils.getPaletteColor(getContext(), item.target_id));
        }

        holder.nickname.setText(item.target_name);

        // A negative age marks it as hidden: the age part gets a lock icon and gray text instead
        // of a number.
        if (item.target_age < 0) {
            TextSpanner.create(context, holder.extra, context.getString(R.string.profile_room_list))
                    .addImage(context.getString(R.string.age),R.drawable.lock_profile, 11.0F,
                            TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
                    .colorText(context.getString(R.string.age),R.color.gray_b4)
                    .replace(context.getString(R.string.region), item.target_region)
                    .replace(context.getString(R.string.job), item.target_job)
                    .addImage(context.getString(R.string.vertical_bar), R.drawable.vertical_bar, 11.0F,
                            TextSpanner.ImageAlignment.BASELINE, TextSpanner.RepeatMode.RECURSIVELY)
                    .display();
        } else {
            String ageText = item.target_age + context.getString(R.string.age_unit);
            // Placeholders in the template string are replaced with age plus unit, region and job;
            // every vertical bar placeholder becomes an image.
            TextSpanner.create(context, holder.extra, context.getString(R.string.profile_room_list))
                    .replace(context.getString(R.string.age), ageText)
                    .replace(context.getString(R.string.region), item.target_region)
                    .replace(context.getString(R.string.job), item.target_job)
                    .addImage(context.getString(R.string.vertical_bar), R.drawable.vertical_bar, 11.0F,
                            TextSpanner.ImageAlignment.BASELINE, TextSpanner.RepeatMode.RECURSIVELY)
                    .display();
        }

        if (item.last_message != null) {
            // A message with empty content is shown with the photo message label.
            if (TextUtils.isEmpty(item.last_message.content)) {
                holder.lastMessage.setText(getContext().getString(R.string.photo_last_message));
            } else {
                // Only content starting with "<a" is parsed as HTML; any other text, tags
                // included, is shown as it is.
                if (item.last_message.content.startsWith("<a")) {
                    holder.lastMessage.setText(Html.fromHtml(item.last_message.content));
                } else {
                    holder.lastMessage.setText(item.last_message.content);
                }
            }

            holder.lastTime.setText(TulipUtils.formatDateLabel(item.last_message.date));
        } else {
            // With no message yet, a prompt is shown and the time comes from latest_time.
            String message = getContext().getString(R.string.suggest_first_message);
            holder.lastMessage.setText(message);
            holder.lastTime.setText(TulipUtils.formatDateLabel(item.latest_time));
        }

        // Badge only when someone other than the current user made the super accept; an id of 0 or
        // less means none.
        if (item.super_accept_user_id > 0 && item.super_accept_user_id != AppPreferences.getUserMe()) {
            holder.superBadge.setVisibility(View.VISIBLE);
        } else {
            holder.superBadge.setVisibility(View.GONE);
        }

        // The unread count is shown only when the last message came from the other user and the
        // count is above zero.
        if (item.last_message != null && item.last_message.user_id != AppPreferences.getUserMe() && item.new_message_count > 0) {
            holder.newMessageBadge.setVisibility(View.VISIBLE);
            holder.newMessageBadge.setText(String.valueOf(item.new_message_count));
        } else {
            holder.newMessageBadge.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class RoomViewHolder {

        LinearLayout slot;
        ImageView photo;
        TextView nickname;

        TextView extra;
        TextView lastMessage;
        TextView lastTime;
        TextView newMessageBadge;
        TextView superBadge;
    }
}
