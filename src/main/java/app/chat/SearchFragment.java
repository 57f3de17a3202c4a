/*
 * Hosts a two-page search screen: a user search page and a search history page in a ViewPager2,
 * linked to a TabLayout whose custom tab views change text color with selection and report each
 * selection as an analytics event. The child fragments are held in fields and created only when
 * still null, so a recreated view reuses them. Every resume calls refreshSearch, and the first
 * resume of each instance also asks for notification permission. Activity results carrying a
 * Facebook request code are passed on to the user search page.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.TulipAmpli;

import app.adapter.FragmentListAdapter;
import app.util.TulipUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment {

    private ViewPager2 searchPager;
    private TabLayout searchTabLayout;
    private UserSearchFragment userSearchFragment;
    private SearchHistoryFragment searchHistoryFragment;
    /**
     * Set on the first onResume so the notification permission request runs once per fragment
     * instance, not on every return to this screen.
     */
    private boolean notificationPermissionRequested = false;

    /**
     * Called by TabLayoutMediator for each page position; the title is taken from titles at the
     * same index, so titles must be in page order. Position 0 starts in the selected color because
     * it is the page shown first, and the selection listener is only added after the mediator
     * attaches.
     */
    private void configureTab(List titles, @NonNull TabLayout.Tab tab, int position) {
        tab.setCustomView(R.layout.layout_tab_item_search);
        TextView tabView = (TextView) tab.getCustomView().findViewById(R.id.search_tab_title);
        tabView.setText((CharSequence) titles.get(position));

        if (position == 0) {
            tabView.setTextColor(activity.getColor(R.color.search_tab_text_selected));
        }
    }

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSearch();
        // Checked and set before the request, so a later resume skips it even if the user
        // dismissed the prompt.
        if (!notificationPermissionRequested) {
            notificationPermissionRequested = true;
            TulipUtils.requestNotificationPermissionIfNeeded(activity);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // タイトル
        List<String> titles = new ArrayList<>();
        titles.add(this.activity.getString(R.string.search_user_title));
        titles.add(this.activity.getString(R.string.search_history_title));

        // Kept across onDestroyView/onViewCreated cycles, so the same child instances go back into
        // the new adapter rather than being rebuilt.
        if (userSearchFragment == null) {
            userSearchFragment = UserSearchFragment.newInstance();
        }

        if (searchHistoryFragment == null) {
            searchHistoryFragment = SearchHistoryFragment.newInstance();
        }

        searchTabLayout = rootView.findViewById(R.id.search_tabs);
        searchPager = rootView.findViewById(R.id.search_pager);

        List<androidx.fragment.app.Fragment> fragments = new ArrayList<>();
        fragments.add(userSearchFragment);
        fragments.add(searchHistoryFragment);

        FragmentListAdapter adapter = new FragmentListAdapter(this.activity, fragments);

        searchPager.setAdapter(adapter);
        // Limit equals the page count (2), so both pages stay alive offscreen and switching tabs
        // does not recreate their views.
        searchPager.setOffscreenPageLimit(fragments.size());

        new TabLayoutMediator(searchTabLayout, searchPager,
                (tab, position) -> configureTab(titles, tab, position)).attach();

        // Attached after the mediator so only user-driven changes reach it; both color handlers
        // rely on the custom view set in configureTab.
        searchTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {
                TextView tabView = (TextView) tab.getCustomView().findViewById(R.id.search_tab_title);
                tabView.setTextColor(activity.getColor(R.color.search_tab_text));
            }

            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                TextView tabView = (TextView) tab.getCustomView().findViewById(R.id.search_tab_title);
                tabView.setTextColor(activity.getColor(R.color.search_tab_text_selected));

                // Event names indexed by tab position: 0 is the user search page, 1 the history
                // page. The bounds check skips tracking for any position past the array.
                String[] tabTracks = {
                        "search: new match tab viewed",
                        "search: history tab viewed"
                };
                int position = tab.getPosition();
                if (position < tabTracks.length) {
                    TulipAmpli.track(tabTracks[position]);
                }
            }
        });
    }

    /**
     * Runs on every onResume; it only forwards to onSearchRefresh.
     */
    public void refreshSearch() {
        onSearchRefresh();
    }

    public UserSearchFragment getUserSearchFragment() {
        return userSearchFragment;
    }

    public void onSearchRefresh() {
    }

    /**
     * Null until the first onViewCreated, so callers can reach this before the child page exists
     * and nothing happens.
     */
    public void resetUserSearch() {
        if (userSearchFragment != null) {
            userSearchFragment.setupLuckyButton();
        }
    }

    /**
     * Same null guard as resetUserSearch; the child redraws its search button image.
     */
    public void refreshUserSearch() {
        if (userSearchFragment != null) {
            userSearchFragment.updateSearchButtonImage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass matching results on to the user search page
        if (com.facebook.FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (userSearchFragment != null) {
                userSearchFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the screenName field inherited from BaseFragment.
        screenName = "SEARCH";
    }
}
