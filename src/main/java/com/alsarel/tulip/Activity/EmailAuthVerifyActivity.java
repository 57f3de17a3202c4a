/*
 * Runs email verification in two stages on one screen: the user enters an address to receive a
 * code, then enters that code. onCreate reads the verification type from the EMAIL_AUTH_TYPE
 * extra, sets type-specific text and shows only the request section. requestCode checks the
 * address and locks the address field while the request runs. On success it reveals the code
 * section and keeps the address locked, so submitCode sends the same address with the code. A
 * verified code leads to the name select or name add screen, as the server chooses, and the type
 * is passed on.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class EmailAuthVerifyActivity extends TulipActivity {

  // 0: 대학교, 1: 직장
  int authType = 0;
  TextView titleView;

  LinearLayout requestWrapper;
  TextView requestSubtitle;
  EditText emailInput;
  Button requestButton;

  LinearLayout confirmWrapper;
  EditText codeInput;
  Button confirmButton;

  //////////// LIFECYCLE METHODS ////////////

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_email_auth_verify);

    setToolbar("", true);
    Intent intent = getIntent();
    // A missing extra gives 0, the university type; other values keep the layout's default title
    // and subtitle.
    authType = intent.getIntExtra("EMAIL_AUTH_TYPE", 0);

    // 컴포넌트 초기화
    titleView = findViewById(R.id.email_auth_verify_title);
    requestWrapper = findViewById(R.id.email_auth_verify_request_wrapper);
    requestSubtitle = findViewById(R.id.email_auth_verify_request_subtitle);
    emailInput = findViewById(R.id.email_auth_verify_request_email_input);
    requestButton = findViewById(R.id.email_auth_verify_request_button);

    confirmWrapper = findViewById(R.id.email_auth_verify_confirm_wrapper);
    codeInput = findViewById(R.id.email_auth_verify_confirm_code_input);
    confirmButton = findViewById(R.id.email_auth_verify_confirm_button);

    // setup view by authentication type
    if (authType == 0) {
      titleView.setText(getString(R.string.email_auth_univ_title));
      requestSubtitle.setText(getString(R.string.email_auth_univ_request_subtitle));
    }
    else if (authType == 1) {
      titleView.setText(getString(R.string.email_auth_work_title));
      requestSubtitle.setText(getString(R.string.email_auth_work_request_subtitle));
    }

    // 이벤트 리스너 설정
    requestButton.setOnClickListener(this::onRequestClick);
    confirmButton.setOnClickListener(this::onConfirmClick);
    backButton.setOnClickListener(this::onCancelClick);

    // 초기 화면 구성
    requestWrapper.setVisibility(View.VISIBLE);
    // The code section stays hidden until a code request succeeds, and the request section is
    // never hidden afterwards.
    confirmWrapper.setVisibility(View.GONE);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  //////////// EVENT HANDLERS

  private void onRequestClick(View view) {
    requestCode();
  }

  private void onConfirmClick(View view) {
    submitCode();
  }

  private void onCancelClick(View view) {
    showCancelDialog();
  }

  private void finishOnCancelConfirm(DialogInterface dialog, int which) {
    this.finish();
  }

  // 이메일 인증 번호 제출
  private void submitCode() {
    // 인증 번호가 올바르지 않음
    if (codeInput.getText().toString().length() != 6) {
      // The check is on length only, so exactly 6 characters are required: "12345" and "1234567"
      // fail, while any six characters go to the server.
      TulipUtils.showAlertDialog(this, getString(R.string.email_auth_enter_valid_code_alert));
    }
    // 인증 번호 제출
    else {
      this.setLoading(true);
      RequestParams params = new RequestParams();
      params.put("code", codeInput.getText().toString());
      // The email is read from the locked field, so it is the address the code was sent to.
      params.put("email", emailInput.getText().toString());
      TULIP.getInstance().verifyEmailAuth(authType, params, new JsonHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
          setLoading(false);
          TulipUtils.showToast(EmailAuthVerifyActivity.this, getString(R.string.network_error_retry));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
          setLoading(false);
          TulipUtils.showToast(EmailAuthVerifyActivity.this, getString(R.string.network_error_retry));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          setLoading(false);
          try {
            int status = response.getInt("status");
            // SUCCESS
            if (status == 0) {
              // A missing is_select_list throws JSONException and ends in the toast below instead
              // of opening a screen.
              boolean isSelectList = response.getBoolean("is_select_list");
              // The next screen opens only after the dialog's OK is pressed.
              TulipUtils.showOkDialog(EmailAuthVerifyActivity.this, getString(R.string.email_auth_confirm_code_alert), (dialog, which) -> openNextScreen(isSelectList, dialog, which));
            }
            // FAILED status == 1
            else if (status == 1) {
              // A wrong code clears only the code field; the screen stays open so the user can
              // retry with the same email.
              codeInput.setText("");
              TulipUtils.showAlertDialog(EmailAuthVerifyActivity.this, getString(R.string.email_auth_wrong_code_alert));
            }
            // FAILED status == 2
            else if (status == 2) {
              // 입력창 초기화 후 경고 노출
              codeInput.setText("");
              // A timeout closes the whole screen after the dialog, so the user must start again
              // from the email step.
              TulipUtils.showOkDialog(EmailAuthVerifyActivity.this, getString(R.string.email_auth_timeout_alert), (dialog, which) -> finishOnTimeout(dialog, which));
            }
            // FAILED
            else {
              TulipUtils.showToast(EmailAuthVerifyActivity.this, getString(R.string.network_error_retry));
            }
          } catch (JSONException e) {
            TulipUtils.showToast(EmailAuthVerifyActivity.this, getString(R.string.network_error_retry));
          }
        }

        private void openNextScreen(boolean isSelectList, DialogInterface dialog, int which) {
          Intent intent;
          // true sends the user to pick from a list and false to add a name; both screens get the
          // same type.
          if (isSelectList) {
            intent = new Intent(EmailAuthVerifyActivity.this, EmailAuthNameSelectActivity.class);
          }
          else {
            intent = new Intent(EmailAuthVerifyActivity.this, EmailAuthNameAddActivity.class);
          }

          intent.putExtra("EMAIL_AUTH_TYPE", authType);
          startActivity(intent);

          finish();
        }

        private void finishOnTimeout(DialogInterface dialog, int which) {
          EmailAuthVerifyActivity.this.finish();
        }
      });
    }
  }

  private void disableInputs() {
    // Locks the address field and request button and greys their text while a request runs and
    // after a code is sent.
    emailInput.setEnabled(false);
    emailInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
    requestButton.setEnabled(false);
    requestButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
  }

  private void enableInputs() {
    // Undoes disableInputs; every failure path of requestCode calls it so the user can correct the
    // address and retry.
    emailInput.setEnabled(true);
    emailInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
    requestButton.setEnabled(true);
    requestButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
  }

  // 입력된 이메일로 인증 번호 요청
  private void requestCode() {
    // 이메일 양식에 맞지 않음
    if (emailInput.getText().toString().length() < 5 || !emailInput.getText().toString().contains("@")) {
      TulipUtils.showAlertDialog(this, getString(R.string.email_auth_enter_valid_email_alert));
    }
    // 인증 번호 전송
    else {
      // Disabling before sending blocks a second request while this one is in flight.
      disableInputs();
      this.setLoading(true);
      RequestParams params = new RequestParams();
      params.put("email", emailInput.getText().toString());
      TULIP.getInstance().requestEmailAuth(authType, params, new JsonHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
          setLoading(false);
          TulipUtils.showToast(EmailAuthVerifyActivity.this, getString(R.string.network_error_retry));
          enableInputs();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
          setLoading(false);
          TulipUtils.showToast(EmailAuthVerifyActivity.this, getString(R.string.network_error_retry));
          enableInputs();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          setLoading(false);
          try {
            int status = response.getInt("status");
            // SUCCESS
            if (status == 0) {
              // On success the inputs stay disabled, so the address cannot change between sending
              // and confirming and the request button cannot send again.
              confirmWrapper.setVisibility(View.VISIBLE);
              TulipUtils.showAlertDialog(EmailAuthVerifyActivity.this, getString(R.string.email_auth_enter_code_alert));
            }
            // FAILED status == 1
            else if (status == 1) {
              // 입력창 초기화 후 경고 노출
              emailInput.setText("");
              // Statuses 1 and 2 both clear the address and unlock the inputs so another address
              // can be entered; only the message differs.
              TulipUtils.showAlertDialog(EmailAuthVerifyActivity.this, getString(R.string.email_auth_wrong_email_alert));
              enableInputs();
            }
            // FAILED status == 2
            else if (status == 2) {
              // 입력창 초기화 후 경고 노출
              emailInput.setText("");
              TulipUtils.showAlertDialog(EmailAuthVerifyActivity.this, getString(R.string.email_auth_block_auth_alert));
              enableInputs();
            }
            // FAILED
            else {
              // Unknown statuses and malformed bodies unlock the inputs too, so the user can
              // retry.
              TulipUtils.showToast(EmailAuthVerifyActivity.this, getString(R.string.network_error_retry));
              enableInputs();
            }
          } catch (JSONException e) {
            TulipUtils.showToast(EmailAuthVerifyActivity.this, getString(R.string.network_error_retry));
            enableInputs();
          }
        }
      });
    }
  }

  private void showCancelDialog() {
    // The screen closes only if the user confirms the dialog.
    TulipUtils.showConfirmDialog(this, getString(R.string.email_auth_verify_cancel_alert), (dialog, which) -> finishOnCancelConfirm(dialog, which));
  }
}
