/*
 * Shows the user's manner score and their manner comments, each as a row of five stars, text and
 * date, and deletes a comment the user confirms. loadContent sends two requests at once. Each
 * success stores its result in a field and calls initViews, which builds the screen only when both
 * fields are set, so whichever answer arrives later does the work. Either request failing shows a
 * toast and closes the screen. A delete edits the comments list in place, the same list the
 * adapter wraps, then refreshes the rows and the empty text.
 */
package com.alsarel.tulip.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Manner;
import com.alsarel.tulip.Type.MannerComment;
import com.alsarel.tulip.Type.MannerComments;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;

import app.util.ResultCallback;
import app.util.TulipUtils;

/**
 * The settings tab's manner screen: the user's manner score and the manner comments the server
 * lists for them. Tapping a comment offers to delete it.
 */
public class MyMannerActivity extends TulipActivity {
    /**
     * Stays null until the score request succeeds; it is one of the two fields initViews checks
     * before building anything.
     */
    Manner manner;
    /**
     * Null until the comment request succeeds. After that it is the very list the adapter shows,
     * so removing from it removes the row once the adapter is notified.
     */
    ArrayList<MannerComment> comments;
    MannerCommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_manner);
        loadContent();
    }

    /**
     * The score and the comments load side by side; initViews waits for both.
     */
    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getUserManner(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // Any other result type becomes a default Manner, so the field is still non-null
                // and initViews can go ahead.
                manner = result instanceof Manner ? (Manner) result : new Manner();
                initViews();
            }

            @Override
            public void onFail(TulipType result) {
                setLoading(false);
                TulipUtils.showToast(MyMannerActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });
        TULIP.getReporter().getMannerCommentList(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // Built fresh even when the answer holds no comments, so an empty answer still
                // counts as loaded and leads to the empty text.
                comments = new ArrayList<>();
                if (result instanceof MannerComments && ((MannerComments) result).comments != null) {
                    for (MannerComment comment : ((MannerComments) result).comments) {
                        // Comments marked deleted are not shown.
                        if (!comment.deleted) {
                            comments.add(comment);
                        }
                    }
                }
                initViews();
            }

            @Override
            public void onFail(TulipType result) {
                setLoading(false);
                TulipUtils.showToast(MyMannerActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        // For example, if the comments arrive first, manner is still null and this returns; when
        // the score arrives both are set and the screen is built.
        if (manner == null || comments == null) {
            return;
        }
        super.initViews();
        setToolbar(getString(R.string.my_manner_title), true);

        TextView scoreText = (TextView) findViewById(R.id.my_manner_score);
        scoreText.setText(String.format(getString(R.string.my_manner_score_format), manner.manner));

        ListView listView = (ListView) findViewById(R.id.my_manner_comment_list);
        adapter = new MannerCommentAdapter(this, comments);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's comment is read back from the adapter, so it is the same object held
                // in comments and can be removed from that list later.
                confirmDelete((MannerComment) parent.getItemAtPosition(position));
            }
        });
        updateEmptyText();
        setLoading(false);
    }

    private void updateEmptyText() {
        TextView emptyText = (TextView) findViewById(R.id.my_manner_empty_text);
        // Shown only when no comment is left, both after loading and after each delete.
        emptyText.setVisibility(comments.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void confirmDelete(final MannerComment comment) {
        TulipUtils.showConfirmDialog(this, getString(R.string.my_manner_delete_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteComment(comment);
            }
        });
    }

    /**
     * The comment's id is the last segment of its url; once the server marks it deleted it leaves
     * the list.
     */
    private void deleteComment(final MannerComment comment) {
        setLoading(true);
        TULIP.getReporter().deleteMannerComment(TulipUtils.getLastPathSegment(comment.url), new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                setLoading(false);
                // Setting the flag keeps the object consistent with the filter in loadContent; the
                // removal and notify below are what drop the row.
                comment.deleted = true;
                comments.remove(comment);
                adapter.notifyDataSetChanged();
                // Deleting the last comment brings up the empty text.
                updateEmptyText();
                TulipUtils.showToast(MyMannerActivity.this, getString(R.string.my_manner_deleted));
            }

            @Override
            public void onFail(TulipType result) {
                // On failure the list is left as it was, so the user can tap the row to try again.
                setLoading(false);
                TulipUtils.showToast(MyMannerActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    /**
     * One row per comment: its stars, its text and when it was written.
     */
    private static class MannerCommentAdapter extends ArrayAdapter<MannerComment> {
        MannerCommentAdapter(Context context, ArrayList<MannerComment> comments) {
            // The resource id 0 is never used because getView inflates its own row layout.
            super(context, 0, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their texts are reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_manner_comment_row, parent, false);
            }
            MannerComment comment = getItem(position);
            TextView starsText = (TextView) convertView.findViewById(R.id.manner_comment_stars);
            TextView commentText = (TextView) convertView.findViewById(R.id.manner_comment_text);
            TextView dateText = (TextView) convertView.findViewById(R.id.manner_comment_date);

            StringBuilder stars = new StringBuilder();
            // Five symbols, filled while the position is within the score: a manner of 3 gives
            // ★★★☆☆, and 0 gives five empty stars.
            for (int i = 1; i <= 5; i++) {
                stars.append(i <= comment.manner ? '★' : '☆');
            }
            starsText.setText(stars.toString());
            // A comment with no text shows a placeholder string instead of an empty line.
            commentText.setText(TextUtils.isEmpty(comment.comment)
                    ? getContext().getString(R.string.my_manner_no_comment_text) : comment.comment);
            dateText.setText(TulipUtils.formatDateLabel(comment.created));
            return convertView;
        }
    }
}
