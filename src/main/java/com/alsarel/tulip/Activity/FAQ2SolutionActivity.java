/*
 * Fetches one FAQ solution by the keyword from the intent and shows its title and content. When
 * the solution allows it, it offers a button that opens FAQ2RequestActivity with the solution's
 * support type and request texts. The views are bound only inside the success callback, since they
 * read the fetched solution. This screen ends with result code 6003 when the user backs out or
 * when the request screen returns 6003, so the caller gets the same code either way.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.FAQ2Solution;
import com.alsarel.tulip.Type.TulipType;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class FAQ2SolutionActivity extends TulipActivity {

    /**
     * Both values come from the intent; problemPath is passed on unchanged to the request screen.
     */
    private String solutionKeyword;
    private String problemPath;
    private FAQ2Solution solution;
    private TextView titleText;
    private TextView contentText;
    private LinearLayout supportWrapper;
    private Button supportButton;


    @Override
    protected void initViews() {
        super.initViews();
        setToolbar("", true);

        titleText = (TextView) findViewById(R.id.faq2_solution_title);
        contentText = (TextView) findViewById(R.id.faq2_solution_content);
        supportWrapper = (LinearLayout) findViewById(R.id.faq2_solution_support_wrapper);
        supportButton = (Button) findViewById(R.id.faq2_request_support_button);

        // Runs only after getFaqSolution succeeds, because it reads solution.
        titleText.setText(solution.title);
        contentText.setText(solution.content);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FAQ2SolutionActivity.this, FAQ2RequestActivity.class);
                intent.putExtra("problemPath", problemPath);
                intent.putExtra("supportType", solution.supportType);
                intent.putExtra("requestTitle", solution.requestTitle);
                intent.putExtra("requestSubtitle", solution.requestSubtitle);
                startActivityForResult(intent, 5004);
            }
        });

        // A support type of 0 or less hides the request option entirely.
        if (solution.supportType > 0) {
            supportWrapper.setVisibility(View.VISIBLE);
        } else {
            supportWrapper.setVisibility(View.GONE);
        }

        // Loading was turned on in loadContent; it is turned off here only after the views are
        // filled.
        setLoading(false);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes 6003 from the request screen on to this screen's caller and closes, so a sent
        // request leaves both screens at once.
        if (resultCode == 6003) {
            setResult(6003, new Intent());
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        setResult(6003, new Intent());
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq2_solution);
        loadContent();
    }


    @Override
    protected void loadContent() {
        Intent intent = getIntent();
        solutionKeyword = intent.getStringExtra("solutionKeyword");
        problemPath = intent.getStringExtra("problemPath");

        setLoading(true);
        TULIP.getReporter().getFaqSolution(solutionKeyword, new ResultCallback() {
            @Override
            public void onFail(TulipType tulipType) {
                TulipUtils.showToast(FAQ2SolutionActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }

            @Override
            public void onSuccess(TulipType tulipType) {
                FAQ2SolutionActivity.this.solution = (FAQ2Solution) tulipType;
                initViews();
            }
        });
    }

}
