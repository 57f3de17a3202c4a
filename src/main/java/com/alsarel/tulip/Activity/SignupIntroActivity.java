/*
 * Shows the first signup screen, whose single button starts identity checking in one of two ways
 * chosen by AppPreferences.isApplyNewPolicy. Under the new policy it opens SignupPolicyFragment.
 * Otherwise it calls requestNiceAuth, which fetches parameters from the server and hands them to
 * SignupNiceAuthActivity. The older path also shows a terms-and-privacy line whose two phrases act
 * as links that open in a browser.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.SignupPolicyFragment;
import app.util.AppPreferences;
import app.util.Constants;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class SignupIntroActivity extends TulipActivity {
    /**
     * Shows the policy dialog fragment with no tag; whatever follows is handled inside that
     * fragment.
     */
    private void startMobileAuth() {
        SignupPolicyFragment.newInstance().show(getSupportFragmentManager(), null);
    }

    @Override
    protected void initViews() {
        // Loading was switched on by loadContent and is switched off at the end of this method.
        setToolbar("", true);
        LinearLayout mobileAuthButton = (LinearLayout) findViewById(R.id.mobile_auth_button);

        AppPreferences.setAcceptedPolicy(Constants.unusedLabel);

        mobileAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The policy flag is read again on each click, so the path taken follows the value
                // at click time and not at screen creation.
                if (AppPreferences.isApplyNewPolicy()) {
                    startMobileAuth();
                } else {
                    requestNiceAuth();
                }
            }
        });

        if (AppPreferences.isApplyNewPolicy()) {
            findViewById(R.id.signup_terms_and_privacy_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.signup_terms_and_privacy_layout).setVisibility(View.VISIBLE);
            // The two spans each log an analytics event before opening the page in an external
            // viewer.
            ClickableSpan termsSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    TulipAmpli.track("onboarding: tnc viewed");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.app.example/policy/"));
                    startActivity(intent);
                }
            };
            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    TulipAmpli.track("onboarding: private policy viewed");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.app.example/privacy/"));
                    startActivity(intent);
                }
            };
            TextView termsAndPrivacyTextView = (TextView) findViewById(R.id.signup_terms_and_privacy);
            // Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
            termsAndPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String termsAndPrivacyText = getString(R.string.welcome_terms_and_privacy);

            // SPANNABLE makes the TextView hold a Spannable copy, so the spans must be set on the
            // text read back from it, not on the original String.
            termsAndPrivacyTextView.setText(termsAndPrivacyText, TextView.BufferType.SPANNABLE);
            Spannable spans = (Spannable) termsAndPrivacyTextView.getText();
            final String terms = getString(R.string.join_terms);
            // Each link covers the first place where its phrase occurs in the full sentence, found
            // by indexOf on the same string that was set.
            int startIndex = termsAndPrivacyText.indexOf(terms);
            spans.setSpan(termsSpan, startIndex, startIndex + terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            final String privacy = getString(R.string.join_privacy);
            startIndex = termsAndPrivacyText.indexOf(privacy);
            spans.setSpan(privacySpan, startIndex, startIndex + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_intro);
        loadContent();
    }

    /**
     * Posts a request for identity-check parameters with loading on. Status 0 copies four strings
     * from the reply's params object into the intent for SignupNiceAuthActivity. Any other status
     * gives a wrong-request toast, and a missing key raises JSONException, which gives a
     * parse-error toast.
     */
    public void requestNiceAuth() {
        setLoading(true);
        RequestParams params = new RequestParams();
        params.put("protection", "PROTECTION_KEY_PLACEHOLDER");
        TULIP.getReporter().getNiceAuthParams(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setLoading(false);
                try {
                    int status = response.getInt("status");
                    if (status == 0) {
                        JSONObject params = response.getJSONObject("params");
                        TulipAmpli.track("onboarding: nice authentication started");
                        Intent intent = new Intent(SignupIntroActivity.this, SignupNiceAuthActivity.class);
                        intent.putExtra("query_string", params.getString("query_string"));
                        intent.putExtra("nice_service_url", params.getString("nice_service_url"));
                        intent.putExtra("return_url", params.getString("return_url"));
                        intent.putExtra("req_no", params.getString("req_no"));
                        // This screen is not finished, so back from the identity-check screen
                        // returns here.
                        startActivity(intent);
                    } else {
                        TulipUtils.showToast(SignupIntroActivity.this, getString(R.string.wrong_request));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(SignupIntroActivity.this, getString(R.string.unable_to_process_data_received_error));
                }
            }

            // Both failure overloads are overridden so an error body parsed as JSON and one left
            // as raw text each clear loading and show the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                setLoading(false);
                TulipUtils.showToast(SignupIntroActivity.this, getString(R.string.network_error_retry_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(SignupIntroActivity.this, getString(R.string.network_error_retry_app));
            }
        });
    }

    @Override
    protected void loadContent() {
        // Loading is set before initViews, which clears it again once the views are ready.
        setLoading(true);
        initViews();
    }

    @Override
    public void onBackPressed() {
        // Logs the cancel event and then keeps the normal back behaviour.
        TulipAmpli.track("onboarding: registration canceled");
        super.onBackPressed();
    }
}
