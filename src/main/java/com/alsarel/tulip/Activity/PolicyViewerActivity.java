/*
 * Displays one policy page in a WebView. It loads the policy_url extra supplied by the list
 * screen, with JavaScript and DOM storage enabled and zoom turned off.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alsarel.tulip.R;

public class PolicyViewerActivity extends TulipActivity {
  String policyUrl;
  WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read before the layout is set; there is no default when the extra is absent.
    policyUrl = getIntent().getStringExtra("policy_url");
    setContentView(R.layout.activity_policy_viewer);
    webView = (WebView) findViewById(R.id.webview);
    WebSettings settings = webView.getSettings();
    // Overview mode together with a wide viewport fits the page width to the screen.
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(false);
    settings.setSaveFormData(false);
    settings.setDomStorageEnabled(true);
    webView.setWebChromeClient(new WebChromeClient());
    webView.loadUrl(policyUrl);

    setToolbar("", true);
  }
}
