/*
 * Lists up to five policy documents, each in a fixed row of the layout. onCreate hides every row
 * and starts loadContent, which fetches the list, parses policyList with Gson into SignupPolicy
 * objects and then calls initViews. initViews fills and shows the row whose number matches each
 * policy's order. A tap on a row opens PolicyViewerActivity with that policy's url.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.SignupPolicy;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import com.google.gson.reflect.TypeToken;

public class PolicyListActivity extends TulipActivity {
  /**
   * Rows start hidden in onCreate and become visible only when a policy with that order arrives.
   */
  LinearLayout    policyRow1, policyRow2, policyRow3, policyRow4, policyRow5;
  /**
   * Stays null until a load succeeds; initViews is called only after it is set.
   */
  List<SignupPolicy> policies;

  private void openPolicy(String url, View v) {
    Intent intent = new Intent(PolicyListActivity.this, PolicyViewerActivity.class);
    intent.putExtra("policy_url", url);
    startActivity(intent);
  }

  /**
   * The listener captures url, so each row opens the address it was last bound with.
   */
  private void bindPolicyClick(LinearLayout view, String url) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PolicyListActivity.this.openPolicy(url, v);
      }
    });
  }

  @Override
  protected void initViews() {
    setToolbar("", true);

    TextView policyName1 = (TextView) findViewById(R.id.policy_list_text_1);
    TextView policyName2 = (TextView) findViewById(R.id.policy_list_text_2);
    TextView policyName3 = (TextView) findViewById(R.id.policy_list_text_3);
    TextView policyName4 = (TextView) findViewById(R.id.policy_list_text_4);
    TextView policyName5 = (TextView) findViewById(R.id.policy_list_text_5);

    // Orders outside 1 to 5 are ignored. If two policies share an order, the later one's name and
    // url overwrite the earlier one's.
    for(SignupPolicy policy : policies)
    {
      if (policy.order == 1) {
        bindPolicyClick(policyRow1, policy.url);
        policyName1.setText(policy.name);
        policyRow1.setVisibility(View.VISIBLE);
      }
      else if (policy.order == 2) {
        bindPolicyClick(policyRow2, policy.url);
        policyName2.setText(policy.name);
        policyRow2.setVisibility(View.VISIBLE);
      }
      else if (policy.order == 3) {
        bindPolicyClick(policyRow3, policy.url);
        policyName3.setText(policy.name);
        policyRow3.setVisibility(View.VISIBLE);
      }
      else if (policy.order == 4) {
        bindPolicyClick(policyRow4, policy.url);
        policyName4.setText(policy.name);
        policyRow4.setVisibility(View.VISIBLE);
      }
      else if (policy.order == 5) {
        bindPolicyClick(policyRow5, policy.url);
        policyName5.setText(policy.name);
        policyRow5.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_policy_list);
    policyRow1 = (LinearLayout) findViewById(R.id.policy_list_view_1);
    policyRow2 = (LinearLayout) findViewById(R.id.policy_list_view_2);
    policyRow3 = (LinearLayout) findViewById(R.id.policy_list_view_3);
    policyRow4 = (LinearLayout) findViewById(R.id.policy_list_view_4);
    policyRow5 = (LinearLayout) findViewById(R.id.policy_list_view_5);
    policyRow1.setVisibility(View.GONE);
    policyRow2.setVisibility(View.GONE);
    policyRow3.setVisibility(View.GONE);
    policyRow4.setVisibility(View.GONE);
    policyRow5.setVisibility(View.GONE);
    loadContent();
  }

  @Override
  protected void loadContent() {
    TULIP.getReporter().getPolicyList(new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          // Any status other than 0, or a parse error, leaves every row hidden.
          if (response.getInt("status") == 0) {
            // The JSON array is turned back into a string so Gson can map it to List<SignupPolicy>
            // through the TypeToken.
            policies = (List) new Gson().fromJson(response.getJSONArray("policyList").toString(), new TypeToken<List<SignupPolicy>>() {}.getType());
            initViews();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }
}
