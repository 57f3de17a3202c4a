/*
 * Shows the user's search history in a fragment as two lists of profile rows: those marked
 * selected and the rest. loadHistories asks the reporter for the history values and, on success,
 * stores them in histories and calls showHistories. showHistories rebuilds both lists from scratch
 * and switches between the list view and the empty view. bindProfile fills each row, tags the view
 * with its profile and attaches a click handler that packs the profile into a Bundle and starts
 * one of two activities, chosen by the selected flag. The wrapper fields must be looked up in
 * onViewCreated before showHistories runs.
 */
package app.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ResultCallback;
import app.util.TextSpanner;
import app.util.TulipUtils;

import com.alsarel.tulip.Activity.CardDetailActivity;
import com.alsarel.tulip.Activity.OneSearchHistoryActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.SearchHistory;
import com.alsarel.tulip.Type.SearchHistoryValue;
import com.alsarel.tulip.Type.SearchHistoryValues;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserProfileValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchHistoryFragment extends BaseFragment {
    /**
     * Null until the first successful load, and onViewCreated uses that null to choose between
     * loading and redrawing. A null reporter result becomes an empty list.
     */
    ArrayList<SearchHistoryValue> histories;
    Map<String, View> profileViews = new HashMap<>();
    Map<String, SearchHistory> historiesById = new HashMap<>();
    Map<String, UserProfileValue> profilesById = new HashMap<>();
    private LinearLayout historyScrollWrapper;
    private LinearLayout noHistoryScrollWrapper;
    private LinearLayout selectedTitleWrapper;
    private LinearLayout selectedListWrapper;
    private LinearLayout unselectedTitleWrapper;
    private LinearLayout unselectedListWrapper;
    /**
     * Counts rows whose profile was bound during the current showHistories pass. It is reset to
     * zero at the start of each pass and compared against histories.size() in bindProfile.
     */
    int processedCount = 0;

    /**
     * Attaches an empty arguments Bundle; nothing in this class reads from it.
     */
    public static SearchHistoryFragment newInstance() {
        SearchHistoryFragment instance = new SearchHistoryFragment();
        Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the view in the inherited rootView, which onViewCreated searches for the wrapper
        // layouts. attachToRoot is false because the fragment manager adds the view itself.
        rootView = inflater.inflate(R.layout.fragment_search_history, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the activities started by the row clicks
        // redraws the lists with fresh data.
        loadHistories();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        historyScrollWrapper = (LinearLayout) rootView.findViewById(R.id.history_scroll_wrapper);
        noHistoryScrollWrapper = (LinearLayout) rootView.findViewById(R.id.no_history_scroll_wrapper);
        selectedTitleWrapper = (LinearLayout) rootView.findViewById(R.id.selected_title_wrapper);
        selectedListWrapper = (LinearLayout) rootView.findViewById(R.id.selected_list_wrapper);
        unselectedTitleWrapper = (LinearLayout) rootView.findViewById(R.id.unselected_title_wrapper);
        unselectedListWrapper = (LinearLayout) rootView.findViewById(R.id.unselected_list_wrapper);
        // The lookups above must come first because showHistories dereferences every wrapper.
        // Cached histories, for example after the view is recreated, are redrawn without a
        // request. Otherwise a load starts here, alongside the one onResume starts on first
        // display.
        if (isAdded() && rootView != null) {
            if (histories == null) {
                loadHistories();
            } else {
                showHistories();
            }
        }
    }

    /**
     * マッチング履歴をReporterから読み込む
     *
     */
    public void loadHistories() {
        // Both callbacks check isAdded because the response can arrive after the fragment has left
        // its activity. A failure only shows a retry toast and leaves histories unchanged.
        TULIP.getReporter().getSearchHistoryValues(new ResultCallback() {
            @Override
            public void onFail(TulipType returnValue) {
                if (isAdded()) {
                    TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onSuccess(TulipType result) {
                // A null result is treated as no history, so showHistories shows the empty view
                // instead of failing on a null list.
                if (result == null) {
                    histories = new ArrayList<>();
                } else {
                    SearchHistoryValues values = (SearchHistoryValues) result;
                    histories = values.histories;
                }
                if (isAdded() && rootView != null) {
                    showHistories();
                }
            }
        });
    }

    public void showHistories() {
        // Everything is reset first so that repeated calls, such as one per resume, rebuild the
        // lists instead of appending duplicate rows. Both titles start hidden.
        processedCount = 0;
        selectedTitleWrapper.setVisibility(View.GONE);
        selectedListWrapper.removeAllViews();
        unselectedTitleWrapper.setVisibility(View.GONE);
        unselectedListWrapper.removeAllViews();
        profileViews.clear();
        if (histories.size() > 0) {
            for (final SearchHistoryValue historyValue : histories) {
                // Inflated without a parent; the row is added to one of the two list wrappers
                // below once it is bound.
                View view = activity.getLayoutInflater().inflate(R.layout.layout_profile_list, null);
                TextView profileTime = (TextView) view.findViewById(R.id.profile_time);
                // The remaining time comes from showLimitTime and is set even if bindProfile later
                // returns early for a missing profile.
                profileTime.setText(TulipUtils.formatTimeLeft(activity, historyValue.showLimitTime));
                bindProfile(historyValue, view);
                // A title becomes visible only when its list receives at least one row. For
                // example, three histories that are all selected leave the unselected title
                // hidden.
                if (historyValue.selected) {
                    selectedListWrapper.addView(view);
                    selectedTitleWrapper.setVisibility(View.VISIBLE);
                } else {
                    unselectedListWrapper.addView(view);
                    unselectedTitleWrapper.setVisibility(View.VISIBLE);
                }
            }
            noHistoryScrollWrapper.setVisibility(View.GONE);
            historyScrollWrapper.setVisibility(View.VISIBLE);
        } else {
            noHistoryScrollWrapper.setVisibility(View.VISIBLE);
            historyScrollWrapper.setVisibility(View.GONE);
        }
        // Called once per pass whatever the count, including when the empty view is shown.
        setFullscreen(false);
    }

    /**
     * Fills one row from historyValue.match.profile and wires its click handler. A null profile
     * leaves the row's profile views unfilled and without a click handler, and it does not count
     * toward processedCount.
     */
    private void bindProfile(final SearchHistoryValue historyValue, View view) {
        final UserProfileValue profile = historyValue.match.profile;
        ImageView profileImage = (ImageView) view.findViewById(R.id.profile_image);
        TextView profileComment = (TextView) view.findViewById(R.id.profile_comment);
        TextView profileNickname = (TextView) view.findViewById(R.id.profile_nickname);
        TextView profileExtra = (TextView) view.findViewById(R.id.profile_extra);
        if (profile == null) return;
        {
            // No photo is loaded here: the image is a question mark drawable over a background
            // color derived from the user number.
            int color = TulipUtils.getPaletteColor(activity, profile.user);
            profileImage.setBackgroundColor(color);
            profileImage.setImageResource(R.drawable.profile_question_mark);
            profileComment.setText(profile.comment);
            profileNickname.setText(profile.name);
            String job;
            // A job object with a non-empty name wins; otherwise tempJob is shown. Both click
            // handlers repeat the same rule.
            if (profile.job != null && !TextUtils.isEmpty(profile.job.name)) {
                job = profile.job.name;
            } else {
                job = profile.tempJob;
            }
            // Builds the extra line from the profile_search_history template, using the age,
            // region, job and vertical_bar strings as markers. The age gets a lock image and a
            // gray color, region and job are replaced with this profile's values, and the vertical
            // bars are drawn as images.
            TextSpanner.create(activity, profileExtra, getString(R.string.profile_search_history))
                    .addImage(getString(R.string.age), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
                    .colorText(getString(R.string.age), R.color.gray_b4)
                    .replace(getString(R.string.region), profile.regionText)
                    .replace(getString(R.string.job), job)
                    .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE, TextSpanner.RepeatMode.RECURSIVELY)
                    .display();
            // The click handlers read the profile back from this tag, while historyValue is
            // captured from the enclosing call.
            view.setTag(profile);
            // Selected histories open CardDetailActivity with the bundle under the extra key
            // profile; the others open OneSearchHistoryActivity under result1. Both bundles carry
            // the same keys.
            if (historyValue.selected) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfileValue profile = (UserProfileValue) v.getTag();
                        Bundle bundle = new Bundle();
                        // Ids are taken as the last path segment of the history URLs.
                        // match_history_id is added only when matchHistory is non-empty.
                        bundle.putString("search_history_id", TulipUtils.getLastPathSegment(historyValue.url));
                        if (!TextUtils.isEmpty(historyValue.matchHistory)) {
                            bundle.putString("match_history_id", TulipUtils.getLastPathSegment(historyValue.matchHistory));
                        }
                        bundle.putInt("user", profile.user);
                        bundle.putInt("verified", profile.verified);
                        bundle.putInt("genderInteger", profile.genderInteger);
                        bundle.putString("region", profile.regionText);
                        bundle.putString("comment", profile.comment);
                        bundle.putString("name", profile.name);
                        if (profile.job != null && !TextUtils.isEmpty(profile.job.name)) bundle.putString("job", profile.job
                                .name);
                        else bundle.putString("job", profile.tempJob);
                        // TulipUtils turns the numeric education, religion and smoking codes into
                        // strings before they are sent.
                        bundle.putString("educationLevel", TulipUtils.getEducationStatus(profile.educationLevel));
                        bundle.putString("religion", TulipUtils.getReligionName(profile.religion));
                        bundle.putString("smoking", TulipUtils.getSmokingStatus(profile.smoking));
                        // Null questions are sent as empty strings, so the receiving activity
                        // always finds a string under each key.
                        if (profile.question1 == null) {
                            bundle.putString("question1", "");
                        } else {
                            bundle.putString("question1", profile.question1);
                        }
                        if (profile.question2 == null) {
                            bundle.putString("question2", "");
                        } else {
                            bundle.putString("question2", profile.question2);
                        }
                        if (profile.question3 == null) {
                            bundle.putString("question3", "");
                        } else {
                            bundle.putString("question3", profile.question3);
                        }
                        bundle.putString("region", profile.regionText);
                        Intent intent = new Intent(activity, CardDetailActivity.class);
                        intent.putExtra("profile", bundle);
                        // Started through the host activity, so the result is delivered to that
                        // activity under request code 1113.
                        activity.startActivityForResult(intent, 1113);
                    }
                });
            } else {
                // Same bundle as the selected branch; only the target activity and the extra key
                // differ.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfileValue profile = (UserProfileValue) v.getTag();
                        Bundle bundle = new Bundle();
                        bundle.putString("search_history_id", TulipUtils.getLastPathSegment(historyValue.url));
                        if (!TextUtils.isEmpty(historyValue.matchHistory)) {
                            bundle.putString("match_history_id", TulipUtils.getLastPathSegment(historyValue.matchHistory));
                        }
                        bundle.putInt("user", profile.user);
                        bundle.putInt("verified", profile.verified);
                        bundle.putInt("genderInteger", profile.genderInteger);
                        bundle.putString("region", profile.regionText);
                        bundle.putString("comment", profile.comment);
                        bundle.putString("name", profile.name);
                        if (profile.job != null && !TextUtils.isEmpty(profile.job.name)) bundle.putString("job", profile.job
                                .name);
                        else bundle.putString("job", profile.tempJob);
                        bundle.putString("educationLevel", TulipUtils.getEducationStatus(profile.educationLevel));
                        bundle.putString("religion", TulipUtils.getReligionName(profile.religion));
                        bundle.putString("smoking", TulipUtils.getSmokingStatus(profile.smoking));
                        if (profile.question1 == null) {
                            bundle.putString("question1", "");
                        } else {
                            bundle.putString("question1", profile.question1);
                        }
                        if (profile.question2 == null) {
                            bundle.putString("question2", "");
                        } else {
                            bundle.putString("question2", profile.question2);
                        }
                        if (profile.question3 == null) {
                            bundle.putString("question3", "");
                        } else {
                            bundle.putString("question3", profile.question3);
                        }
                        bundle.putString("region", profile.regionText);
                        Intent intent = new Intent(activity, OneSearchHistoryActivity.class);
                        intent.putExtra("result1", bundle);
                        activity.startActivityForResult(intent, 1113);
                    }
                });
            }
            // Incremented only after a full bind, so rows with a null profile are not counted.
            processedCount++;
        }
        // 全件のバインドが終わったら
        if (histories.size() == processedCount) {
            // Reached when this bind makes the count equal the list size. For example, with three
            // histories the third bound profile brings the count to 3.
            setFullscreen(false);
        }
    }

}
