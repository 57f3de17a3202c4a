/*
 * Edits the user's nickname and status comment. loadContent starts two requests at once, the base
 * profile and any saved temporary info; each callback calls initViews, which builds the screen
 * only once both userProfile and tempInfo are set, so whichever response arrives second does the
 * setup. A changed nickname must pass a server duplicate check and then a character-validity
 * check, tracked by nicknameNeedsCheck, before saving is allowed. Save validates the inputs and
 * then uses putTempInfo or postTempInfoUser depending on whether temporary info already existed,
 * ending the activity with RESULT_OK.
 */
package com.alsarel.tulip.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TempInfo;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserProfileValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ResultCallback;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class InfoModifyActivity extends TulipActivity {
    /**
     * Holds the current server profile; its name is the one nickname that validateInputs accepts
     * without a fresh check.
     */
    UserProfileValue userProfile;
    EditText nicknameInput;
    EditText commentInput;
    boolean nicknameChecked = false;
    boolean commentChecked = false;
    /**
     * True only when getTempInfos returned a non-null result. It chooses both the source of the
     * prefilled text and the save endpoint.
     */
    boolean hasTempInfo = false;
    /**
     * Starts true and becomes false only when checkDuplicate reports no duplicate and checkEucKr
     * then reports the nickname valid; any text change sets it true again.
     */
    boolean nicknameNeedsCheck = true;
    TempInfo tempInfo;

    /**
     * The comment must be non-empty and at most 25 characters, counted before trimming, so 26
     * characters are rejected. While a nickname check is pending, the input passes only if its
     * trimmed form equals userProfile.name, so an unchanged nickname needs no check.
     */
    private boolean validateInputs() {
        String comment = commentInput.getText().toString();
        if (TextUtils.isEmpty(comment)) {
            TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.profile_wrong_comment));
            return false;
        } else if (commentInput.getText().length() > 25) {
            TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.profile_wrong_comment_detail));
            return false;
        }
        if (nicknameNeedsCheck) {
            if (!userProfile.name.contentEquals(nicknameInput.getText().toString().trim())) {
                TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.check_duplicate));
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initViews() {
        // This guard lets the first of the two load callbacks return without doing anything; the
        // second one, with both values present, builds the screen.
        if (userProfile != null && tempInfo != null) {
            super.initViews();
            setToolbar(getString(R.string.info_modify_button), true);

            nicknameInput = (EditText) findViewById(R.id.modify_nickname_input);
            nicknameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // This also fires for the programmatic setText calls below, so after
                    // prefilling the flag is always true. A temporary name that differs from the
                    // profile name must therefore be checked again before saving.
                    nicknameNeedsCheck = true;
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            Button duplicateButton = (Button) findViewById(R.id.duplicate_button);
            duplicateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The trimmed nickname must be 1 to 10 characters, so "  " (empty after
                    // trimming) and an 11-character name are both rejected before any request.
                    if (nicknameInput.getText().toString().trim().length() > 10 || nicknameInput.getText().toString().trim().length() <= 0) {
                        TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.nickname_limit));
                    } else {
                        TULIP.getInstance().checkDuplicate(nicknameInput.getText().toString(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // A duplicate result leaves the check pending and stops here
                                // without the second request.
                                nicknameNeedsCheck = TulipUtils.getJsonBoolean(response, "is_duplicate");
                                if (nicknameNeedsCheck) {
                                    TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.duplicated_nickname));
                                } else {
                                    setLoading(true);
                                    // The validity check runs only for a non-duplicate name, and
                                    // only this second request shows the loading state.
                                    TULIP.getInstance().checkEucKr(nicknameInput.getText().toString(), new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            try {
                                                // When is_valid is false, the invalid_char entries
                                                // are appended after the invalid_character prefix
                                                // and joined with " / ", so ["x", "y"] gives prefix
                                                // + "x / y".
                                                nicknameNeedsCheck = !response.getBoolean("is_valid");
                                                if (nicknameNeedsCheck) {
                                                    JSONArray invalidCharList = response.getJSONArray("invalid_char");
                                                    String invalids = getString(R.string.invalid_character);
                                                    for (int i = 0; i < invalidCharList.length(); i++) {
                                                        if (i == 0) {
                                                            invalids += invalidCharList.getString(i);
                                                        } else {
                                                            invalids += " / " + invalidCharList.getString(i);
                                                        }
                                                    }
                                                    TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.duplicated_nickname) + "\n" + invalids);
                                                } else {
                                                    TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.available_nickname));
                                                }
                                                setLoading(false);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                                            setLoading(false);
                                            TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.network_error_retry));
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            setLoading(false);
                                            TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.network_error_retry));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                                TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.network_error_retry));
                            }
                        });
                    }
                }
            });
            // Prefers the saved temporary values over the live profile when they exist, and
            // likewise for the comment below.
            if (hasTempInfo) {
                nicknameInput.setText(tempInfo.name);
            } else {
                nicknameInput.setText(userProfile.name);
            }

            commentInput = (EditText) findViewById(R.id.modify_comment_input);
            if (hasTempInfo) {
                commentInput.setText(tempInfo.comment);
            } else {
                commentInput.setText(userProfile.comment);
            }
            Button saveButton = (Button) findViewById(R.id.modify_save_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validateInputs()) {
                        setLoading(true);
                        // Both values are trimmed before sending, although the comment length
                        // check above counts the untrimmed text.
                        String nickname = nicknameInput.getText().toString().trim();
                        String comment = commentInput.getText().toString().trim();
                        // Whether tempInfo is present decides between putTempInfo and postTempInfoUser.
                        if (hasTempInfo) {
                            TULIP.getInstance().putTempInfo(nickname, comment, new ResultCallback() {
                                @Override
                                public void onFail(TulipType result) {
                                    setLoading(false);
                                    TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.network_error_retry));
                                }

                                @Override
                                public void onSuccess(TulipType result) {
                                    TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.info_success));
                                    // RESULT_OK tells the calling screen that the info changed;
                                    // loading is not cleared because the activity finishes.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            });
                        } else {
                            TULIP.getInstance().postTempInfoUser(nickname, comment, new ResultCallback() {
                                @Override
                                public void onFail(TulipType result) {
                                    setLoading(false);
                                    TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.network_error_retry));
                                }

                                @Override
                                public void onSuccess(TulipType result) {
                                    TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.info_success));
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
            setLoading(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_modify);
        loadContent();
    }

    @Override
    protected void loadContent() {
        // Both requests below are in flight together; the order of their responses does not matter
        // because of the guard in initViews.
        setLoading(true);
        TULIP.getInstance().getUserBasicProfilesValue(new ResultCallback() {
            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.network_error_retry));
                // A failure of either request closes the screen, since the form cannot be built
                // without both values.
                InfoModifyActivity.this.finish();
            }

            @Override
            public void onSuccess(TulipType result) {
                InfoModifyActivity.this.userProfile = (UserProfileValue) result;

                initViews();
            }
        });

        TULIP.getInstance().getTempInfos(new ResultCallback() {
            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(InfoModifyActivity.this, getString(R.string.network_error_retry));
                InfoModifyActivity.this.finish();
            }

            @Override
            public void onSuccess(TulipType result) {
                // A null result means no temporary info exists; an empty TempInfo is still created
                // so the initViews guard can pass, while hasTempInfo stays false.
                if (result != null) {
                    tempInfo = (TempInfo) result;
                    hasTempInfo = true;
                } else {
                    tempInfo = new TempInfo();
                }
                initViews();
            }
        });
    }
}
