/*
 * Shows each Notice as a row in the adapter_notice layout, setting only its title. Inflated rows
 * are reused through a holder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.Notice;

import java.util.ArrayList;

public class NoticeAdapter extends ArrayAdapter<Notice> {

    Context context;

    public NoticeAdapter(Context context, ArrayList<Notice> notices) {
        super(context, R.layout.adapter_notice, notices);
        this.context = context;
    }

    private static class NoticeViewHolder {
        TextView titleView;
        TextView createdView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Taken from the list passed to the constructor.
        Notice notice = getItem(position);
        NoticeViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_notice, parent, false);
            // The row view is set to disabled when it is first inflated.
            convertView.setEnabled(false);
            viewHolder = new NoticeViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.notice_title);
            viewHolder.createdView = (TextView) convertView.findViewById(R.id.notice_created);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NoticeViewHolder) convertView.getTag();
        }
        // Only the title is bound; the created view keeps whatever the layout gives it.
        viewHolder.titleView.setText(notice.title);
        return convertView;
    }
}
