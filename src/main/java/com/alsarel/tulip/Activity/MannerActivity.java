/*
 * Reads the partner from the intent and turns five star images into buttons that set a score from
 * 1 to 5. The same manner field is written by the star listeners, drawn by updateStars and checked
 * by submit. submit refuses a score of 0, then posts the score as text with the trimmed comment.
 * On success an OK dialog is shown, and closing it returns RESULT_OK. On failure the screen stays
 * open with its choices, so the user can submit again.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;

import app.util.ResultCallback;
import app.util.TulipUtils;

/**
 * Lets the user rate a chat partner's manners with one to five stars and a comment. The chat
 * rooms open it with the partner's id ("user") and name ("name") once they know no comment has
 * been written yet.
 */
public class MannerActivity extends TulipActivity {
    String partnerId;
    String partnerName;
    /**
     * Number of stars chosen, 0 until one is tapped.
     */
    int manner = 0;
    /**
     * Index i holds the star for score i + 1. The array is filled in initViews.
     */
    ImageView[] stars = new ImageView[5];
    EditText commentInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manner);
        loadContent();
    }

    @Override
    protected void loadContent() {
        partnerId = getIntent().getStringExtra("user");
        partnerName = getIntent().getStringExtra("name");
        // Without a partner there is nobody to rate.
        if (partnerId == null) {
            TulipUtils.showToast(this, getString(R.string.wrong_request));
            finish();
            return;
        }
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar(getString(R.string.manner_title), true);

        TextView guideText = (TextView) findViewById(R.id.manner_guide_text);
        // A missing name is replaced with an empty string, because %s would otherwise print
        // "null".
        guideText.setText(String.format(getString(R.string.manner_guide_format), partnerName == null ? "" : partnerName));

        stars[0] = (ImageView) findViewById(R.id.manner_star_1);
        stars[1] = (ImageView) findViewById(R.id.manner_star_2);
        stars[2] = (ImageView) findViewById(R.id.manner_star_3);
        stars[3] = (ImageView) findViewById(R.id.manner_star_4);
        stars[4] = (ImageView) findViewById(R.id.manner_star_5);
        for (int i = 0; i < stars.length; i++) {
            // A final copy of each score is captured by its listener. Tapping the third star (i =
            // 2) sets manner to 3.
            final int score = i + 1;
            stars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manner = score;
                    updateStars();
                }
            });
        }
        // The first draw uses manner 0, so all five stars start empty.
        updateStars();

        commentInput = (EditText) findViewById(R.id.manner_comment_input);

        Button submitButton = (Button) findViewById(R.id.manner_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * The first manner stars are filled, the rest empty.
     */
    private void updateStars() {
        for (int i = 0; i < stars.length; i++) {
            // With manner 3, indices 0 to 2 are filled and 3 to 4 are empty.
            stars[i].setImageResource(i < manner ? R.drawable.filled_star : R.drawable.empty_star);
        }
    }

    private void submit() {
        // A score of 0 means no star was tapped yet.
        if (manner == 0) {
            TulipUtils.showToast(this, getString(R.string.manner_score_empty));
            return;
        }
        setLoading(true);
        // The score is sent as text, such as "4". The comment may be empty after trimming.
        TULIP.getReporter().postMannerComment(partnerId, String.valueOf(manner), commentInput.getText().toString().trim(), new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                setLoading(false);
                TulipUtils.showOkDialog(MannerActivity.this, getString(R.string.manner_sent_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RESULT_OK is set only after the dialog is dismissed, so the caller
                        // learns the rating was stored.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFail(TulipType result) {
                setLoading(false);
                // manner and the comment are kept, so tapping submit again repeats the same
                // request.
                TulipUtils.showToast(MannerActivity.this, getString(R.string.network_error_retry));
            }
        });
    }
}
