/*
 * Fills a GridView with square cards for match history entries, showing the other user in each
 * match. getView works out which side of the match is the current user by comparing the
 * requestor's id with AppPreferences.getUserMe(), then inflates an open or an unopened card. Only
 * open cards are filled in by bindProfile, and every card gets a remaining-time label, a palette
 * background and a size of one column width on each side.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.MatchHistoryValue;
import com.alsarel.tulip.Type.UserProfileValue;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.TulipUtils;

public class MatchHistoryAdapter extends ArrayAdapter<MatchHistoryValue> {

    /**
     * When true, a card opens only if respondentLikeOpen is set, and the new-chat badge is always
     * hidden.
     */
    Boolean showOpenCards;

    public MatchHistoryAdapter(Context context, ArrayList<MatchHistoryValue> matchHistoryValues, Boolean showOpenCards) {
        super(context, 0, matchHistoryValues);
        this.showOpenCards = showOpenCards;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MatchHistoryValue historyValue = getItem(position);

        UserProfileValue user;
        int themeColorID;
        Boolean chatNew;

        if (historyValue.requestor.id == AppPreferences.getUserMe()) {
            user = historyValue.respondent.profile;
            themeColorID = historyValue.respondent.id;
            chatNew = historyValue.requestorChatNew;
        } else {
            user = historyValue.requestor.profile;
            themeColorID = historyValue.requestor.id;
            chatNew = historyValue.respondentChatNew;
        }

        // A new view is inflated on every call and convertView is not reused, because the layout
        // may differ between an open card and an unopened one.
        if (showOpenCards) {
            if (historyValue.respondentLikeOpen) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_open_card, parent, false);
                bindProfile(convertView, user, chatNew);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_unopen_card, parent, false);
            }
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_open_card, parent, false);
            bindProfile(convertView, user, chatNew);
        }

        TextView timeView = (TextView) convertView.findViewById(R.id.remain_time);
        timeView.setText(TulipUtils.formatTimeLeft(getContext(), historyValue.showLimitTime));

        // The background colour comes from TulipUtils.getPaletteColor keyed by the other user's
        // id, so the same user gets the same colour.
        convertView.setBackgroundColor(TulipUtils.getPaletteColor(getContext(), themeColorID));

        // The parent is cast to GridView, so this adapter works only inside a GridView.
        GridView gridView = (GridView) parent;
        int imageWidth = gridView.getColumnWidth();
        int imageHeight = gridView.getColumnWidth();

        // Width and height both equal the column width, so every card is square.
        convertView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));

        return convertView;
    }

    private void bindProfile(View view, UserProfileValue user, Boolean chatNew) {
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView jobView = (TextView) view.findViewById(R.id.job);
        TextView newBadge = (TextView) view.findViewById(R.id.new_badge);

        String regionText;

        // String.valueOf turns a null name into the text "null" instead of failing.
        nameView.setText(String.valueOf(user.name));

        // Uses the job's name when a job with a non-empty name is present; otherwise it shows
        // tempJob after the region.
        if(user.job != null && !TextUtils.isEmpty(user.job.name)) {
            regionText = user.regionText + ", " + user.job.name;
        } else {
            regionText = user.regionText + ", " + user.tempJob;
        }

        jobView.setText(regionText);

        // The badge is shown only when open cards are not being shown and chatNew is true.
        if (showOpenCards) {
            newBadge.setVisibility(View.GONE);
        } else if (chatNew) {
            newBadge.setVisibility(View.VISIBLE);
        } else {
            newBadge.setVisibility(View.GONE);
        }
    }
}
