/*
 * Shows each Notification as a row with its message and a created date label. The label comes from
 * passing the created value through TulipUtils.formatDateLabel. Inflated rows are reused through a
 * holder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.Notification;

import java.util.ArrayList;

import app.util.TulipUtils;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    Context context;

    public NotificationAdapter(Context context, ArrayList<Notification> notifications) {
        super(context, R.layout.adapter_notification, notifications);
        this.context = context;
    }

    private static class NotificationViewHolder {
        TextView messageView;
        TextView createdView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Notification notification = getItem(position);
        NotificationViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_notification, parent, false);
            // The row view is set to disabled when it is first inflated.
            convertView.setEnabled(false);
            viewHolder = new NotificationViewHolder();
            viewHolder.messageView = (TextView) convertView.findViewById(R.id.notification_message);
            viewHolder.createdView = (TextView) convertView.findViewById(R.id.notification_created);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NotificationViewHolder) convertView.getTag();
        }
        // Both text views are set on every bind, so a recycled row never shows the previous item's
        // text.
        viewHolder.messageView.setText(notification.message);
        // The raw created value goes through TulipUtils.formatDateLabel before it is shown.
        viewHolder.createdView.setText(TulipUtils.formatDateLabel(notification.created));
        return convertView;
    }
}
