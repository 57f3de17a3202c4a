package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Essay;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

/**
 * Activity to modify existing essays
 */
public class EssayModifyActivity extends TulipActivity {
    // Data module
    /**
     * module to manage essay data
     */
    Essay essay;
    // UI
    /**
     * view to hold question 1 (dream)
     */
    TextView theme1;
    /**
     * view to hold question 2 (taste)
     */
    TextView theme2;
    /**
     * view to hold question 3 (love)
     */
    TextView theme3;
    /**
     * view to flag a too short answer for dream
     */
    TextView status1;
    /**
     * view to flag a too short answer for taste
     */
    TextView status2;
    /**
     * view to flag a too short answer for love
     */
    TextView status3;
    /**
     * view to hold answer for dream
     */
    TextView essay1Text;
    /**
     * view to hold answer for taste
     */
    TextView essay2Text;
    /**
     * view to hold answer for love
     */
    TextView essay3Text;
    /**
     * Never read or written in the shown code.
     */
    boolean isLoaded = false;

    /***
     * check the content length and show or hide the status view
     **
     * @param content content to evaluate
     * @param StatusView view to show when content is too short
     * @param minLength minimum text length
     */
    private void updateStatusVisibility(String content, TextView StatusView, int minLength) {
        int length;
        // Above level 1 the length counts non-jamo characters. Otherwise it is the length with
        // spaces and newlines removed, so "a b\nc" counts as 3.
        if (AppPreferences.getEssayDetectApplyLevel() > 1)
            length = TulipUtils.countNonJamo(content);
        else length = content.replace(" ", "").replace("\n", "").length();
        // maintain layout when hidden.
        if (length < minLength) StatusView.setVisibility(View.VISIBLE);
        else StatusView.setVisibility(View.INVISIBLE);
    }

    /**
     * set view color and text based on value
     **
     * @param text text to set value
     * @param view view to display value
     */
    private void setEssayText(String text, TextView view) {
        // An empty answer shows a placeholder in the unselected colour instead of blank text.
        if (text.length() > 0) {
            view.setText(text);
            view.setTextColor(ContextCompat.getColor(EssayModifyActivity.this, R.color.tulip_gray_text));
        } else {
            view.setText(getString(R.string.essay_empty_placeholder));
            view.setTextColor(ContextCompat.getColor(EssayModifyActivity.this, R.color.tulip_unselected_text));
        }
    }

    /**
     * set view text based on value
     *
     * @param text text to set value
     * @param view view to display value
     */
    private void setThemeText(String text, TextView view) {
        // Empty themes leave the text from the layout in place.
        if (text.length() > 0) view.setText(text);
    }

    /** 
     * set topbar and themes 
     **/
    @Override
    protected void initViews() {
        super.initViews();
        setToolbar("", true);
        int essayStatus = AppPreferences.getEssayStatus();
        String firstAnswer = AppPreferences.getFirstEssayAnswer();
        String secondAnswer = AppPreferences.getSecondEssayAnswer();
        String thirdAnswer = AppPreferences.getThirdEssayAnswer();
        essay1Text = findViewById(R.id.essay_1_input);
        essay2Text = findViewById(R.id.essay_2_input);
        essay3Text = findViewById(R.id.essay_3_input);
        status1 = findViewById(R.id.essay_status_1);
        status2 = findViewById(R.id.essay_status_2);
        status3 = findViewById(R.id.essay_status_3);
        theme1 = findViewById(R.id.essay_theme_1);
        theme2 = findViewById(R.id.essay_theme_2);
        theme3 = findViewById(R.id.essay_theme_3);
        LinearLayout essayStatusWrapper = findViewById(R.id.essay_status_wrapper);
        TextView essayStatusText = findViewById(R.id.essay_status_text);

        // The review banner shows only for status 1 (rejected) and 2 (in review), and only when
        // isInPrimaryList is true. Any other status value leaves the visibility as it was.
        if(TulipUtils.isInPrimaryList()) {
            if(essayStatus == 0) essayStatusWrapper.setVisibility(View.GONE);
            else if(essayStatus == 1) {
                essayStatusWrapper.setVisibility(View.VISIBLE);
                essayStatusText.setText(getString(R.string.essay_modify_status_rejected));
            }
            else if(essayStatus == 2) {
                essayStatusWrapper.setVisibility(View.VISIBLE);
                essayStatusText.setText(getString(R.string.essay_modify_status_in_review));
            }
            else if(essayStatus == 3) essayStatusWrapper.setVisibility(View.GONE);
        } else essayStatusWrapper.setVisibility(View.GONE);

        setThemeText(AppPreferences.getFirstEssayTheme(), theme1);
        setThemeText(AppPreferences.getSecondEssayTheme(), theme2);
        setThemeText(AppPreferences.getThirdEssayTheme(), theme3);
        setEssayText(firstAnswer, essay1Text);
        setEssayText(secondAnswer, essay2Text);
        setEssayText(thirdAnswer, essay3Text);
        updateStatusVisibility(firstAnswer, status1, AppPreferences.getFirstEssayLength());
        updateStatusVisibility(secondAnswer, status2, AppPreferences.getSecondEssayLength());
        updateStatusVisibility(thirdAnswer, status3, AppPreferences.getThirdEssayLength());

        //Activate essay buttons.
        essay1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TulipAmpli.track("settings: essay dream selected");
                Intent qIntent = new Intent(EssayModifyActivity.this, EssayWriteActivity.class);
                qIntent.putExtra("questionNumber", "question1");
                startActivity(qIntent);
            }
        });
        essay2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TulipAmpli.track("settings: essay taste selected");
                Intent qIntent = new Intent(EssayModifyActivity.this, EssayWriteActivity.class);
                qIntent.putExtra("questionNumber", "question2");
                startActivity(qIntent);
            }
        });
        essay3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TulipAmpli.track("settings: essay love selected");
                Intent qIntent = new Intent(EssayModifyActivity.this, EssayWriteActivity.class);
                qIntent.putExtra("questionNumber", "question3");
                startActivity(qIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        TulipAmpli.track("settings: essay writing canceled");
        super.onBackPressed();
    }

    @Override
    // initializes view on create.
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_essay_modify);
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so changes made in EssayWriteActivity are read back from
        // AppPreferences. Click listeners are replaced each time, not added again.
        initViews();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getProfileEssay(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // A result that is not exactly an Essay is treated as a failure and closes the
                // screen. A null result would throw here.
                if(result.getClass() == Essay.class) {
                    essay = (Essay) result;
                    AppPreferences.setEssayStatus(essay.essayStatus);
                    AppPreferences.setFirstEssayAnswer(essay.question1);
                    AppPreferences.setSecondEssayAnswer(essay.question2);
                    AppPreferences.setThirdEssayAnswer(essay.question3);
                } else {
                    TulipUtils.showToast(EssayModifyActivity.this, getString(R.string.network_error_retry));
                    finish();
                }
                setLoading(false);
                // Reached after finish() as well, so views are still built from cached preferences
                // while the activity closes.
                initViews();
            }

            @Override
            public void onFail(TulipType error) {
                TulipUtils.showToast(EssayModifyActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });
    }
}
