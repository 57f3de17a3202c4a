/*
 * Lets the user pick one institution (university for type 0, workplace for type 1) from a server
 * list, then submits that choice. onCreate reads the type from the EMAIL_AUTH_TYPE extra, sets
 * type-specific text and listeners, then calls loadContent, which fills the shared options list
 * before initViews draws it. Each option's isSelect flag holds the selection state: row clicks
 * toggle it and redraw, typing in the search box redraws with a filter, and submitSelection counts
 * the flags before posting the one selected id. The server's status code picks the dialog shown,
 * and most outcomes close the screen.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.EmailAuthOption;
import com.alsarel.tulip.Type.TulipAmpli;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class EmailAuthNameSelectActivity extends TulipActivity {

  // 0: 대학교, 1: 직장
  int authType = 0;
  TextView titleView;
  LinearLayout searchArea;
  EditText searchInput;
  LinearLayout optionListWrapper;
  TextView notExistView;

  /**
   * Holds every option loaded from the server; rendering, clicking and submitting all read or
   * change this same list and its isSelect flags, and its order is the display order.
   */
  List<EmailAuthOption> options = new ArrayList<>();

  //////////// LIFECYCLE METHODS ////////////

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_email_auth_name_select);

    setToolbarWithMenuText("", true, getString(R.string.toolbar_ok_button));
    Intent intent = getIntent();
    // A missing extra falls back to 0, the university type; any value other than 0 or 1 leaves the
    // title, hint and not-exist text as the layout sets them.
    authType = intent.getIntExtra("EMAIL_AUTH_TYPE", 0);

    titleView = findViewById(R.id.email_auth_name_select_title);
    searchArea = findViewById(R.id.search_input_area);
    searchInput = findViewById(R.id.search_input);
    optionListWrapper = findViewById(R.id.email_auth_name_select_list_wrapper);
    notExistView = findViewById(R.id.email_auth_name_select_not_exist);

    // setup view by authentication type
    if (authType == 0) {
      titleView.setText(getString(R.string.email_auth_univ_name_select_title));
      searchInput.setHint(R.string.email_auth_univ_name_select_search_hint);
      notExistView.setText(getString(R.string.email_auth_univ_name_select_not_exist));
    }
    else if (authType == 1) {
      titleView.setText(getString(R.string.email_auth_work_name_select_title));
      searchInput.setHint(R.string.email_auth_work_name_select_search_hint);
      notExistView.setText(getString(R.string.email_auth_work_name_select_not_exist));
    }

    menuButton.setOnClickListener(this::onSubmitClick);
    backButton.setOnClickListener(this::onCancelClick);
    // Tapping the not-exist text is the path for a user whose institution is absent from the list;
    // it leads to the add screen.
    notExistView.setOnClickListener(this::onAddClick);
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        // Runs after every edit, including deletions, so clearing the box redraws the full list.
        String searchQuery = searchInput.getText().toString();
        renderOptions(searchQuery);
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
    });

    // Loading starts only after the views and listeners exist, since the response handler draws
    // into them.
    loadContent();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  //////////// LOADING METHODS ////////////

  @Override
  protected void loadContent() {
    this.setLoading(true);
    // Loading stays on until a callback runs; each callback clears it first, so the indicator ends
    // whether the request succeeds or fails.
    TULIP.getInstance().getEmailAuthNameList(authType, new JsonHttpResponseHandler() {

      // Both failure overloads act the same; the library picks one depending on whether the error
      // body parsed as JSON.
      @Override
      public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
        setLoading(false);
        TulipUtils.showToast(EmailAuthNameSelectActivity.this, getString(R.string.network_error_retry));
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
        setLoading(false);
        TulipUtils.showToast(EmailAuthNameSelectActivity.this, getString(R.string.network_error_retry));
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        setLoading(false);
        try {
          // FAILED
          if (response.getInt("status") != 0) {
            TulipUtils.showToast(EmailAuthNameSelectActivity.this, getString(R.string.network_error_retry));
          }
          // SUCCESS
          else {
            JSONArray nameList = response.getJSONArray("name_list");
            // Each entry needs an integer id and a string name; a missing field throws
            // JSONException, which keeps the entries already added but skips initViews, so they
            // are not drawn.
            for (int i = 0; i < nameList.length(); i++) {
              JSONObject nameOption = nameList.getJSONObject(i);
              EmailAuthOption option = new EmailAuthOption();
              option.id = nameOption.getInt("id");
              option.name = nameOption.getString("name");
              option.isSelect = false;
              // Appends to the list rather than replacing it, so the list holds whatever it held
              // before plus this response.
              options.add(option);
            }
            initViews();
          }
        } catch (JSONException e) {
          TulipUtils.showToast(EmailAuthNameSelectActivity.this, getString(R.string.network_error_retry));
        }
      }
    });
  }

  //////////// EVENT HANDLERS ////////////

  private void onSubmitClick(View view) {
    submitSelection();
  }

  private void onCancelClick(View view) {
    showCancelDialog();
  }

  private void onAddClick(View view) {
    openAddActivity();
  }

  private void onOptionClick(View view) {
    // The tag is the option object set in renderOptions; matching below is by id, so entries that
    // share an id toggle together.
    EmailAuthOption option = (EmailAuthOption) view.getTag();
    // Toggling the clicked entry and clearing all others keeps at most one distinct id selected,
    // and clicking the selected row again leaves none selected.
    for (EmailAuthOption _option : options) {
      if (option.id == _option.id) {
        // 선택한 항목은 선택/해제 효과
        _option.isSelect = !_option.isSelect;
      }
      else {
        // 선택하지 않은 항목들은 해체 처리
        _option.isSelect = false;
      }
    }

    // Redraws with the query still in the input box, so the filtered list stays as it was.
    renderOptions(searchInput.getText().toString());
  }

  private void finishOnCancelConfirm(DialogInterface dialog, int which) {
    finish();
  }

  //////////// INTERNAL METHODS ////////////

  // 기관 검색 결과 업데이트
  private void refreshOptions() {
    // An empty query matches every option, so this draws the whole list whatever text is in the
    // search box.
    renderOptions("");
  }

  // 기관 검색 결과 업데이트 with 검색 쿼리
  private void renderOptions(String searchQuery) {
    // Rows are rebuilt from scratch on every call, so each row's look always matches the current
    // isSelect flag.
    optionListWrapper.removeAllViews();
    // Set options
    if (options.size() > 0) {
      for (EmailAuthOption option: options) {
        searchQuery = searchQuery.toLowerCase();
        // apply search filter
        if (searchQuery.equals("") || option.name.toLowerCase().contains(searchQuery)) {
          View optionLayout = getLayoutInflater().inflate(R.layout.layout_email_auth_name_select_option, null);
          TextView optionLabel = optionLayout.findViewById(R.id.email_auth_name_select_option_label);
          optionLabel.setText(option.name);

          // 선택상태, 비선택상태 레이아웃 설정
          Button optionButton = optionLayout.findViewById(R.id.email_auth_name_select_option_button);
          // The option object travels on the button so onOptionClick knows which entry was tapped.
          optionButton.setTag(option);
          optionButton.setOnClickListener(view -> onOptionClick(view));
          // Selected rows get the filled green circle, and all others get the gray outlined
          // circle.
          if (option.isSelect) {
            optionButton.setBackgroundResource(R.drawable.drawable_green_circle);
          }
          else {
            optionButton.setBackgroundResource(R.drawable.drawable_gray_circle_border);
          }

          optionListWrapper.addView(optionLayout);
        }
      }
    }
  }

  private void updateSearchVisibility() {
    // 전체 검색 결과가 충분히 적을 때는 검색창을 보여주지 않는다.
    if (options.size() < 10) {
      // With 9 options the search area is gone; with 10 or more it shows.
      searchArea.setVisibility(View.GONE);
    }
    else {
      searchArea.setVisibility(View.VISIBLE);
    }
  }

  // 선택 결과를 제출하는 메소드
  private void submitSelection() {
    int selectionCount = 0;
    // Ends as the id of the last selected option in list order; it is sent only when exactly one
    // option is selected, so the starting 0 is never posted.
    int selectedNameId = 0;
    // 선택된 기관 count, id 세기
    for (EmailAuthOption option : options) {
      if (option.isSelect) {
        selectionCount++;
        selectedNameId = option.id;
      }
    }

    // 기관이 선택되지 않았을 경우
    if (selectionCount == 0) {
      TulipUtils.showAlertDialog(EmailAuthNameSelectActivity.this, getString(R.string.email_auth_name_select_no_select_alert));
    }
    // 2개 이상의 기관이 선택되었을 경우
    else if (selectionCount > 1) {
      // Clicks alone cannot select two distinct ids, so this branch shows only when options with
      // the same id were toggled together.
      TulipUtils.showAlertDialog(EmailAuthNameSelectActivity.this, getString(R.string.email_auth_name_select_multiple_select_alert));
    }
    // 하나의 기관이 선택되었을 경우, 기관 선택 완료 api 담당
    else {
      // Loading stays on until one of the callbacks below clears it.
      this.setLoading(true);
      RequestParams params = new RequestParams();
      params.put("name_id", selectedNameId);

      TULIP.getInstance().selectEmailAuthName(authType, params, new JsonHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
          setLoading(false);
          TulipUtils.showToast(EmailAuthNameSelectActivity.this, getString(R.string.network_error_retry));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
          setLoading(false);
          TulipUtils.showToast(EmailAuthNameSelectActivity.this, getString(R.string.network_error_retry));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          setLoading(false);
          try {
            // Statuses 0 to 3 each end in a dialog whose OK closes the screen; any other value, or
            // a missing status, only shows a toast and leaves the screen open for another submit.
            int status = response.getInt("status");
            // SUCCESS
            if (status == 0) {
              // 인증 완료
              // 설정 - 작업전용 이메일 인증 완료, 설정 - 대학교 이메일 인증 완료
              switch (authType) {
                case 0:
                  // Analytics events fire only on success and only for types 0 and 1, because the
                  // switch has no default.
                  TulipAmpli.track("setting: univ email verified");
                  break;
                case 1:
                  TulipAmpli.track("setting: work email verified");
                  break;
              }
              // Finishing from the dialog callback keeps the screen up until the user dismisses
              // the message.
              TulipUtils.showOkDialog(EmailAuthNameSelectActivity.this, getString(R.string.email_auth_name_select_complete_alert), (dialog, which) -> finishOnComplete(dialog, which));
            }
            // FAILED
            // 인증 시간 초과
            else if (status == 1) {
              TulipUtils.showOkDialog(EmailAuthNameSelectActivity.this, getString(R.string.email_auth_name_select_timeout_alert), (dialog, which) -> finishOnTimeout(dialog, which));
            }
            // FAILED
            // 인증 갯수 초과
            else if (status == 2) {
              TulipUtils.showOkDialog(EmailAuthNameSelectActivity.this, getString(R.string.email_auth_name_select_max_limit_alert), (dialog, which) -> finishOnMaxLimit(dialog, which));
            }
            // FAILED
            // 기관 중복
            else if (status == 3) {
              TulipUtils.showOkDialog(EmailAuthNameSelectActivity.this, getString(R.string.email_auth_name_select_duplicate_alert), (dialog, which) -> finishOnDuplicate(dialog, which));
            }
            // FAILED
            else {
              TulipUtils.showToast(EmailAuthNameSelectActivity.this, getString(R.string.network_error_retry));
            }
          } catch (JSONException e) {
            TulipUtils.showToast(EmailAuthNameSelectActivity.this, getString(R.string.network_error_retry));
          }
        }
      });
    }
  }

  /**
   * Each of these four handlers only closes the screen; the outcomes differ only in the message
   * shown before it.
   */
  private void finishOnComplete(DialogInterface dialog, int which) {
    this.finish();
  }

  private void finishOnTimeout(DialogInterface dialog, int which) {
    this.finish();
  }

  private void finishOnMaxLimit(DialogInterface dialog, int which) {
    this.finish();
  }

  private void finishOnDuplicate(DialogInterface dialog, int which) {
    this.finish();
  }

  private void showCancelDialog() {
    TulipUtils.showConfirmDialog(this, getString(R.string.email_auth_name_select_cancel_alert), (dialog, which) -> finishOnCancelConfirm(dialog, which));
  }

  private void openAddActivity() {
    // The add screen gets the same type, and this screen finishes so that Back from there skips
    // the list.
    Intent intent = new Intent(EmailAuthNameSelectActivity.this, EmailAuthNameAddActivity.class);
    intent.putExtra("EMAIL_AUTH_TYPE", authType);
    startActivity(intent);

    finish();
  }

  @Override
  protected void initViews() {
    super.initViews();

    // Runs after the list is filled; it draws all options, then hides or shows search by the total
    // count, not the filtered count.
    refreshOptions();
    updateSearchVisibility();
  }
}
