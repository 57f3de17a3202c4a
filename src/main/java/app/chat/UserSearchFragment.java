/*
 * Drives the user search screen. Cached filter answers are loaded in onCreate, and the views are
 * bound either in onCreateView or later through setupViews. Each onResume refetches the filter
 * answers and the tulip balance. A search runs through checkUserVerified, then onSearchClicked,
 * then checkTulipsThenSearch, then performSearch, and each step continues only from the previous
 * step's callback. Exactly two returned profiles open SearchResultActivity; any other count logs a
 * failed search and offers a retry dialog. The isSearching flag blocks overlapping searches, and
 * setFullscreen is set while requests run and cleared on most exit paths.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SearchFilterAdapter;
import com.facebook.CallbackManager;
import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.alsarel.tulip.Activity.FilterSelectActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.SearchResultActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;
import com.alsarel.tulip.Type.UserFilterValue;
import com.alsarel.tulip.Type.UserFilterValues;
import com.alsarel.tulip.Type.UserProfileValue;
import com.alsarel.tulip.Type.UserProfileValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class UserSearchFragment extends BaseFragment implements SearchFilterAdapter.Listener {
    private LinearLayout filterWrapper;
    private LinearLayout filterEmptyWrapper;
    private RecyclerView filterRecycler;
    private SearchFilterAdapter filterAdapter;
    private LinearLayout userButton;

    /**
     * The last user fetched by checkUserVerified; its verified value decides whether the search
     * may continue.
     */
    TulipUser user;

    /**
     * Null until loadFilters runs, then replaced with the stored answers after each successful
     * fetch in onResume.
     */
    ArrayList<UserFilterValue> filters;

    /**
     * Set only after a server fetch succeeds, so the start dialog is never chosen from cached data
     * alone.
     */
    boolean filtersLoaded = false;
    /**
     * True when the search starts through searchFirstTime and false when it starts from the
     * button. It is passed to the retry dialog and the result activity.
     */
    boolean isFirstTime = false;
    /**
     * Marks whether the current search is free. It feeds the result intent, the analytics
     * properties and the event names.
     */
    boolean isFree = false;
    /**
     * Set by performSearch and cleared in both of its callbacks. checkUserVerified,
     * onSearchClicked and performSearch return early while it is true.
     */
    boolean isSearching = false;


    private void showLuckyDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        LuckyHostDialog dialog = LuckyHostDialog.newInstance();
        dialog.show(fm, null);
    }

    private void showRetryDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The retry dialog is told whether this was the first-time search.
        SearchRetryDialog dialog = SearchRetryDialog.newInstance(isFirstTime);
        dialog.show(fm, null);
    }

    private void showStartDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SearchStartDialogFragment dialog = SearchStartDialogFragment.newInstance();
        // This tag must match the lookup in dismissStartDialog.
        dialog.show(fm, "SearchStartDialogFragment");
    }

    // Filter
    private void openFilterEditor() {
        TulipAmpli.track("search: edit filter started");

        Intent intent = new Intent(activity, FilterSelectActivity.class);
        // Because the request goes through the activity, the result for request code 1111 reaches
        // the activity's onActivityResult rather than this fragment's.
        activity.startActivityForResult(intent,
                1111);
    }

    private void onSearchClicked() {
        if (isSearching) {
            return;
        }

        // With no filters saved, the search is not run; an alert offers to open the filter editor
        // instead.
        if (AppPreferences.getCurrentFilterCount() > 0) {
            checkTulipsThenSearch();
        } else {
            TulipAmpli.track("search: search requested with no filter");
            setFullscreen(false);
            TulipUtils.showAlert(activity, activity.getString(R.string.search_with_no_filter), this::onEditFilterConfirm);
        }
    }

    /**
     * Refreshes the balance first, then picks one of three paths: a free search runs at once, a
     * balance below the price offers the store, and otherwise the user is asked to confirm a paid
     * search. For example, with a price of 5, a balance of 3 leads to the store prompt, while a
     * balance of 5 or more leads to the paid confirmation.
     */
    private void checkTulipsThenSearch() {
        TULIP.getReporter().checkBalance(new ResultCallback() {
            @Override
            public void onFail(TulipType error) {
                setFullscreen(false);
                if (activity == null || !isAdded()) {
                    return;
                }
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType object) {
                updateSearchButtonImage();

                // check free search first
                AppPreferences.checkFreeSearch();
                if (AppPreferences.isFreeSearch()) {
                    // Callbacks can land after the fragment is detached, so every UI step is gated
                    // on isAdded().
                    if (isAdded()) {
                        isFree = true;
                        performSearch();
                    }
                    return;
                }

                if (AppPreferences.getTulipAmount() < AppPreferences.getSearchPrice()) {
                    if (isAdded()) {
                        setFullscreen(false);
                        // The views and listeners are rebound before the not-enough-tulips prompt
                        // is shown.
                        setupViews();
                        TulipUtils.showConfirm(activity, String.format(
                                activity.getString(R.string.not_enough_tulip_extra_search_text_format),
                                AppPreferences.getSearchPrice()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) activity).openStoreTab();
                            }
                        });
                    }
                } else {
                    if (isAdded()) {
                        setFullscreen(false);
                        TulipUtils.showConfirm(activity, String.format(
                                activity.getString(R.string.extra_search_text_format),
                                AppPreferences.getSearchPrice()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset here because an earlier free search may have left the flag
                                // true.
                                isFree = false;
                                setFullscreen(true);
                                performSearch();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fetches the current user and lets the search continue only if the verified value is in
     * group7Ids or group6Ids. The value 11 shows a suspension message; any other value opens the
     * verification screen and closes this activity.
     */
    private void checkUserVerified() {
        if (isSearching) {
            return;
        }
        setFullscreen(true);
        TULIP.getReporter().getMyUser(new ResultCallback() {
            @Override
            public void onFail(TulipType error) {
                setFullscreen(false);
                if (activity == null || !isAdded()) {
                    return;
                }
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType object) {
                if (activity == null || !isAdded()) {
                    setFullscreen(false);
                    return;
                }
                user = (TulipUser) object;
                if (!Constants.group7Ids.contains(user.verified) && !Constants.group6Ids.contains(user.verified)) {
                    if (user.verified == 11) {
                        setFullscreen(false);
                        TulipUtils.showMessage(activity, activity.getString(R.string.verified_suspended));
                    } else {
                        Intent intent = TulipUtils.getVerifyIntent(user.verified, activity);
                        setFullscreen(false);
                        activity.startActivity(intent);
                        closeActivity();
                    }
                    return;
                }
                onSearchClicked();
            }
        });
    }

    private void dismissStartDialog() {
        // Returns null when the dialog was never shown or was already removed, so the null check
        // is needed.
        SearchStartDialogFragment dialog = (SearchStartDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SearchStartDialogFragment");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * True only when the stored verified value is in group6Ids, the filters have come from the
     * server, and the list is empty.
     */
    private boolean shouldShowStartDialog() {
        boolean v = Constants.group6Ids.contains(AppPreferences.getUserVerified()) && filtersLoaded;
        if (v && filters.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Does the same work as openFilterEditor, but has the dialog-listener signature so it can be
     * passed to showAlert.
     */
    private void onEditFilterConfirm(DialogInterface dialog, int which) {
        TulipAmpli.track("search: edit filter started");

        Intent intent = new Intent(activity, FilterSelectActivity.class);
        activity.startActivityForResult(intent,
                1111);
    }

    private void onEditFilterClick(View view) {
        openFilterEditor();
    }

    private void onUserButtonClick(View view) {
        isFirstTime = false;
        checkUserVerified();
    }

    /**
     * The arguments bundle is empty; the fragment takes all its state from preferences and server
     * calls.
     */
    public static UserSearchFragment newInstance() {
        UserSearchFragment fragment = new UserSearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requests a search and turns the response into result extras. isSearching is cleared in every
     * callback branch, including when the fragment is already detached.
     */
    private void performSearch() {
        if (isSearching) {
            return;
        }
        isSearching = true;
        TULIP.getReporter().search(new ResultCallback() {
            @Override
            public void onFail(TulipType error) {
                isSearching = false;
                setFullscreen(false);
                if (activity == null || !isAdded()) {
                    return;
                }
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType object) {
                if (activity == null || !isAdded()) {
                    isSearching = false;
                    setFullscreen(false);
                    return;
                }
                UserProfileValues userProfileValues = (UserProfileValues) object;

                // Only exactly two profiles count as success; zero, one or more than two all take
                // the no-result branch.
                if (userProfileValues.profileValues.size() == 2) {
                    // success
                    UserProfileValue firstValue = userProfileValues.profileValues.get(0);
                    Bundle bundle = new Bundle();
                    bundle.putInt("user", firstValue.user);
                    bundle.putInt("genderInteger", firstValue.genderInteger);
                    bundle.putInt("verified", firstValue.verified);
                    bundle.putString("region", firstValue.regionText);
                    bundle.putString("comment", firstValue.comment);
                    bundle.putString("name", firstValue.name);
                    // Uses the job name when a job exists and its name is non-empty, and falls
                    // back to tempJob otherwise. For example, job null gives tempJob.
                    bundle.putString("job",
                            firstValue.job != null && !TextUtils.isEmpty(firstValue.job.name) ?
                                    firstValue.job.name :
                                    firstValue.tempJob);
                    bundle.putString("educationLevel", TulipUtils.getEducationLevelText(firstValue.educationLevel));
                    bundle.putString("religion", TulipUtils.getReligionText(firstValue.religion));
                    bundle.putString("smoking", TulipUtils.getSmokingText(firstValue.smoking));
                    // Null answers are stored as empty strings, so the result screen always gets a
                    // non-null value for each question key.
                    if (firstValue.question1 == null) {
                        bundle.putString("question1", "");
                    } else {
                        bundle.putString("question1", firstValue.question1);
                    }
                    if (firstValue.question2 == null) {
                        bundle.putString("question2", "");
                    } else {
                        bundle.putString("question2", firstValue.question2);
                    }
                    if (firstValue.question3 == null) {
                        bundle.putString("question3", "");
                    } else {
                        bundle.putString("question3", firstValue.question3);
                    }
                    // This writes the same region value under the same key again.
                    bundle.putString("region", firstValue.regionText);

                    // The second profile fills a separate bundle with the same keys, so both
                    // results are read the same way.
                    UserProfileValue secondValue = userProfileValues.profileValues.get(1);
                    Bundle bundle1 = new Bundle();

                    bundle1.putInt("user", secondValue.user);
                    bundle1.putInt("genderInteger", secondValue.genderInteger);
                    bundle1.putInt("verified", secondValue.verified);
                    bundle1.putString("region", secondValue.regionText);
                    bundle1.putString("comment", secondValue.comment);
                    bundle1.putString("name", secondValue.name);
                    bundle1.putString("job",
                            secondValue.job != null && !TextUtils.isEmpty(secondValue.job.name) ?
                                    secondValue.job.name :
                                    secondValue.tempJob);
                    bundle1.putString("educationLevel", TulipUtils.getEducationLevelText(secondValue.educationLevel));
                    bundle1.putString("religion", TulipUtils.getReligionText(secondValue.religion));
                    bundle1.putString("smoking", TulipUtils.getSmokingText(secondValue.smoking));
                    if (secondValue.question1 == null) {
                        bundle1.putString("question1", "");
                    } else {
                        bundle1.putString("question1", secondValue.question1);
                    }
                    if (secondValue.question2 == null) {
                        bundle1.putString("question2", "");
                    } else {
                        bundle1.putString("question2", secondValue.question2);
                    }
                    if (secondValue.question3 == null) {
                        bundle1.putString("question3", "");
                    } else {
                        bundle1.putString("question3", secondValue.question3);
                    }
                    bundle1.putString("region", secondValue.regionText);

                    Intent intent = new Intent(activity, SearchResultActivity.class);
                    // The profiles go under result1 and result2, and the result comes back with
                    // request code 1112.
                    intent.putExtra("result1", bundle);
                    intent.putExtra("result2", bundle1);
                    intent.putExtra("isFree", isFree);
                    intent.putExtra("isRetried", false);
                    intent.putExtra("isFirstTime", isFirstTime);
                    activity.startActivityForResult(intent, 1112);

                    // The free search is used up only on success; a search with no result leaves
                    // it available.
                    if (AppPreferences.isFreeSearch()) {
                        AppPreferences.setFree(false);
                        updateSearchButtonImage();
                    }
                } else {
                    // No result
                    TulipAmpli.track("search: search performed", new HashMap<String, Object>() {{
                        put("questions", new JSONArray() {{
                            for (UserFilterValue value1 : AppPreferences.getFilterAnswers()) {
                                put(value1.answer.question.id);
                            }
                        }});
                        put("user verified status", AppPreferences.getUserVerified());
                        put("is free", isFree);
                        put("is retried", false);
                        put("is successful", false);
                        // The logged price is a fixed 3 for paid searches, not the value from
                        // getSearchPrice.
                        put("price", isFree ? 0 : 3);
                    }});

                    // Four event names cover every pair of free or paid with bench or normal user.
                    if (isFree) {
                        if (TulipUtils.isBenchUser()) {
                            trackEvent("Search", "search_free_fail_bench");
                        } else {
                            trackEvent("Search", "search_free_fail_normal");
                        }
                    } else {
                        if (TulipUtils.isBenchUser()) {
                            trackEvent("Search", "search_pay_fail_bench");
                        } else {
                            trackEvent("Search", "search_pay_fail_normal");
                        }
                    }

                    // The retry dialog opens only after the user dismisses the no-result alert.
                    TulipUtils.showAlert(activity, activity.getString(R.string.no_search_result), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showRetryDialog();
                        }
                    });
                }
                // These run after either branch, so the screen state is reset whatever the result
                // count.
                setFullscreen(false);
                isSearching = false;
            }
        });
    }

    // Fragment Override
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept so setupViews, setupLuckyButton and updateSearchButtonImage can find
        // views after this method returns.
        rootView = inflater.inflate(R.layout.fragment_search_user, container, false);
        // Views are built here only if filters were already loaded in onCreate; otherwise setupViews is
        // called later.
        if (isAdded() && this.filters != null) {
            setupViews();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, so the list follows changes made in the filter editor.
        // Failures are ignored and the cached filters stay shown.
        TULIP.getReporter().getUserFilterValues(new ResultCallback() {
            @Override
            public void onFail(TulipType error) {
            }

            @Override
            public void onSuccess(TulipType object) {
                // This local variable shadows the field; the field is then reloaded from
                // AppPreferences so it matches the stored copy.
                UserFilterValues filters = (UserFilterValues) object;
                for (UserFilterValue value: filters.filters) {
                    Log.d("filter", String.valueOf(value.answer.id));
                }
                AppPreferences.setFilterAnswers(filters.filters);
                UserSearchFragment.this.filters = AppPreferences.getFilterAnswers();
                filtersLoaded = true;
                // The callback may arrive after the fragment is detached, so the list is updated
                // only while it is added.
                if (isAdded()) {
                    updateFilterList();
                }
            }
        });

        // The balance refresh only updates the button image and the badge; failures are ignored.
        TULIP.getReporter().checkBalance(new ResultCallback() {
            @Override
            public void onFail(TulipType error) {
            }

            @Override
            public void onSuccess(TulipType object) {
                updateSearchButtonImage();
                updateMainBadge();
            }
        });
    }

    /**
     * Relies on setupViews having bound the wrapper and recycler views; it does nothing while
     * filters is null. An empty list shows the empty wrapper and may show the start dialog; a
     * non-empty list builds a new adapter from the question titles.
     */
    private void updateFilterList() {
        if (filters != null) {
            if (filters.size() == 0) {
                filterEmptyWrapper.setVisibility(View.VISIBLE);
                filterRecycler.setVisibility(View.GONE);
                if (shouldShowStartDialog()) {
                    showStartDialog();
                } else {
                    dismissStartDialog();
                }
            } else {
                dismissStartDialog();
                ArrayList<String> filterTitles = new ArrayList<String>();
                for (UserFilterValue value: filters) {
                    String title = value.answer.question.question;
                    filterTitles.add(title);
                }
                filterEmptyWrapper.setVisibility(View.GONE);
                // A new adapter is created on every call, so the list always reflects the current
                // filters.
                filterAdapter = new SearchFilterAdapter(this, activity, filterTitles);
                filterRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
                filterRecycler.setAdapter(filterAdapter);
                filterRecycler.setVisibility(View.VISIBLE);
            }
        }
    }

    // adapter protocol
    @Override
    public void onFilterSelected(int index, List<String> filters) {
        // Every row opens the same editor, whatever index is selected.
        openFilterEditor();
    }

    public void loadFilters() {
        filters = AppPreferences.getFilterAnswers();
    }

    /**
     * Activity results reaching this fragment are forwarded to this Facebook CallbackManager after
     * the superclass handles them.
     */
    CallbackManager activityResultHandler = CallbackManager.Factory.create();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityResultHandler.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The entry point for the first-time flow: it closes the start dialog and marks the search as
     * first-time before checking verification.
     */
    public void searchFirstTime() {
        dismissStartDialog();

        isFirstTime = true;
        checkUserVerified();
    }

    /**
     * Binds the views, fills the filter list, attaches the click listeners, and then sets up the
     * search image and the lucky button. Every later update depends on rootView having been
     * inflated.
     */
    public void setupViews() {
        filterWrapper = (LinearLayout) rootView.findViewById(R.id.search_filter_wrapper);
        filterEmptyWrapper = (LinearLayout) rootView.findViewById(R.id.search_filter_empty_wrapper);
        filterRecycler = (RecyclerView) rootView.findViewById(R.id.search_filter_recycler);
        userButton = (LinearLayout) rootView.findViewById(R.id.search_user_button);

        updateFilterList();

        filterEmptyWrapper.setOnClickListener(this::onEditFilterClick);
        userButton.setOnClickListener(this::onUserButtonClick);
        updateSearchButtonImage();

        setupLuckyButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFilters();
    }

    public void setupLuckyButton() {
        if (rootView == null || !isAdded()) {
            return;
        }

        LinearLayout luckyHostButton = (LinearLayout) rootView.findViewById(R.id.lucky_host_button);

        if (AppPreferences.isFeelingLuckyStart()) {
            // onResume can call this more than once, so the listener is attached only once. The button
            // is never hidden here once shown.
            if (luckyHostButton.hasOnClickListeners() == false) {
                luckyHostButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Bench users and snoozed users each get an explanatory alert instead of
                        // the lucky dialog; the event is tracked when that alert is dismissed.
                        if (TulipUtils.isBenchUser()) {
                            TulipUtils.showTitledAlert(activity, getString(R.string.lucky_clicked_by_bench_user_alert_title), getString(R.string.lucky_clicked_by_bench_user_alert_guide), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TulipAmpli.track("search: feeling lucky tried by bench user");
                                }
                            });
                        } else if (TulipUtils.isSnoozedUser()) {
                            TulipUtils.showTitledAlert(activity, getString(R.string.lucky_clicked_by_snoozed_user_alert_title), getString(R.string.lucky_clicked_by_snoozed_user_alert_guide), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TulipAmpli.track("search: feeling lucky tried by snoozed user");
                                }
                            });
                        } else {
                            TulipAmpli.track("search: feeling lucky viewed");
                            showLuckyDialog();
                        }
                    }
                });
            }
            luckyHostButton.setVisibility(View.VISIBLE);
        }
    }

    // Utility Methods

    public void updateSearchButtonImage() {
        if (rootView == null || !isAdded()) {
            return;
        }
        if (AppPreferences.isFreeSearch()) {
            ((ImageView)rootView.findViewById(R.id.search_user_button_image)).setImageResource(R.drawable.search_text_white_on_trans_free);
        } else {
            ((ImageView)rootView.findViewById(R.id.search_user_button_image)).setImageResource(R.drawable.search_text_white_on_trans);
        }
    }

    public void updateMainBadge() {
        int unreadCallCount = 0;
        // The badge stays 0 when there is no user key. Otherwise an unread call and an unread
        // message each add one, so both present gives 2.
        if (!TulipUtils.isEmpty(AppPreferences.getUserKey())) {
            if (AppPreferences.hasUnreadCall()) {
                unreadCallCount++;
            }

            if (AppPreferences.hasUnreadMessage()) {
                unreadCallCount++;
            }
        }

        AppPreferences.setBadgeCount(unreadCallCount);

        // The count is saved to preferences even when there is no activity to show it on.
        if (activity != null) {
            ((MainActivity) activity).setSearchBadgeCount(unreadCallCount);
        }
    }
}
