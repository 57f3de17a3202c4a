/*
 * Shows a dialog where the user widens three search conditions (last login, distance, age) with
 * seek bars and runs the search again. Pressing the search button starts a chain of reporter
 * callbacks: checkUserAndSearch checks the account state, checkExtraSearch checks the balance and
 * decides between a free or a confirmed paid search, and retrySearch sends the request.
 * showLoading and hideLoading lock and unlock the controls while this chain runs. The slider
 * listeners write the current values into the Condition fields, and retrySearch copies them into
 * the saved fields, so that later narrowing raises a prompt and unchanged conditions are refused.
 * A result of exactly two profiles opens SearchResultActivity and closes the dialog; any other
 * result is tracked and reported with an alert.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsarel.tulip.Activity.SearchResultActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;
import com.alsarel.tulip.Type.UserFilterValue;
import com.alsarel.tulip.Type.UserProfileValue;
import com.alsarel.tulip.Type.UserProfileValues;

import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * getDialog() is used without a null check in onResume and onViewCreated, so this fragment must be
 * shown as a dialog.
 */
public class SearchRetryDialog extends TulipBaseFragment {

    LinearLayout cancelButton;
    LinearLayout userButton;

    SeekBar loginSeekBar;
    TextView loginValueText;
    SeekBar distanceSeekBar;
    TextView distanceValueText;
    SeekBar ageSeekBar;
    TextView ageValueText;

    ProgressBar loadingSpinner;
    /**
     * Set only by newInstance and passed on to SearchResultActivity as an extra.
     */
    boolean isFirstTime = false;
    TulipUser user;

    /**
     * Chosen in checkExtraSearch before each search; retrySearch's callback reads it for the
     * intent extra and for the analytics events.
     */
    boolean isFree = false;

    /**
     * Each group holds the value the slider currently gives (Condition), the value sent by the
     * last retrySearch (saved), and the step and maximum that map slider positions to values; the
     * minimum is what position 0 stores.
     */
    int loginCondition = 0;
    int savedLoginCondition = 0;
    int loginStep = 3;
    int loginMax = 15;
    int loginMin = 0;

    int distanceCondition = 0;
    int savedDistanceCondition = 0;
    int distanceStep = 20;
    int distanceMax = 100;
    int distanceMin = 0;

    int ageCondition = 0;
    int savedAgeCondition = 0;
    int ageStep = 2;
    int ageMax = 10;
    int ageMin = 0;

    /**
     * The flag is set straight on the new instance, and its only use is as the isFirstTime extra
     * of the result screen.
     */
    public static SearchRetryDialog newInstance(boolean isFirstTime) {
        SearchRetryDialog dialog = new SearchRetryDialog();
        dialog.isFirstTime = isFirstTime;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_search_retry_dialog, container, false);
        return view;
    }

    @Override
    public void onResume() {
        // Sizes the window every time the fragment resumes: 95% of the display width, with the
        // height wrapping the content. For example, a display 1080 pixels wide gives (int)(1080 *
        // 0.95) = 1026.
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;

        window.setLayout((int) (width * 0.95), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The step and maximum of each slider are read from AppPreferences here, so the field
        // initializers only act as defaults. Each step must be nonzero, because it divides the
        // maximum when the slider range is set.
        loginStep = AppPreferences.getSearchLoginExtraUnit();
        loginMax = AppPreferences.getSearchLoginExtraMax();

        distanceStep = AppPreferences.getSearchDistanceExtraUnit();
        distanceMax = AppPreferences.getSearchDistanceExtraMax();

        ageStep = AppPreferences.getSearchAgeExtraUnit();
        ageMax = AppPreferences.getSearchAgeExtraMax();

        // Taps outside the dialog do not close it; the cancel button below calls dismiss().
        getDialog().setCanceledOnTouchOutside(false);

        cancelButton = (LinearLayout) view.findViewById(R.id.search_retry_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        loginSeekBar = (SeekBar) view.findViewById(R.id.login_setting_seek_bar);
        loginValueText = (TextView) view.findViewById(R.id.login_setting_value);
        // The label starts at loginMin to match the initial progress of 0, and onProgressChanged
        // replaces it once the slider moves.
        loginValueText.setText(String.format(getString(R.string.search_retry_login_value), loginMin));
        // Positions run from 0 to max/step + 1, and the extra last position means no limit. With
        // step 3 and max 15 this gives 15/3 + 1 = 6, so positions 1 to 5 cover 3 to 15.
        loginSeekBar.setMax(loginMax / loginStep + 1);

        loginSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // There are three bands. The last position shows no limit and stores twice
                // loginMax. No step value can reach that, because i * loginStep stays at or below
                // loginMax for every lower position, and isConditionUnchanged relies on this.
                // Position 0 stores loginMin. Any other position stores i * loginStep; with step
                // 3, position 4 gives 12 and position 6 gives 30.
                if(i == seekBar.getMax()) {
                    loginValueText.setText(getString(R.string.search_retry_no_limit));
                    loginCondition = loginMax * 2;
                } else if(i == 0) {
                    loginValueText.setText(String.format(getString(R.string.search_retry_login_value), i * loginStep));
                    loginCondition = loginMin;
                } else {
                    loginValueText.setText(String.format(getString(R.string.search_retry_login_value), loginStep * i));
                    loginCondition = i * loginStep;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs when the finger lifts. A value below the last submitted one asks the user
                // to only widen the conditions, and pressing OK moves the slider back. setProgress
                // fires onProgressChanged again, so loginCondition is recomputed from the restored
                // position.
                if(loginCondition < savedLoginCondition) {
                    TulipUtils.showOkDialog(activity, activity.getString(R.string.search_retry_narrow_condition), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dividing the saved value by the step gives back its slider position.
                            // The no-limit value gives a position that is too large, so Math.min
                            // clamps it. For example, saved 30 with step 3 gives 10, which is
                            // clamped to the max of 6, the no-limit position again.
                            loginSeekBar.setProgress(Math.min(seekBar.getMax(), savedLoginCondition / loginStep));
                        }
                    });
                }
            }
        });

        distanceSeekBar = (SeekBar) view.findViewById(R.id.distance_setting_seek_bar);
        distanceValueText = (TextView) view.findViewById(R.id.distance_setting_value);
        distanceValueText.setText(String.format(getString(R.string.search_retry_distance_value), distanceMin));
        // Built like the login slider. With the defaults, max 100 and step 20 give positions 0 to
        // 6, values 20 to 100 on the inner positions, and 200 for no limit.
        distanceSeekBar.setMax(distanceMax / distanceStep + 1);

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(i == seekBar.getMax()) {
                    distanceValueText.setText(getString(R.string.search_retry_no_limit));
                    distanceCondition = distanceMax * 2;
                } else if(i == 0) {
                    distanceValueText.setText(String.format(getString(R.string.search_retry_distance_value), i * distanceStep));
                    distanceCondition = distanceMin;
                } else {
                    distanceValueText.setText(String.format(getString(R.string.search_retry_distance_value), distanceStep * i));
                    distanceCondition = i * distanceStep;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (distanceCondition < savedDistanceCondition) {
                    TulipUtils.showOkDialog(activity, activity.getString(R.string.search_retry_narrow_condition), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same restore as for login; a saved 200 with step 20 gives 10, which
                            // is clamped back to 6.
                            distanceSeekBar.setProgress(Math.min(seekBar.getMax(), savedDistanceCondition / distanceStep));
                        }
                    });
                }
            }
        });

        ageSeekBar = (SeekBar) view.findViewById(R.id.age_setting_seek_bar);
        ageValueText = (TextView) view.findViewById(R.id.age_setting_value);
        ageValueText.setText(String.format(getString(R.string.search_retry_age_value), ageMin));
        // Same range rule as the other sliders; the default max 10 and step 2 give 6 positions
        // above 0.
        ageSeekBar.setMax(ageMax / ageStep + 1);

        ageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Here the no-limit value is i * ageStep * 2, where i is the last position. Since
                // i * ageStep already exceeds ageMax, the stored value is above ageMax as well,
                // which isConditionUnchanged needs. With step 2 and max 10, position 6 stores 24.
                if(i == seekBar.getMax()) {
                    ageValueText.setText(getString(R.string.search_retry_no_limit));
                    ageCondition = i * ageStep * 2;
                } else if(i == 0) {
                    ageValueText.setText(String.format(getString(R.string.search_retry_age_value), i * ageStep));
                    ageCondition = ageMin;
                } else {
                    ageValueText.setText(String.format(getString(R.string.search_retry_age_value), ageStep * i));
                    ageCondition = i * ageStep;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ageCondition < savedAgeCondition) {
                    TulipUtils.showOkDialog(activity, activity.getString(R.string.search_retry_narrow_condition), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A saved 24 with step 2 gives 12, which is clamped to the max of 6.
                            ageSeekBar.setProgress(Math.min(seekBar.getMax(), savedAgeCondition / ageStep));
                        }
                    });
                }
            }
        });

        // Sets the starting search image from the free-search preference.
        updateSearchButtonImage();

        userButton = (LinearLayout) view.findViewById(R.id.search_retry_user_button);
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Conditions equal to the saved ones block the search with an alert. This includes
                // the starting state where every value and saved value is 0, so a slider must move
                // before the first search. Otherwise the account check starts.
                if(isConditionUnchanged()) {
                    TulipUtils.showAlertDialog(activity, activity.getString(R.string.search_retry_need_update_condition));
                } else {
                    checkUserAndSearch();
                }
            }
        });

        // The spinner starts hidden; showLoading and hideLoading toggle it together with the
        // controls.
        loadingSpinner = (ProgressBar)view.findViewById(R.id.loading_spinner);
        loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the submitted conditions as the new baseline before sending the request, so the
     * baseline moves even when the request fails. The reporter receives distance, age and login,
     * in that order.
     */
    private void retrySearch() {
        savedLoginCondition = loginCondition;
        savedAgeCondition = ageCondition;
        savedDistanceCondition = distanceCondition;
        TULIP.getReporter().retrySearch(distanceCondition, ageCondition, loginCondition, new ResultCallback() {
            @Override
            public void onFail(TulipType result) {
                // Controls are unlocked first; the toast appears only while the fragment is still
                // attached to an activity.
                hideLoading();

                if(activity != null && isAdded()) {
                    TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onSuccess(TulipType _result) {
                // The cast expects the reporter to return UserProfileValues for this call.
                UserProfileValues result = (UserProfileValues) _result;

                // Exactly two profiles count as a found result. Each profile is flattened into a
                // Bundle of ints and strings, keyed by field name, for SearchResultActivity.
                if(result.profileValues.size() == 2) {
                    UserProfileValue profileValues1 = result.profileValues.get(0);

                    Bundle profile1 = new Bundle();

                    profile1.putInt("user", profileValues1.user);
                    profile1.putInt("genderInteger", profileValues1.genderInteger);
                    profile1.putInt("verified", profileValues1.verified);
                    profile1.putString("region", profileValues1.regionText);
                    profile1.putString("comment", profileValues1.comment);
                    profile1.putString("name", profileValues1.name);

                    // The job falls back to tempJob when there is no job object or its name is
                    // empty.
                    if(profileValues1.job != null && !TextUtils.isEmpty(profileValues1.job.name)) {
                        profile1.putString("job", profileValues1.job.name);
                    } else {
                        profile1.putString("job", profileValues1.tempJob);
                    }

                    // TulipUtils turns the education, religion and smoking codes into display
                    // strings.
                    profile1.putString("educationLevel", TulipUtils.getEducationStatus(profileValues1.educationLevel));
                    profile1.putString("religion", TulipUtils.getReligionName(profileValues1.religion));
                    profile1.putString("smoking", TulipUtils.getSmokingStatus(profileValues1.smoking));

                    // A missing answer is stored as an empty string, not null.
                    if(profileValues1.question1 == null) {
                        profile1.putString("question1", "");
                    } else {
                        profile1.putString("question1", profileValues1.question1);
                    }

                    if(profileValues1.question2 == null) {
                        profile1.putString("question2", "");
                    } else {
                        profile1.putString("question2", profileValues1.question2);
                    }

                    if(profileValues1.question3 == null) {
                        profile1.putString("question3", "");
                    } else {
                        profile1.putString("question3", profileValues1.question3);
                    }

                    profile1.putString("region", profileValues1.regionText);

                    // The second profile is packed with the same keys as the first.
                    UserProfileValue profileValues2 = result.profileValues.get(1);

                    Bundle profile2 = new Bundle();

                    profile2.putInt("user", profileValues2.user);
                    profile2.putInt("genderInteger", profileValues2.genderInteger);
                    profile2.putInt("verified", profileValues2.verified);
                    profile2.putString("region", profileValues2.regionText);
                    profile2.putString("comment", profileValues2.comment);
                    profile2.putString("name", profileValues2.name);

                    if(profileValues2.job != null && !TextUtils.isEmpty(profileValues2.job.name)) {
                        profile2.putString("job", profileValues2.job.name);
                    } else {
                        profile2.putString("job", profileValues2.tempJob);
                    }

                    profile2.putString("educationLevel", TulipUtils.getEducationStatus(profileValues2.educationLevel));
                    profile2.putString("religion", TulipUtils.getReligionName(profileValues2.religion));
                    profile2.putString("smoking", TulipUtils.getSmokingStatus(profileValues2.smoking));

                    if(profileValues2.question1 == null) {
                        profile2.putString("question1", "");
                    } else {
                        profile2.putString("question1", profileValues2.question1);
                    }

                    if(profileValues2.question2 == null) {
                        profile2.putString("question2", "");
                    } else {
                        profile2.putString("question2", profileValues2.question2);
                    }

                    if(profileValues2.question3 == null) {
                        profile2.putString("question3", "");
                    } else {
                        profile2.putString("question3", profileValues2.question3);
                    }

                    profile2.putString("region", profileValues2.regionText);

                    // The result screen gets both bundles and three flags: isFree as chosen in
                    // checkExtraSearch, isRetried set to true, and isFirstTime from newInstance.
                    // It is started for a result through the host activity with request code 1112.
                    Intent intent = new Intent(activity, SearchResultActivity.class);
                    intent.putExtra("result1", profile1);
                    intent.putExtra("result2", profile2);
                    intent.putExtra("isFree", isFree);
                    intent.putExtra("isRetried", true);
                    intent.putExtra("isFirstTime", isFirstTime);
                    activity.startActivityForResult(intent, 1112);

                    // When a free search was available, setFree(false) is called and the button
                    // image is redrawn from the preference before the dialog closes.
                    if(AppPreferences.isFreeSearch()) {
                        AppPreferences.setFree(false);
                        updateSearchButtonImage();
                    }
                    dismiss();
                } else {
                    // Any count other than two is treated as an empty search. An analytics event
                    // records the question ids of the stored filter answers, the verified status
                    // and the free flag, with price 0 when free and 3 otherwise.
                    TulipAmpli.track("search: search performed", new HashMap<String, Object>() {{
                        put("questions", new JSONArray() {{
                            for(UserFilterValue filterValue : AppPreferences.getFilterAnswers()) {
                                put(filterValue.answer.question.id);
                            }
                        }});
                        put("user verified status", AppPreferences.getUserVerified());
                        put("is free", isFree);
                        put("is retried", true);
                        put("is successful", false);
                        put("price", isFree ? 0 : 3);
                    }});
                    // A second event is named by free or paid and by whether
                    // TulipUtils.isInPrimaryList() holds, which gives four possible names.
                    if(isFree) {
                        if(TulipUtils.isInPrimaryList()) {
                            trackEvent("Search", "retry_search_free_fail_bench");
                        } else {
                            trackEvent("Search", "retry_search_free_fail_normal");
                        }
                    } else {
                        if(TulipUtils.isInPrimaryList()) {
                            trackEvent("Search", "retry_search_pay_fail_bench");
                        } else {
                            trackEvent("Search", "retry_search_pay_fail_normal");
                        }
                    }

                    TulipUtils.showAlertDialog(activity, activity.getString(R.string.retry_no_search_result));
                }

                // Runs after both branches, so the controls are unlocked even after a successful
                // result has dismissed the dialog.
                hideLoading();
            }
        });
    }

    private void updateSearchButtonImage() {
        // Callbacks may arrive after the view is gone, so the image is changed only while a view
        // exists and isAdded() holds.
        if(view != null && isAdded()) {
            // The free variant of the search image is shown while isFreeSearch() returns true.
            if (AppPreferences.isFreeSearch()) {
                ((ImageView) view.findViewById(R.id.search_user_button_image)).setImageResource(R.drawable.search_text_white_on_trans_free);
            } else {
                ((ImageView) view.findViewById(R.id.search_user_button_image)).setImageResource(R.drawable.search_text_white_on_trans);
            }
        }
    }

    /**
     * Disables the search button and all three sliders, so the conditions cannot change while a
     * request is in flight; hideLoading reverses exactly these steps.
     */
    private void showLoading() {
        loadingSpinner.setVisibility(View.VISIBLE);
        userButton.setEnabled(false);
        loginSeekBar.setEnabled(false);
        ageSeekBar.setEnabled(false);
        distanceSeekBar.setEnabled(false);
    }

    /**
     * Refreshes the balance, then decides how the search is paid for: a free search runs at once,
     * and otherwise the user needs at least the search price and must confirm.
     */
    private void checkExtraSearch() {
        TULIP.getReporter().checkBalance(new ResultCallback() {
            @Override
            public void onFail(TulipType result) {
                hideLoading();
                if(activity != null && isAdded()) {
                    TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onSuccess(TulipType result) {
                // The image is refreshed here so that it reflects the free-search preference as
                // read after the balance check.
                updateSearchButtonImage();

                if(AppPreferences.isFreeSearch()) {
                    // On the free path the loading state stays visible, and the callbacks of
                    // retrySearch hide it.
                    if (isAdded()) {
                        isFree = true;
                        retrySearch();
                    }
                } else {
                    // On the paid path the loading state is hidden before any dialog appears, and
                    // showLoading runs again only if the user confirms.
                    hideLoading();

                    // For example, a balance of 2 with a price of 3 shows the not-enough alert,
                    // and no search runs.
                    if (AppPreferences.getTulipAmount() < AppPreferences.getSearchPrice()) {
                        if(isAdded()) {
                            TulipUtils.showAlertDialog(activity, String.format(activity.getString(R.string.not_enough_tulip_extra_search_text_format), AppPreferences.getSearchPrice()));
                        }
                    } else {
                        if(isAdded()) {
                            TulipUtils.showConfirmDialog(activity, String.format(activity.getString(R.string.extra_search_text_format), AppPreferences.getSearchPrice()), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isFree = false;
                                    showLoading();
                                    retrySearch();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * First step of the search chain: it locks the controls, reloads the user, and routes on the
     * user's verified value.
     */
    private void checkUserAndSearch() {
        showLoading();

        TULIP.getReporter().getMyUser(new ResultCallback() {
            @Override
            public void onFail(TulipType result) {
                hideLoading();
                if(activity != null && isAdded()) {
                    TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onSuccess(TulipType result) {
                user = (TulipUser) result;

                // A verified value found in group7Ids or group6Ids allows searching, and the flow
                // continues to the balance check.
                boolean canSearch =
                        (Constants.group7Ids.contains(user.verified) || Constants.group6Ids.contains(user.verified));
                if(canSearch) {
                    checkExtraSearch();
                    return;
                }

                // A verified value of 11 stops with the suspended toast and leaves the dialog
                // open.
                if(user.verified == 11) {
                    hideLoading();
                    TulipUtils.showToast(activity, activity.getString(R.string.verified_suspended));
                    return;
                }

                // Any other verified value gets an intent from createIntentForState; the controls
                // are unlocked, that activity is started, and closeActivity is called.
                Intent intent = TulipUtils.createIntentForState(user.verified, activity);
                hideLoading();
                activity.startActivity(intent);
                closeActivity();
            }
        });
    }

    /**
     * Called by each failure callback and after each search result, so the controls do not stay
     * disabled once a request ends.
     */
    private void hideLoading() {
        loadingSpinner.setVisibility(View.GONE);
        userButton.setEnabled(true);
        loginSeekBar.setEnabled(true);
        ageSeekBar.setEnabled(true);
        distanceSeekBar.setEnabled(true);
    }

    /**
     * Compares the current conditions with the values saved by the last retrySearch. Both start at
     * 0, so before any slider moves the answer is true; moving login from 0 to position 1 makes it
     * false.
     */
    private boolean isConditionUnchanged() {
        // Every condition at "no limit" always counts as changed
        if(loginCondition > loginMax && ageCondition > ageMax && distanceCondition > distanceMax) {
            return false;
        }
        // A difference in any one condition is enough. Moving a slider away and back to its saved
        // position counts as unchanged.
        return loginCondition == savedLoginCondition && ageCondition == savedAgeCondition && distanceCondition == savedDistanceCondition;
    }
}
