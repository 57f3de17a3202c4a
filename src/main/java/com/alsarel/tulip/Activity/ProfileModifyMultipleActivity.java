/*
 * Lets the user choose up to two values for one profile field: major, university, work or job, as
 * named by the optionType extra. It starts from a comma-separated selection passed in, and returns
 * the new list joined with ", " as the activity result. onCreate reads the extras, wires the views
 * and a search watcher, then calls loadContent. loadContent fetches the option names and, for a
 * university edited after the first time, the authenticated universities; each fetch ends in
 * initViews. Typed text filters optionNames into candidateItems, which the matched-items list
 * displays. Picking a row passes duplicate and count checks before addItem appends it; a
 * university first asks whether the entry is a graduate one. selectedItems, candidateItems and
 * hasUnsavedChanges are shared by all callbacks. Both the search and the auth-list load overwrite
 * candidateItems, so adapter positions index whichever list was set last.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.ProfileOption;
import com.alsarel.tulip.Type.ProfileOptions;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.MatchedItemsAdapter;
import app.adapter.ProfileOptionAdapter;

import app.chat.UniversitySelectDialog;

import app.util.ResultCallback;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ProfileModifyMultipleActivity extends TulipActivity
    implements UniversitySelectDialog.SelectionListener, ProfileOptionAdapter.OnOptionSelectedListener, MatchedItemsAdapter.MatchedItemsListener {
    /**
     * These three keys are read from the incoming intent and written back, under the same names,
     * into the result intent.
     */
    private static final String KEY_OPTION_TYPE = "optionType";
    private static final String KEY_FIRST_TIME = "isFirstTime";
    private static final String KEY_SELECTED_COMMA = "selectedItemsComma";

    // *********************************************************************************************
    // Instances
    // *********************************************************************************************
    private TextView titleView; // 설정하려는 항목
    private TextView guideView;
    private FlexboxLayout selectedItemsLayout;
    private RecyclerView selectedItemsRecycler;
    private LinearLayout authWrapper;
    private LinearLayout authEmptyView; // 인증
    private LinearLayout searchWrapper; // 검색
    private EditText searchInput; // 검색
    private LinearLayout searchCancelButton; // 검색
    private LinearLayout matchedItemsWrapper;
    private RecyclerView matchedItemsRecycler;
    private LinearLayout addOptionButton; // 대학교
    private LinearLayout matchedItemsEmptyView; // 대학교
    private TextView matchedItemsEmptyText; // 대학교

    private ProfileOptionAdapter selectedItemsAdapter;
    private MatchedItemsAdapter matchedItemsAdapter;

    // *********************************************************************************************
    // Settings
    // *********************************************************************************************
    Map<String, ProfileOption> optionMap;
    /**
     * Sorted copy of optionMap's keys, and the only source searched by filterCandidates. It stays
     * null until an options request succeeds, and until then every search yields nothing.
     */
    String[] optionNames;
    private String optionType;
    /**
     * Raw comma-separated text from the caller, parsed once in onCreate.
     */
    private String initialSelection;
    /**
     * Defaults to true when the extra is absent, which selects the add-button layout for
     * universities.
     */
    private boolean isFirstTime;

    // *********************************************************************************************
    // Properties
    // *********************************************************************************************
    private boolean authLoaded = false;
    /**
     * Set by every successful addItem. After a removal it stays true only if items remain, so
     * removing the last item lets back skip the confirmation.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Insertion order is kept, and it is the order of the joined result string.
     */
    private List<String> selectedItems = new ArrayList<>();
    /**
     * Rows currently behind the matched-items list: search matches, or names of authenticated
     * universities after loadAuthList. Positions reported by the adapter and by the graduate
     * dialog index into this list.
     */
    private List<String> candidateItems = new ArrayList<>();

    /**
     * Opened by the add-option button, which onCreate makes visible only for a first-time
     * university edit.
     */
    private void showAddOptionDialog() {
        FragmentManager fm = getSupportFragmentManager();
        UniversitySelectDialog dialog = UniversitySelectDialog.newInstance(null);

        dialog.show(fm, null);
    }

    /**
     * Passes this activity and the row position to the dialog, and the answer returns through
     * onOptionSelected(int, boolean). candidateItems must not change in between, because the
     * position is read again from it.
     */
    private void showGraduateDialog(int targetPosition) {
        String universityName = candidateItems.get(targetPosition);
        FragmentManager fm = getSupportFragmentManager();
        UniversitySelectDialog dialog = UniversitySelectDialog.newInstanceWithTitle(this, universityName, targetPosition);

        dialog.show(fm, null);
    }

    /**
     * Appends a space and the graduate label when flagged, so "X" becomes "X" plus that label. The
     * result then goes through the usual duplicate and count checks in addItem.
     */
    public void addCandidateWithGraduate(int position, boolean isGraduated) {
        String option = candidateItems.get(position);

        if (isGraduated) {
            option += " " + getString(R.string.university_select_dialog_option_graduate);
        }
        addItem(option);
    }

    /**
     * Same suffixing as addCandidateWithGraduate, but for free text rather than a list row.
     */
    public void addItemWithGraduate(String text, boolean isGraduated) {
        String option = text;

        if (isGraduated) {
            option += " " + getString(R.string.university_select_dialog_option_graduate);
        }
        addItem(option);
    }

    /**
     * ["A", "B"] becomes "A, B". onCompleteClicked calls this only with a non-empty list, so the
     * empty string never goes back.
     */
    private void returnResult() {
        Intent output = new Intent();
        String selected = String.join(", ", selectedItems.toArray(new String[0]));

        output.putExtra(KEY_OPTION_TYPE, optionType);
        output.putExtra(KEY_FIRST_TIME, isFirstTime);
        output.putExtra(KEY_SELECTED_COMMA, selected);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * On status 0 it keeps only entries whose own status is 1 and marks authLoaded, then initViews
     * shows them. Any failure, non-zero status or JSON error only shows a toast, and authLoaded
     * stays false.
     */
    private void loadAuthList() {
        setLoading(true);

        TULIP.getReporter().getEmailAuthList(0, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(ProfileModifyMultipleActivity.this, ProfileModifyMultipleActivity.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                setLoading(false);
                TulipUtils.showToast(ProfileModifyMultipleActivity.this, ProfileModifyMultipleActivity.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                // Cleared before parsing so a JSON error cannot leave the spinner on.
                setLoading(false);

                try {
                    int status = jsonObject.getInt("status");

                    if (status == 0) {
                        JSONArray arr = jsonObject.getJSONArray("auth_list");

                        // Replaces any search results held in candidateItems with the
                        // authenticated names.
                        candidateItems = new ArrayList<>();

                        for (int j = 0; j < arr.length(); j++) {
                            JSONObject obj = arr.getJSONObject(j);
                            String name = obj.getString("name");

                            // Example: entries {name "A", status 1} and {name "B", status 0} leave
                            // candidateItems as ["A"].
                            if (obj.getInt("status") == 1) {
                                candidateItems.add(name);
                            }
                        }
                        authLoaded = true;
                        initViews();
                    } else {
                        TulipUtils.showToast(ProfileModifyMultipleActivity.this, ProfileModifyMultipleActivity.this.getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(ProfileModifyMultipleActivity.this, ProfileModifyMultipleActivity.this.getString(R.string.network_error_retry));
                }
            }
        });
    }

    /**
     * Prefix matches come first, then substring-only matches, each group in the sorted optionNames
     * order. The second loop skips prefix matches, so no name appears twice. Example: names
     * ["Art", "Bart", "Math"] and query "AR" give ["Art", "Bart"].
     */
    private List<String> filterCandidates(String prefix) {
        List<String> result = new ArrayList<>();

        // An empty query, or options that have not loaded, gives an empty list rather than every
        // name.
        if (prefix == null || prefix.isEmpty() || optionNames == null) {
            return result;
        }

        // Lower-casing both sides makes matching case-insensitive, using the default locale.
        String query = prefix.toLowerCase();

        for (String name : optionNames) {
            if (name.toLowerCase().startsWith(query)) {
                result.add(name);
            }
        }

        for (String name : optionNames) {
            if (name.toLowerCase().startsWith(query)) {
                continue;
            }

            if (name.toLowerCase().contains(query)) {
                result.add(name);
            }
        }

        return result;
    }

    /**
     * Each supported type allows 2 items. Any other type gets 0, which makes isSelectionFull true
     * from the start; onCreate finishes the activity for such types.
     */
    private int maxSelectionCount() {
        switch (optionType) {
            case "job":
            case "work":
                return 2;

            case "university":
                return 2;
            case "major":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * A null or empty path does nothing and never shows the spinner. Failure still calls
     * initViews, so the screen settles with no searchable names.
     */
    private void loadOptions(String path) {
        if (path != null && !path.equals("")) {
            setLoading(true);

            TULIP.getReporter().getProfileOptions(path, new ResultCallback() {
                @Override
                public void onFail(TulipType x) {
                    setLoading(false);
                    TulipUtils.showToast(ProfileModifyMultipleActivity.this, ProfileModifyMultipleActivity.this.getString(R.string.network_error));
                    ProfileModifyMultipleActivity.this.initViews();
                }

                @Override
                public void onSuccess(TulipType x) {
                    ProfileOptions options = (ProfileOptions) x;

                    ProfileModifyMultipleActivity.this.setLoading(false);
                    ProfileModifyMultipleActivity.this.optionMap = new HashMap<>();

                    // Keyed by name, so items sharing a name collapse to the last one seen.
                    for (ProfileOption option : options.items) {
                        ProfileModifyMultipleActivity.this.optionMap.put(option.name, option);
                    }

                    String[] array = ProfileModifyMultipleActivity.this.optionMap.keySet().toArray(new String[0]);

                    // Natural String order compares UTF-16 code units, so "Zoo" sorts before
                    // "apple".
                    Arrays.sort(array);

                    ProfileModifyMultipleActivity.this.optionNames = Arrays.copyOf(array, array.length);
                    ProfileModifyMultipleActivity.this.initViews();
                }
            });
        }
    }

    /**
     * A name and its form with the " 대학원" suffix count as the same entry. With "X 대학원" selected,
     * "X" is a duplicate; with "X" selected, "X 대학원" is a duplicate.
     */
    private boolean isAlreadySelected(String optionName) {
        if (selectedItems.contains(optionName)) {
            return true;
        }

        String suffixedName = optionName + " 대학원";
        if (selectedItems.contains(suffixedName)) {
            return true;
        }

        if (optionName.endsWith(" 대학원")) {
            // Strips the suffix and trims, so "X 대학원" is checked as "X".
            String baseName = optionName.substring(0, optionName.length() - " 대학원".length()).trim();
            if (selectedItems.contains(baseName)) {
                return true;
            }
        }

        return false;
    }

    private boolean isSelectionFull() {
        // With the limit of 2, the selection is full once two items are chosen.
        return selectedItems.size() >= maxSelectionCount();
    }

    // *********************************************************************************************
    // Event Listeners
    // *********************************************************************************************
    private void onBackClicked(View v) {
        // The confirmation appears only after an unsaved edit; its listener calls onBackPressed
        // the same way the plain branch does.
        if (hasUnsavedChanges) {
            TulipUtils.showConfirmDialog(
                    this,
                    this.getString(R.string.basic_modify_back_without_save),
                    new BackConfirmListener(this)
            );
        } else {
            onBackPressed();
        }
    }

    private void onCompleteClicked(View v) {
        // Completion needs at least one item.
        if (selectedItems.isEmpty()) {
            // The message about no universities is chosen for a later university edit when
            // candidateItems is empty. That happens when no authenticated university was loaded,
            // or when a search left no matches.
            if (optionType.equals("university") && !isFirstTime && candidateItems.isEmpty()) {
                TulipUtils.showAlertDialog(this, this.getString(R.string.profile_modify_multiple_alert_empty_university));
            } else {
                TulipUtils.showAlertDialog(this, this.getString(R.string.profile_modify_multiple_alert_must_select_one));
            }
        } else {
            returnResult();
        }
    }

    private void onAddOptionClicked(View v) {
        showAddOptionDialog();
    }

    private void onSearchCancelClicked(View v) {
        clearSearch();
    }

    // *********************************************************************************************
    // Methods
    // *********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_modify_multiple);

        String complete = this.getString(R.string.toolbar_complete_button);

        setToolbarWithMenuText("", true, complete);
        // optionType decides the labels, the request paths and the selection limit for the whole
        // screen.
        optionType = getIntent().getStringExtra(KEY_OPTION_TYPE);
        isFirstTime = getIntent().getBooleanExtra(KEY_FIRST_TIME, true);
        initialSelection = getIntent().getStringExtra(KEY_SELECTED_COMMA);
        // Reset before any views are wired, so the university branch below always starts in the
        // not-loaded state.
        authLoaded = false;

        // A switch on a null String throws NullPointerException, so the activity must end here
        // before any switch on optionType runs.
        if (optionType == null) {
            finish();
            return;
        }

        titleView = findViewById(R.id.profile_modify_multiple_title);
        guideView = findViewById(R.id.profile_modify_multiple_guide_change);
        selectedItemsLayout = findViewById(R.id.profile_modify_multiple_selected_items);
        selectedItemsRecycler = findViewById(R.id.profile_modify_multiple_selected_items_recycler);
        authWrapper = findViewById(R.id.profile_modify_multiple_auth_wrapper);
        authEmptyView = findViewById(R.id.profile_modify_multiple_auth_empty);
        searchWrapper = findViewById(R.id.profile_modify_multiple_search_wrapper);
        searchInput = findViewById(R.id.profile_modify_multiple_search_input_field);
        searchCancelButton = findViewById(R.id.profile_modify_multiple_search_cancel);
        matchedItemsWrapper = findViewById(R.id.profile_modify_multiple_matched_items_wrapper);
        matchedItemsRecycler = findViewById(R.id.profile_modify_multiple_matched_items_recycler);
        addOptionButton = findViewById(R.id.profile_modify_multiple_add_option_button);
        matchedItemsEmptyView = findViewById(R.id.profile_modify_multiple_matched_items_empty);
        matchedItemsEmptyText = findViewById(R.id.profile_modify_multiple_matched_items_empty_text);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);

        // Flexbox settings: wrap (1), row direction (0) and start justification (0), so selected
        // chips flow across and onto new lines.
        layoutManager.setFlexWrap(1);
        layoutManager.setJustifyContent(0);
        layoutManager.setFlexDirection(0);
        selectedItemsAdapter = new ProfileOptionAdapter(this, null);
        selectedItemsRecycler.setLayoutManager(layoutManager);
        selectedItemsRecycler.setAdapter(selectedItemsAdapter);
        matchedItemsAdapter = new MatchedItemsAdapter(this, this, null);
        matchedItemsRecycler.setLayoutManager(new LinearLayoutManager(this));
        matchedItemsRecycler.setAdapter(matchedItemsAdapter);

        // Accepts "A, B" or "A,B", as the caller sends the field's current text.
        List<String> initialList = initialSelection != null && !initialSelection.isEmpty()
                ? Arrays.asList(initialSelection.replace(", ", ",").split(","))
                : new ArrayList<>();

        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList so that add
        // and remove work. Example: "A, B" becomes "A,B", then ["A", "B"]. Other spacing, such as
        // "A ,B", is kept as part of the names.
        selectedItems = new ArrayList<>(initialList);
        selectedItemsAdapter.setOptions(selectedItems);

        // Sets the labels for each type. A university edited after the first time also swaps the
        // search box for the authenticated-university panel.
        switch (optionType) {
            case "major":
                titleView.setText(this.getString(R.string.profile_modify_multiple_title_major));
                searchInput.setHint(this.getString(R.string.profile_modify_multiple_search_hint_major));
                matchedItemsEmptyText.setText(this.getString(R.string.profile_modify_multiple_match_empty_major));
                break;

            case "university":
                titleView.setText(this.getString(R.string.profile_modify_multiple_title_university));
                searchInput.setHint(this.getString(R.string.profile_modify_multiple_search_hint_university));
                matchedItemsEmptyText.setText(this.getString(R.string.profile_modify_multiple_match_empty_university));

                if (isFirstTime) {
                    addOptionButton.setVisibility(View.VISIBLE);
                } else {
                    updateGuideVisibility();

                    // Always true at this point because of the reset above, so the empty view
                    // shows until loadAuthList succeeds and initViews updates it.
                    if (!authLoaded) {
                        authEmptyView.setVisibility(View.VISIBLE);
                    }
                    authWrapper.setVisibility(View.VISIBLE);
                    searchWrapper.setVisibility(View.GONE);
                    matchedItemsEmptyView.setVisibility(View.GONE);
                }
                break;

            case "work":
                titleView.setText(this.getString(R.string.profile_modify_multiple_title_work));
                searchInput.setHint(this.getString(R.string.profile_modify_multiple_search_hint_work));
                matchedItemsEmptyText.setText(this.getString(R.string.profile_modify_multiple_match_empty_work));
                break;

            case "job":
                titleView.setText(this.getString(R.string.profile_modify_multiple_title_job));
                searchInput.setHint(this.getString(R.string.profile_modify_multiple_search_hint_job));
                matchedItemsEmptyText.setText(this.getString(R.string.profile_modify_multiple_match_empty_job));
                break;

            // finish() does not stop this method: the listeners below are still wired, and
            // loadContent then matches no case.
            default:
                this.finish();
                break;
        }

        backButton.setOnClickListener(this::onBackClicked);
        menuButton.setOnClickListener(this::onCompleteClicked);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field, typed or through clearSearch, hides the cancel button. For
                // universities it also swaps the match list for its empty view.
                if (s.length() == 0) {
                    searchCancelButton.setVisibility(View.GONE);

                    if (optionType.equals("university")) {
                        matchedItemsWrapper.setVisibility(View.GONE);
                        matchedItemsEmptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The length check runs before trimming, so whitespace-only input reaches
                    // filterCandidates as "" and shows an empty match list.
                    String keyword = s.toString().trim();

                    // Overwrites candidateItems, including any authenticated-university list, so
                    // later row positions refer to these matches.
                    candidateItems = filterCandidates(keyword);
                    matchedItemsAdapter.setFilteredItems(candidateItems, keyword);

                    ViewGroup.LayoutParams params = matchedItemsRecycler.getLayoutParams();

                    if (params != null) {
                        // Sizes the list to fit every row: 3 matches give 3 * 65 + 10 = 205,
                        // before conversion by TulipUtils.dpToPx.
                        params.height = TulipUtils.dpToPx(candidateItems.size() * 65 + 10);
                        matchedItemsRecycler.setLayoutParams(params);
                    }
                    searchCancelButton.setVisibility(View.VISIBLE);
                    matchedItemsWrapper.setVisibility(View.VISIBLE);
                    matchedItemsEmptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addOptionButton.setOnClickListener(this::onAddOptionClicked);
        searchCancelButton.setOnClickListener(this::onSearchCancelClicked);

        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onOptionSelected(int targetPosition, boolean isGraduate) {
        addCandidateWithGraduate(targetPosition, isGraduate);
    }

    @Override
    public void onInputSubmitted(String text, boolean isGraduated) {
        addItemWithGraduate(text, isGraduated);
    }

    /**
     * Adds the row as is, without the graduate question; onMatchedItemChosen uses this for
     * non-university types.
     */
    public void addCandidate(int targetPosition) {
        addItem(candidateItems.get(targetPosition));
    }

    /**
     * The duplicate check runs before the count check, so a duplicate picked while the list is
     * full shows the duplicate alert. Only a passing item marks unsaved changes and refreshes the
     * chips.
     */
    protected void addItem(String itemName) {
        if (isAlreadySelected(itemName)) {
            showDuplicateAlert();
        } else if (isSelectionFull()) {
            showMaxCountAlert();
        } else {
            selectedItems.add(itemName);
            selectedItemsAdapter.setOptions(selectedItems);
            updateGuideAndList();
            hasUnsavedChanges = true;
        }
    }

    /**
     * setText("") fires onTextChanged with empty text, which applies the empty-query visibility
     * rules. The adapter is then cleared directly.
     */
    public void clearSearch() {
        searchCancelButton.setVisibility(View.GONE);
        searchInput.setText("");
        searchInput.requestFocus();
        matchedItemsAdapter.setItems(null);
    }

    /**
     * target is an index, so the int overload of List.remove runs and removes by position, not by
     * value.
     */
    public void removeSelectedItem(int target) {
        selectedItems.remove(target);
        selectedItemsAdapter.setOptions(selectedItems);
        updateGuideAndList();
        hasUnsavedChanges = !selectedItems.isEmpty();
    }

    @Override
    public void onOptionSelected(int targetPosition) {
        removeSelectedItem(targetPosition);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies only to universities: the guide shows while nothing is selected, and the chips show
     * otherwise.
     */
    public void updateGuideVisibility() {
        if (!optionType.equals("university")) {
            return;
        }

        if (selectedItems.isEmpty()) {
            guideView.setVisibility(View.VISIBLE);
            selectedItemsLayout.setVisibility(View.GONE);
        } else {
            guideView.setVisibility(View.GONE);
            selectedItemsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadContent() {
        switch (optionType) {
            case "job":
                loadOptions("/api/jobs/");
                break;

            case "major":
                loadOptions("/api/majors/");
                break;

            case "university":
                loadOptions("/api/universities/");

                if (!isFirstTime && optionType.equals("university")) {
                    loadAuthList(); // Load list of authenticated universities
                }
                break;

            case "work":
                loadOptions("/api/works/");
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        if (authLoaded) {
            matchedItemsAdapter.setItems(candidateItems);

            if (candidateItems.isEmpty()) {
                authEmptyView.setVisibility(View.VISIBLE);
                matchedItemsWrapper.setVisibility(View.GONE);
            } else {
                authEmptyView.setVisibility(View.GONE);
                matchedItemsWrapper.setVisibility(View.VISIBLE);
            }
        }
        setLoading(false);
    }

    /**
     * Unlike updateGuideVisibility, this keeps the guide hidden in both branches and only toggles
     * the chips.
     */
    public void updateGuideAndList() {
        if (!optionType.equals("university")) {
            return;
        }

        if (selectedItems.isEmpty()) {
            guideView.setVisibility(View.GONE);
            selectedItemsLayout.setVisibility(View.GONE);
        } else {
            guideView.setVisibility(View.GONE);
            selectedItemsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showDuplicateAlert() {
        TulipUtils.showAlertDialog(this, this.getString(R.string.profile_modify_multiple_alert_duplicate_item));
    }

    private void showMaxCountAlert() {
        // The format string receives the current limit, 2 for every supported type.
        TulipUtils.showAlertDialog(this, String.format(this.getString(R.string.profile_modify_multiple_alert_max_number_format), maxSelectionCount()));
    }

    @Override
    public void onMatchedItemChosen(int targetPosition) {
        String item = candidateItems.get(targetPosition);

        if (isAlreadySelected(item)) {
            showDuplicateAlert();
        } else if (isSelectionFull()) {
            showMaxCountAlert();
        } else if (optionType.equals("university")) {
            showGraduateDialog(targetPosition);
        } else {
            addCandidate(targetPosition);
        }
    }

}
