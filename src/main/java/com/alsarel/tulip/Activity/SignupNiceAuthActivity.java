/*
 * Runs the external identity check in a WebView and sends its outcome to the server. onCreate
 * reads four extras from SignupIntroActivity and posts the query string to the service URL.
 * NiceAuthWebViewClient then watches navigation: intent: links go to other apps, and a load to the
 * return URL's host is caught and its query parameters are forwarded to updateNiceAuthResult. The
 * server reply decides whether the user goes on to SignupAccountActivity or SignupRefuseActivity,
 * and the request number is passed along on the first path.
 */
package com.alsarel.tulip.Activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class SignupNiceAuthActivity extends TulipActivity {
    WebView webView;
    String niceServiceUrl;
    String queryString;
    String returnUrl;
    String reqNo;

    @Override
    public void onBackPressed() {
        TulipAmpli.track("onboarding: nice authentication canceled");
        super.onBackPressed();
    }

    /**
     * Holds only the host of the return URL, so any page on that host, whatever its path, counts
     * as the end of the check.
     */
    private class NiceAuthWebViewClient extends WebViewClient {
        String host;

        public NiceAuthWebViewClient(String returnUrl) {
            host = Uri.parse(returnUrl).getHost();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A load of this fixed close address ends the screen without sending anything to the
            // server.
            if (url.equals("https://nice.checkplus.co.kr/Common/close.cb")) {
                finish();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // intent: links are turned into a plain ACTION_VIEW on the link's data URI. If no app
            // can take it, the user is sent to a market: details page for the link's package, and
            // true stops the WebView from loading the link itself.
            if (url != null && url.startsWith("intent:")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse(intent.getDataString())));
                    return true;
                } catch (URISyntaxException e) {
                    // An unparsable intent: link returns false, handing the URL back to the
                    // WebView.
                    return false;
                } catch (ActivityNotFoundException e) {
                    if (intent == null) return false;
                    String packageName = intent.getPackage();
                    if (packageName != null) {
                        startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        return true;
                    }
                    return false;
                }
            } else {
                Uri uri = Uri.parse(url);
                // Only the return host is caught; every other URL returns false at the end and
                // loads normally in the WebView.
                if (host.equals(uri.getHost())) {
                    setLoading(true);
                    RequestParams params = new RequestParams();
                    params.put("protection", "PROTECTION_KEY_PLACEHOLDER");
                    // Every query parameter of the return URL is copied, so the server gets
                    // exactly what the check page sent back, with the protection value added.
                    for (String name: uri.getQueryParameterNames()) {
                        params.put(name, uri.getQueryParameter(name));
                    }
                    TULIP.getReporter().updateNiceAuthResult(params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            setLoading(false);
                            try {
                                int status = response.getInt("status");
                                // status 0 with refusal_condition 0 passes to
                                // SignupAccountActivity with req_no. A nonzero condition goes to
                                // SignupRefuseActivity carrying that value. Both finish this
                                // screen, while any nonzero status only shows a toast and stays.
                                if (status == 0) {
                                    int refusalCondition = response.getInt("refusal_condition");
                                    if (refusalCondition == 0) {
                                        Intent intent = new Intent(SignupNiceAuthActivity.this, SignupAccountActivity.class);
                                        intent.putExtra("req_no", reqNo);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Intent intent = new Intent(SignupNiceAuthActivity.this, SignupRefuseActivity.class);
                                        intent.putExtra("refusal_condition", refusalCondition);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    TulipUtils.showToast(SignupNiceAuthActivity.this, getString(R.string.wrong_request));
                                }
                            } catch (JSONException e) {
                                TulipUtils.showToast(SignupNiceAuthActivity.this, getString(R.string.unable_to_process_data_received_error));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                            setLoading(false);
                            TulipUtils.showToast(SignupNiceAuthActivity.this, getString(R.string.network_error_retry_app));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                            setLoading(false);
                            TulipUtils.showToast(SignupNiceAuthActivity.this, getString(R.string.network_error_retry_app));
                        }
                    });
                    // true keeps the WebView from loading the return page while the server request
                    // runs.
                    return true;
                }
            }
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        niceServiceUrl = intent.getStringExtra("nice_service_url");
        queryString = intent.getStringExtra("query_string");
        returnUrl = intent.getStringExtra("return_url");
        reqNo = intent.getStringExtra("req_no");
        setContentView(R.layout.activity_signup_nice_auth);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // JavaScript and automatic window opening are enabled for the check page, and form data
        // and DOM storage are turned off.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(false);
        // The client is built from returnUrl, so the return_url extra decides which host is
        // caught.
        webView.setWebViewClient(new NiceAuthWebViewClient(returnUrl));
        webView.setWebChromeClient(new WebChromeClient());
        // The query string goes as a UTF-8 POST body, not in the URL.
        webView.postUrl(niceServiceUrl, queryString.getBytes(StandardCharsets.UTF_8));
        setToolbar("", true);
    }
}
