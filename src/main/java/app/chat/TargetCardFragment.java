/*
 * Shows one candidate's summary card and runs the flow for opening it. On creation it fires three
 * requests: the user's own filter values, the answers the candidate shares, and the answers that
 * differ. Each callback stores its list and calls populateCard, which draws only once all three
 * lists exist. Tabs switch between the essay, value and profile panes. The select button routes by
 * the user's verified status and the free-card flag to one of three places: a blocking dialog,
 * confirmSelectionAndOpen (a new search-history record), or checkSelectionAndOpen, which checks
 * selection state and balance before openCard marks the existing record selected and opens
 * CardDetailActivity.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.alsarel.tulip.Activity.CardDetailActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.SearchHistory;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserFilterValue;
import com.alsarel.tulip.Type.UserFilterValues;

import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TextSpanner;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetCardFragment extends BaseFragment {

    /**
     * Callback for a host that wants the number of answers the candidate shares; loadFilterData
     * calls it once with the size of checkedFilterValues, then clears it.
     */
    public interface FilterCountListener {
        void onCountReceived(int filterCount);
    }

    /**
     * Candidate data read by key (user, name, comment, region, job, educationLevel, religion,
     * smoking, question1, verified, search_history_id); openCard and confirmSelectionAndOpen add
     * match_history_id before passing it to CardDetailActivity as the "profile" extra.
     */
    Bundle cardBundle;
    /**
     * Chooses the free confirmation path in onSelectClick and the price property (0 when true, 1
     * when false) in TrackingProperties.
     */
    boolean freeCard = false;

    /**
     * The current user's own filter values; each entry becomes one row of the value pane.
     */
    private ArrayList<UserFilterValue> filterValues;

    /**
     * Answers the candidate shares with the user, from getSameFilterAnswers; rows found here get
     * the checked bullet.
     */
    private ArrayList<UserFilterValue> checkedFilterValues;
    /**
     * Answers that differ, from getDifferentFilterAnswers; rows found here, and not in the checked
     * list, get the unchecked bullet.
     */
    private ArrayList<UserFilterValue> uncheckedFilterValues;
    /**
     * Set in onAttach when the host implements the interface; set back to null after its one
     * report.
     */
    FilterCountListener filterCountListener;

    /**
     * Stores the bundle and flag directly in fields, not in fragment arguments; when the bundle is
     * null, loadFilterData falls back to the activity intent's "result1" extra.
     */
    public static TargetCardFragment newInstance(Bundle cardBundle, boolean mIsFreeCard) {
        TargetCardFragment fragment = new TargetCardFragment();
        fragment.cardBundle = cardBundle;
        fragment.freeCard = mIsFreeCard;
        return fragment;
    }

    private LinearLayout guideBox;
    private LinearLayout targetCardWrapper;

    private View summaryComponent;
    private TextView essayTabTitle;
    private View essayTabIndicator;
    private TextView valueTabTitle;
    private View valueTabIndicator;
    private TextView profileTabTitle;
    private View profileTabIndicator;
    private View essayComponent;
    private LinearLayout valueWrapper;
    private View profileComponent;

    private Button selectButton;

    private ImageView profileImage;
    private ImageView photoAuthMark;
    private TextView nicknameText;
    private TextView profileBasicText;
    private TextView commentText;

    private TextView essayQuestionText;
    private TextView essayAnswerText;

    /**
     * populateCard hides profileRow1 and shows profileRow1Extra with its variable and fixed parts
     * in its place.
     */
    private TextView profileRow1;
    private ConstraintLayout profileRow1Extra;
    private TextView profileRow1Variable;
    private TextView profileRow1Fixed;
    private TextView profileRow2;
    private TextView profileRow3;
    private TextView profileRow4;
    private TextView profileRow5;

    /**
     * Fills the card's views from cardBundle and the three filter lists. It is called from each of
     * the three load callbacks and from onViewCreated. It returns early until the fragment is
     * added and all three lists are non-null, so only the call that completes the set draws.
     * Example: if own values and shared answers arrive first, both calls stop at the second guard,
     * and the different-answers callback then draws the card. It uses the views looked up by
     * bindViews.
     */
    private void populateCard() {
        if (!isAdded()) {
            return;
        }

        if (filterValues == null || checkedFilterValues == null || uncheckedFilterValues == null) {
            return;
        }

        int userId = cardBundle.getInt("user");

        // The candidate id picks the background colour through getPaletteColor; the image is
        // always the question-mark placeholder, not a photo.
        profileImage.setBackgroundColor(TulipUtils.getPaletteColor(activity, userId));
        profileImage.setImageResource(R.drawable.profile_question_mark);
        commentText.setText(cardBundle.getString("comment"));
        nicknameText.setText(cardBundle.getString("name"));

        String region = cardBundle.getString("region");
        // Region comes from the bundle through replace(); the age label gets the lock drawable and
        // gray colour instead of a value, and the vertical-bar text is given an image.
        TextSpanner.create(activity, profileBasicText, getString(R.string.profile_basic))
                .addImage(getString(R.string.age), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
                .colorText(getString(R.string.age), R.color.gray_b4)
                .replace(getString(R.string.region), region)
                .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
                .display();

        // Row 1 is shown as two views: a variable part carrying the job and a fixed part with the
        // locked work label.
        profileRow1.setVisibility(View.GONE);
        profileRow1Extra.setVisibility(View.VISIBLE);
        // Row 3 carries the locked school and major labels and is held to one line.
        profileRow3.setMaxLines(1);

        String job = cardBundle.getString("job");
        String educationLevel = cardBundle.getString("educationLevel");
        String religion = cardBundle.getString("religion");
        String smoking = cardBundle.getString("smoking");

        TextSpanner.create(activity, profileRow1Variable, getString(R.string.profile_row_1_variable))
                .replace(getString(R.string.job), job)
                .display();
        TextSpanner.create(activity, profileRow1Fixed, getString(R.string.profile_row_1_fixed))
                .addImage(getString(R.string.work), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
                .colorText(getString(R.string.work), R.color.gray_b4)
                .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
                .display();
        TextSpanner.create(activity, profileRow2, getString(R.string.profile_row_2))
                .replace(getString(R.string.education), educationLevel)
                .display();
        TextSpanner.create(activity, profileRow3, getString(R.string.profile_row_3))
                .addImage(getString(R.string.school), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
                .colorText(getString(R.string.school), R.color.gray_b4)
                .addImage(getString(R.string.major), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
                .colorText(getString(R.string.major), R.color.gray_b4)
                .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
                .display();
        // Height is shown only as a locked gray label; no height value is read from the bundle.
        TextSpanner.create(activity, profileRow4, getString(R.string.profile_row_4))
                .addImage(getString(R.string.height), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
                .colorText(getString(R.string.height), R.color.gray_b4)
                .display();
        // Religion and smoking both come from the bundle and are substituted into the same
        // template.
        TextSpanner.create(activity, profileRow5, getString(R.string.profile_row_5))
                .replace(getString(R.string.religion), religion)
                .replace(getString(R.string.smoking), smoking)
                .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
                .display();

        // The question is a fixed resource string with a "Q. " prefix; only the answer comes from
        // the candidate's bundle.
        essayQuestionText.setText("Q. " + getString(R.string.essay_question_1));
        essayAnswerText.setText(cardBundle.getString("question1"));

        // populateCard can run more than once, for example on a recreated view, so old rows are
        // cleared first; without this each filter would be listed again.
        valueWrapper.removeAllViews();

        for (UserFilterValue filterValue : filterValues) {

            // Inflated without a parent; addView at the end of the loop attaches the row.
            View filterRow = getLayoutInflater().inflate(R.layout.component_target_value_item, null);

            ImageView checkedBullet = filterRow.findViewById(R.id.filter_bullet_checked);
            ImageView uncheckedBullet = filterRow.findViewById(R.id.filter_bullet_unchecked);
            ImageView unknownBullet = filterRow.findViewById(R.id.filter_bullet_unknown);
            TextView filterText = filterRow.findViewById(R.id.filter_text);
            // The lookup order sets the bullet: checked list first, then unchecked, else unknown
            // with the user's own option text. A filter present in both lists therefore shows as
            // checked.
            if (TulipUtils.hasSameQuestion(checkedFilterValues, filterValue)) {
                filterText.setText(TulipUtils.findMatchingOptionText(checkedFilterValues, filterValue));
                checkedBullet.setVisibility(View.VISIBLE);
            } else if (TulipUtils.hasSameQuestion(uncheckedFilterValues, filterValue)) {
                filterText.setText(TulipUtils.findMatchingOptionText(uncheckedFilterValues, filterValue));
                uncheckedBullet.setVisibility(View.VISIBLE);
            } else {
                filterText.setText(filterValue.answer.optionText);
                unknownBullet.setVisibility(View.VISIBLE);
            }
            valueWrapper.addView(filterRow);
        }

        // Listeners are reattached on every full populate, replacing earlier ones, and the card
        // always reopens on the essay tab.
        essayTabTitle.setOnClickListener(this::onEssayTabClick);
        valueTabTitle.setOnClickListener(this::onValueTabClick);
        profileTabTitle.setOnClickListener(this::onProfileTabClick);
        selectButton.setOnClickListener(this::onSelectClick);

        selectTab("essay");

        // Reveals the wrapper that bindViews hid and clears the fullscreen state set at the start
        // of loadFilterData.
        targetCardWrapper.setVisibility(View.VISIBLE);

        setFullscreen(false);
    }

    /**
     * Shows one of three panes with a black title and a visible indicator, and grays and hides the
     * other two. Names are compared with contentEquals; any name other than essay, value or
     * profile changes nothing.
     */
    private void selectTab(String tabName) {
        if (tabName.contentEquals("essay")) {
            essayComponent.setVisibility(View.VISIBLE);
            valueWrapper.setVisibility(View.GONE);
            profileComponent.setVisibility(View.GONE);
            essayTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.black));
            valueTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.gray_cb));
            profileTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.gray_cb));

            essayTabIndicator.setVisibility(View.VISIBLE);
            valueTabIndicator.setVisibility(View.GONE);
            profileTabIndicator.setVisibility(View.GONE);
        } else if (tabName.contentEquals("value")) {
            essayComponent.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.VISIBLE);
            profileComponent.setVisibility(View.GONE);
            essayTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.gray_cb));
            valueTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.black));
            profileTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.gray_cb));

            essayTabIndicator.setVisibility(View.GONE);
            valueTabIndicator.setVisibility(View.VISIBLE);
            profileTabIndicator.setVisibility(View.GONE);
        } else if (tabName.contentEquals("profile")) {
            essayComponent.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.GONE);
            profileComponent.setVisibility(View.VISIBLE);
            essayTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.gray_cb));
            valueTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.gray_cb));
            profileTabTitle.setTextColor(ContextCompat.getColor(activity, R.color.black));

            essayTabIndicator.setVisibility(View.GONE);
            valueTabIndicator.setVisibility(View.GONE);
            profileTabIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paid path: requests the pair-selection state for the card's search_history_id. On status 0,
     * a true "selected" goes on to the balance check and a false one offers an open through
     * openCard(true). Status 2 shows the suspended toast, and any other status shows the
     * wrong-request toast. Both onFailure overloads and a JSONException clear fullscreen, but the
     * JSON error shows no toast.
     */
    private void checkSelectionAndOpen() {

        setFullscreen(true);

        TULIP.getReporter().checkPairSelected(cardBundle.getString("search_history_id"),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        setFullscreen(false);
                        TulipUtils.showToast(activity, getString(R.string.network_error_retry));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        setFullscreen(false);
                        TulipUtils.showToast(activity, getString(R.string.network_error_retry));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            if (response.getInt("status") == 0) {
                                boolean selected = response.getBoolean("selected");
                                if (selected) {
                                    checkTulipBalance();
                                } else {
                                    // The dialog's click runs openCard(true), so this open is
                                    // tracked as free even on the paid path.
                                    TulipUtils.showConfirmDialog(activity, getString(R.string.select_free_extra_warning), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            openCard(true);
                                        }
                                    });
                                }
                            } else if (response.getInt("status") == 2) {
                                setFullscreen(false);
                                TulipUtils.showToast(activity, getString(R.string.target_suspended));
                            } else {
                                setFullscreen(false);
                                TulipUtils.showToast(activity, getString(R.string.wrong_request));
                            }
                        } catch (JSONException e) {
                            setFullscreen(false);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Free path, reached from ConfirmSelectionListener and so package-private. It posts a new
     * search-history record for the current user and the candidate, then puts selected=true on
     * that record, using the last path segment of the returned url as its id. Only when both calls
     * succeed does it track a free open, copy any match-history id into cardBundle, start
     * CardDetailActivity and close the host.
     */
    final void confirmSelectionAndOpen() {

        setFullscreen(true);

        TULIP.getReporter().postSearchHistory(String.valueOf(AppPreferences.getUserMe()), String.valueOf(cardBundle.getInt("user")),
                new ResultCallback() {
                    @Override
                    public void onFail(TulipType type) {
                        setFullscreen(false);
                        TulipUtils.showToast(activity, getString(R.string.network_error_retry));
                    }

                    @Override
                    public void onSuccess(TulipType type) {
                        // With a null result nothing further happens and the second request is not
                        // sent.
                        if (type != null) {
                            SearchHistory searchHistory = (SearchHistory) type;

                            Map<String, String> map = new HashMap<>();
                            map.put("selected", String.valueOf(true));
                            app.getReporter().putSearchHistory(TulipUtils.getLastPathSegment(searchHistory.url), map, new ResultCallback() {
                                @Override
                                public void onFail(TulipType type) {
                                    setFullscreen(false);
                                    TulipUtils.showToast(activity, getString(R.string.network_error_retry));
                                }

                                @Override
                                public void onSuccess(TulipType type) {
                                    trackCardOpen(true);

                                    SearchHistory searchHistory = (SearchHistory) type;

                                    // Only a non-empty match-history url is reduced to its last
                                    // segment and stored, so CardDetailActivity gets
                                    // match_history_id only when the response carries one.
                                    if (!TextUtils.isEmpty(searchHistory.matchHistory)) {
                                        cardBundle.putString("match_history_id", TulipUtils.getLastPathSegment(searchHistory.matchHistory));
                                    }

                                    Intent intent = new Intent(activity, CardDetailActivity.class);
                                    intent.putExtra("profile", cardBundle);

                                    // The detail screen is started before the host is closed.
                                    startActivity(intent);
                                    setFullscreen(false);
                                    closeActivity();
                                }
                            });
                        }
                    }
                });
    }


    /**
     * Fetches the user's tulip balance and compares it with AppPreferences.getSelectPrice().
     * Example: with a price of 3, a balance of 3 or more shows a confirm dialog that leads to
     * openCard(false), while a balance of 2 clears fullscreen and shows a dialog whose button
     * restarts the main activity. Network failures and a missing or non-integer "tulip" field
     * clear fullscreen.
     */
    private void checkTulipBalance() {
        TULIP.getReporter().getUserTulip(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setFullscreen(false);
                TulipUtils.showToast(activity, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setFullscreen(false);
                TulipUtils.showToast(activity, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int tulip = response.getInt("tulip");
                    if (tulip >= AppPreferences.getSelectPrice()) {
                        // The message joins a literal prefix, the current price and a resource
                        // suffix into one string, so the shown price follows the stored
                        // preference.
                        TulipUtils.showConfirmDialog(activity, "\ucd94\uac00 \uce74\ub4dc \uc624\ud508 \uc2dc \ud2a4\ub9bd " + String.valueOf(AppPreferences.getSelectPrice()) + getString(R.string.select_extra_warning), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openCard(false);
                            }
                        });
                    } else {
                        setFullscreen(false);
                        TulipUtils.showConfirmDialog(activity, "\ud2a4\ub9bd " + String.valueOf(AppPreferences.getSelectPrice()) + getString(R.string.not_enough_tulip_select_extra), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TulipUtils.restartMainActivity(activity);
                            }
                        });
                    }
                } catch (JSONException e) {
                    setFullscreen(false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marks the card's existing search_history_id as selected, unlike confirmSelectionAndOpen,
     * which creates a new record. On success it tracks the open with the given flag, stores any
     * match-history id, sets RESULT_OK on the host, launches CardDetailActivity with request code
     * 1113, and then closes the host.
     */
    private void openCard(boolean isFreeCard) {

        setFullscreen(true);

        Map<String, String> map = new HashMap<>();
        map.put("selected", String.valueOf(true));
        TULIP.getReporter().putSearchHistory(cardBundle.getString("search_history_id"), map, new ResultCallback() {
            @Override
            public void onFail(TulipType type) {
                setFullscreen(false);
                TulipUtils.showToast(activity, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType type) {
                trackCardOpen(isFreeCard);

                SearchHistory searchHistory = (SearchHistory) type;

                if (!TextUtils.isEmpty(searchHistory.matchHistory)) {
                    cardBundle.putString("match_history_id", TulipUtils.getLastPathSegment(searchHistory.matchHistory));
                }

                Intent intent = new Intent(activity, CardDetailActivity.class);
                intent.putExtra("profile", cardBundle);
                setFullscreen(false);

                // Set before closeActivity runs, so the result is in place when the host closes.
                activity.setResult(Activity.RESULT_OK);

                startActivityForResult(intent, 1113);

                closeActivity();
            }
        });
    }

    /**
     * Maps two flags onto four event names in the Search category: free or pay from isFreeCard,
     * bench or normal from TulipUtils.isInPrimaryList(). Example: a paid open while
     * isInPrimaryList() is false logs card_open_pay_normal.
     */
    private void trackCardOpen(boolean isFreeCard) {
        if (isFreeCard) {
            if (TulipUtils.isInPrimaryList()) {
                trackEvent("Search", "card_open_free_bench");
            } else {
                trackEvent("Search", "card_open_free_normal");
            }
        } else {
            if (TulipUtils.isInPrimaryList()) {
                trackEvent("Search", "card_open_pay_bench");
            } else {
                trackEvent("Search", "card_open_pay_normal");
            }
        }
    }

    /**
     * Each tab handler logs an analytics event, then switches the pane.
     */
    private void onEssayTabClick(View view) {
        TulipAmpli.track("search: summary card essay viewed");

        selectTab("essay");
    }

    private void onValueTabClick(View view) {
        TulipAmpli.track("search: summary card value viewed");

        selectTab("value");
    }

    private void onProfileTabClick(View view) {
        TulipAmpli.track("search: summary card profile viewed");

        selectTab("profile");
    }

    /**
     * Logs the attempt first, so every press is tracked even when it is blocked. A user whose
     * verified status is 101 or more gets an OK dialog whose button sets result 5556 and closes
     * the host. Otherwise a free card asks for confirmation before confirmSelectionAndOpen. A paid
     * card goes on to checkSelectionAndOpen only when the candidate's "verified" value is in
     * Constants.group7Ids, and otherwise shows the suspended toast.
     */
    private void onSelectClick(View view) {

        TulipAmpli.track("search: card open performed", new TrackingProperties(this));

        if (AppPreferences.getUserVerified() >= 101) {
            TulipUtils.showOkDialog(activity, getString(R.string.select_bench_warning), new CancelWarningListener(this));
            // Returning here keeps the free and paid paths from also running for these users.
            return;
        }

        if (freeCard) {
            TulipUtils.showConfirmDialog(activity, activity.getString(R.string.select_result_warning), new ConfirmSelectionListener(this));
        } else {
            if (Constants.group7Ids.contains(cardBundle.getInt("verified"))) {
                checkSelectionAndOpen();
            } else {
                TulipUtils.showToast(activity, getString(R.string.target_suspended));
            }
        }
    }

    /**
     * Only inflates the layout and keeps it in rootView, which bindViews reads; the views are
     * bound in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_target_card, container, false);
        return rootView;
    }

    /**
     * A null cardBundle here means loadFilterData found none in onCreate and has already called
     * closeActivity, so nothing is bound or drawn.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAdded()) {
            if (cardBundle != null) {
                bindViews();
                populateCard();
            }
        }
        // The data itself is loaded once, from onCreate; a recreated view is filled from it above.
    }

    /**
     * Looks up the card views from rootView, so it must run after onCreateView. It also shows the
     * guide box only when the current user's verified status is in Constants.group6Ids.
     */
    protected void bindViews() {
        guideBox = rootView.findViewById(R.id.guide_box);
        targetCardWrapper = rootView.findViewById(R.id.target_card_wrapper);
        summaryComponent = rootView.findViewById(R.id.summary_component);
        essayTabTitle = rootView.findViewById(R.id.essay_tab_title);
        essayTabIndicator = rootView.findViewById(R.id.essay_tab_indicator);
        valueTabTitle = rootView.findViewById(R.id.value_tab_title);
        valueTabIndicator = rootView.findViewById(R.id.value_tab_indicator);
        profileTabTitle = rootView.findViewById(R.id.profile_tab_title);
        profileTabIndicator = rootView.findViewById(R.id.profile_tab_indicator);
        essayComponent = rootView.findViewById(R.id.essay_component);
        valueWrapper = rootView.findViewById(R.id.value_wrapper);
        profileComponent = rootView.findViewById(R.id.profile_component);

        selectButton = rootView.findViewById(R.id.select_button);

        profileImage = rootView.findViewById(R.id.profile_image);
        photoAuthMark = rootView.findViewById(R.id.photo_auth_mark);
        nicknameText = rootView.findViewById(R.id.nickname);
        profileBasicText = rootView.findViewById(R.id.profile_basic);
        commentText = rootView.findViewById(R.id.comment);

        essayQuestionText = rootView.findViewById(R.id.essay_question_text);
        essayAnswerText = rootView.findViewById(R.id.essay_answer_text);

        profileRow1 = rootView.findViewById(R.id.profile_row_1);
        profileRow1Extra = rootView.findViewById(R.id.profile_row_1_extra);
        profileRow1Variable = rootView.findViewById(R.id.profile_row_1_variable);
        profileRow1Fixed = rootView.findViewById(R.id.profile_row_1_fixed);
        profileRow2 = rootView.findViewById(R.id.profile_row_2);
        profileRow3 = rootView.findViewById(R.id.profile_row_3);
        profileRow4 = rootView.findViewById(R.id.profile_row_4);
        profileRow5 = rootView.findViewById(R.id.profile_row_5);

        if (Constants.group6Ids.contains(AppPreferences.getUserVerified())) {
            guideBox.setVisibility(View.VISIBLE);
        } else {
            guideBox.setVisibility(View.GONE);
        }

        // shown again once the card data has been populated
        targetCardWrapper.setVisibility(View.GONE);
    }

    /**
     * Resolves cardBundle, then fires three independent requests whose callbacks each store one
     * list and call populateCard. The order in which they finish doesn't matter, because
     * populateCard waits for all three. With no bundle from newInstance or from the intent's
     * "result1" extra, it clears fullscreen and closes at once. Any failure closes the host, with
     * a toast only while the fragment is added, since getString needs an attached fragment.
     */
    protected void loadFilterData() {
        setFullscreen(true);

        if (cardBundle == null) {
            cardBundle = activity.getIntent().getBundleExtra("result1");
            if (cardBundle == null) {
                setFullscreen(false);
                closeActivity();
                return;
            }
        }

        TULIP.getReporter().getUserFilterValues(new ResultCallback() {
            @Override
            public void onFail(TulipType type) {
                if (isAdded()) {
                    TulipUtils.showToast(activity, getString(R.string.network_error_retry));
                }
                closeActivity();
            }

            @Override
            public void onSuccess(TulipType type) {
                UserFilterValues filters = (UserFilterValues) type;
                filterValues = filters.filters;

                populateCard();
            }
        });

        // Both answer lookups send the candidate's integer id as a string.
        TULIP.getReporter().getSameFilterAnswers(String.valueOf(cardBundle.getInt("user")),
                new ResultCallback() {
                    @Override
                    public void onFail(TulipType type) {
                        if (isAdded()) {
                            TulipUtils.showToast(activity, getString(R.string.network_error_retry));
                        }
                        closeActivity();
                    }

                    @Override
                    public void onSuccess(TulipType type) {

                        UserFilterValues filters = (UserFilterValues) type;
                        checkedFilterValues = filters.filters;

                        // Reports the count once, then drops the listener so later calls cannot
                        // report again. Example: four shared answers give onCountReceived(4).
                        if (filterCountListener != null) {
                            filterCountListener.onCountReceived(checkedFilterValues.size());
                            filterCountListener = null;
                        }

                        populateCard();
                    }
                });

        TULIP.getReporter().getDifferentFilterAnswers(String.valueOf(cardBundle.getInt("user")),
                new ResultCallback() {
                    @Override
                    public void onFail(TulipType type) {
                        if (isAdded()) {
                            TulipUtils.showToast(activity, getString(R.string.network_error_retry));
                        }
                        closeActivity();
                    }

                    @Override
                    public void onSuccess(TulipType type) {
                        UserFilterValues filters = (UserFilterValues) type;
                        uncheckedFilterValues = filters.filters;

                        populateCard();
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that wants the checked-filter count (the search result screen) registers here.
        if (context instanceof FilterCountListener) {
            filterCountListener = (FilterCountListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run at this point, so filterCountListener is set before the
        // shared-answers request can complete.
        loadFilterData();
    }
}
