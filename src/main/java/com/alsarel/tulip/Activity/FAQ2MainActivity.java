/*
 * Shows a FAQ home screen with tag chips and top articles, and switches to a search-results panel
 * when the search box gains focus, a query is typed or a plain tag is chosen. loadContent fetches
 * tags and articles in two independent callbacks; each stores its list and calls initViews, which
 * builds the screen only once both lists are present. The fields showingHome, selectedTag and
 * searchQuery are the shared state: applySearchFilter recomputes searchedArticles from them, and
 * refreshPanelVisibility shows either the home panels or the result panel. Tapping an article or a
 * special tag opens another activity, and a 6003 result from it resets everything to the home
 * state.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.FAQ2Article;
import com.alsarel.tulip.Type.FAQ2Articles;
import com.alsarel.tulip.Type.FAQ2Tag;
import com.alsarel.tulip.Type.FAQ2Tags;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.adapter.FaqArticleAdapter;
import app.adapter.FaqTagAdapter2;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class FAQ2MainActivity extends TulipActivity
        implements FaqArticleAdapter.Listener, FaqTagAdapter2.OnTagClickListener {

    private LinearLayout
            titleWrapper,
            searchInputWrapper,
            categoriesWrapper,
            searchedArticlesWrapper,
            topArticlesWrapper;

    private EditText searchInput;

    private RecyclerView categoriesRecycler, searchedArticlesRecycler, topArticlesRecycler;

    private TextView defaultSearchTitle, customSearchTitle;

    private FaqTagAdapter2 categoriesAdapter;
    private FaqArticleAdapter searchedArticlesAdapter, topArticlesAdapter;

    /**
     * tags and articles stay null until their fetch succeeds, and initViews uses that null check
     * to wait for both.
     */
    private ArrayList<FAQ2Tag> tags;
    /**
     * articles holds every fetched article, topArticles the subset at or above
     * topSignificanceThreshold, and searchedArticles the latest result of applySearchFilter, which
     * reassigns it on every run.
     */
    private ArrayList<FAQ2Article>
            articles,
            searchedArticles,
            topArticles;

    /**
     * showingHome picks the panels refreshPanelVisibility shows: true means title, categories and
     * top articles, and false means only the result panel.
     */
    private boolean showingHome;
    /**
     * A null selectedTag means no category filter, so every article is searched.
     */
    private FAQ2Tag selectedTag;
    private String searchQuery;

    /**
     * Minimum significance for an article to appear: title or alias matches use the search
     * threshold, body matches the content threshold, and the home list the top threshold. For
     * example, an article with significance 150 can show in search results but not in the top
     * list, which needs 10000.
     */
    private final int searchSignificanceThreshold = 100;
    private final int contentSignificanceThreshold = 100;
    private final int topSignificanceThreshold = 10000;

    /**
     * A query equal to one of these exact strings lets title or alias matches below
     * searchSignificanceThreshold through; it is compared whole against the trimmed, lowercased
     * query.
     */
    private final List<String> stopKeywords = Arrays.asList(
            "이용약관", "개인정보 취급방침", "개인정보취급방침"
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq2_main);

        // Starts on the home panels with no category; the views themselves are bound later, once
        // both fetches have returned.
        showingHome = true;
        selectedTag = null;
        loadContent();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from home; from the result panel it returns to home
        // instead.
        if (showingHome) {
            finish();
        } else {
            // 홈 전환 전 모든 상태 초기화
            searchInput.setText("");
            searchInput.clearFocus();
            // showingHome is set after setText because clearing the text fires the watcher, which
            // runs applySearchFilter and sets showingHome to false; in the reverse order initViews
            // would show the result panel again.
            showingHome = true;
            selectedTag = null;
            initViews();
        }
    }

    @Override
    protected void initViews() {
        // Returning early leaves the loading indicator on until both have arrived; a failed
        // fetch clears it.
        if (tags == null || articles == null) { return; }

        // Every full run rebuilds all adapters from the current lists, which is why it is also
        // called to return to home after back or a 6003 result.
        super.initViews();
        setToolbar("", true);

        titleWrapper = findViewById(R.id.faq2_main_title_wrapper);
        searchInputWrapper = findViewById(R.id.faq2_main_search_input_wrapper);
        categoriesWrapper = findViewById(R.id.faq2_main_categories_wrapper);
        searchedArticlesWrapper = findViewById(R.id.faq2_main_searched_articles_wrapper);
        topArticlesWrapper = findViewById(R.id.faq2_main_top_articles_wrapper);

        searchInput = findViewById(R.id.faq2_main_search_input);

        categoriesRecycler = findViewById(R.id.faq2_main_categories_recycler);
        searchedArticlesRecycler = findViewById(R.id.faq2_main_searched_articles_recycler);
        topArticlesRecycler = findViewById(R.id.faq2_main_top_articles_recycler);

        defaultSearchTitle = findViewById(R.id.faq2_main_search_result_title_default);
        customSearchTitle = findViewById(R.id.faq2_main_search_result_title_custom);

        FlexboxLayoutManager categoriesFlexboxLayout = new FlexboxLayoutManager(this);

        // Wrap (1), flex-start (0) and row (0) are set on the flexbox manager before it is
        // attached to the recycler.
        categoriesFlexboxLayout.setFlexWrap(1);
        categoriesFlexboxLayout.setJustifyContent(0);
        categoriesFlexboxLayout.setFlexDirection(0);

        categoriesAdapter = new FaqTagAdapter2(this, tags);

        categoriesRecycler.setLayoutManager(categoriesFlexboxLayout);
        categoriesRecycler.setAdapter(categoriesAdapter);

        // topArticles is already filled when this point is reached, because it is built in the
        // same callback that sets articles.
        topArticlesAdapter = new FaqArticleAdapter(this, topArticles);

        topArticlesRecycler.setLayoutManager(new LinearLayoutManager(this));
        topArticlesRecycler.setAdapter(topArticlesAdapter);

        if (topArticles != null) {
            // Each top article gets 65 dp; for example, 4 top articles give 4 × 65 + 10 = 270 dp.
            setRecyclerHeight(topArticlesRecycler, topArticles.size(), 65);
        }

        // Starts with no list; applySearchFilter passes it each new result through setArticles.
        searchedArticlesAdapter = new FaqArticleAdapter(this, null);

        searchedArticlesRecycler.setLayoutManager(new LinearLayoutManager(this));
        searchedArticlesRecycler.setAdapter(searchedArticlesAdapter);

        // Tapping anywhere in the wrapper focuses the field and opens the keyboard, and the focus
        // then triggers the listener below.
        searchInputWrapper.setOnClickListener(v -> showSearchKeyboard(v));

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus switches to the result panel; losing focus leaves the current
                // panel as it is.
                if (hasFocus) {
                    showingHome = false;
                    applySearchFilter();
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The query is trimmed and lowercased, as matching is against lowercased fields.
                searchQuery = s.toString().trim().toLowerCase();
                applySearchFilter();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isEnter = (event != null
                                        && event.getAction() == KeyEvent.ACTION_DOWN
                                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);

                // Either the IME Done action or a hardware Enter key-down hides the keyboard and
                // consumes the event; other actions return false so default handling goes on. The
                // text watcher has already applied the query, so nothing is searched here.
                if (actionId == EditorInfo.IME_ACTION_DONE || isEnter) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }

                    return true;
                }

                return false;
            }
        });

        // Shows the panels for the current showingHome, then clears the loading indicator that
        // loadContent turned on.
        refreshPanelVisibility();
        setLoading(false);
    }

    @Override
    protected void loadContent() {
        // Both requests run in parallel and can return in either order; whichever succeeds second
        // gets past the null check in initViews.
        setLoading(true);

        TULIP.getReporter().getFaqTags(new ResultCallback() {
            // A failure clears the loading indicator and shows a toast; since the failed list
            // stays null, initViews keeps returning early even if the other request succeeds.
            public void onFail(TulipType item) {
                setLoading(false);
                TulipUtils.showToast(FAQ2MainActivity.this, getString(R.string.network_error_retry));
            }

            public void onSuccess(TulipType item) {
                tags = ((FAQ2Tags) item).items;
                initViews();
            }
        });

        TULIP.getReporter().getFaqArticles(new ResultCallback() {
            public void onFail(TulipType item) {
                setLoading(false);
                TulipUtils.showToast(FAQ2MainActivity.this, getString(R.string.network_error_retry));
            }

            public void onSuccess(TulipType item) {
                articles = ((FAQ2Articles) item).items;

                topArticles = new ArrayList<>();

                for (FAQ2Article article : articles) {
                    if (article.significance >= topSignificanceThreshold) {
                        topArticles.add(article);
                    }
                }

                // Sorted by FAQ2Article's natural order, so the top list order comes from its
                // compareTo.
                Collections.sort(topArticles);

                initViews();
            }
        });
    }

    @Override
    public void onTagClick(int position, List<FAQ2Tag> tags) {
        // Indexes into the list the adapter passes in, not into the tags field.
        FAQ2Tag tag = tags.get(position);

        // 피드백 보내기
        if (tag.name.contains("피드백 보내기")) {
            startActivityForResult(new Intent(this, FAQ2FeedbackActivity.class), 5001);
        }

        // 버그/오류 확인
        else if (tag.name.contains("버그/오류 확인")) {
            Intent problemIntent = new Intent(this, FAQ2ProblemActivity.class);
            // The flag makes FAQ2ProblemActivity load the bug-and-error tree instead of a problem
            // by id; both special routes use request code 5001.
            problemIntent.putExtra("isBugAndErrorRoot", true);
            startActivityForResult(problemIntent, 5001);
        }

        // 일반 카테고리
        else {
            // Any other tag becomes the category filter and moves to the result panel, even with
            // an empty query.
            selectedTag = tag;
            applySearchFilter();
        }
    }

    @Override
    public void onArticleClick(int position, List<FAQ2Article> articles) {
        FAQ2Article article = articles.get(position);

        Intent articleIntent = new Intent(this, FAQ2ArticleActivity.class);

        // The article's fields go over one by one as extras, with its tags flattened to a single
        // string by tagsToString.
        articleIntent.putExtra("id", article.id);
        articleIntent.putExtra("title", article.title);
        articleIntent.putExtra("significance", article.significance);
        articleIntent.putExtra("content", article.content);
        articleIntent.putExtra("tags", article.tagsToString());

        startActivityForResult(articleIntent, 5001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // FAQ2ProblemActivity returns 6003 on back and passes 6003 up from its own children, so
        // closing anywhere in that chain lands here on the home panels.
        if (resultCode == 6003) {
            // 홈 전환 전 모든 상태 초기화
            searchInput.setText("");
            showingHome = true;
            selectedTag = null;
            initViews();
        }
    }

    private void applySearchFilter() {
        // First narrows to the selected tag's articles, or takes all articles when no tag is
        // chosen.
        ArrayList<FAQ2Article> tagArticles = new ArrayList<>();

        for (FAQ2Article article : articles) {
            if (selectedTag == null) {
                tagArticles.add(article);
            } else {
                if (article.containsTagId(selectedTag.id)) {
                    tagArticles.add(article);
                }
            }
        }

        // With no query, no tag gives an empty list, so the result panel stays hidden; a tag gives
        // every article under it.
        if (searchQuery == null || searchQuery.isEmpty()) {
            if (selectedTag == null) {
                searchedArticles = new ArrayList<>();
            } else {
                searchedArticles = tagArticles;
            }
        } else {
            searchedArticles = new ArrayList<>();

            if (searchQuery != null && !searchQuery.isEmpty()) {
                // 1. 제목 일치 검색
                for (FAQ2Article article : tagArticles) {
                    boolean titleMatch = article.titleLower.contains(searchQuery);
                    boolean aliasMatch = article.aliasLower.contains(searchQuery);

                    // Title and alias matches come first in the result, in tagArticles order. For
                    // example, a query matching a title with significance 150 is added; with
                    // significance 50 it is added only if the query is exactly one of
                    // stopKeywords.
                    if (titleMatch || aliasMatch) {
                        if (article.significance >= searchSignificanceThreshold) {
                            searchedArticles.add(article);
                        } else {
                            // stopKeywords가 검색어와 일치한다면
                            if (stopKeywords.contains(searchQuery)) {
                                searchedArticles.add(article);
                            }
                        }
                    }
                }

                // 2. 제목에는 없지만 본문 일치 검색
                for (FAQ2Article article : tagArticles) {
                    // Skips articles already taken by the title pass so none appears twice; body
                    // matches come after the title matches and need contentSignificanceThreshold,
                    // with no stopKeywords exception.
                    if (searchedArticles.contains(article)) {
                        continue;
                    }

                    boolean contentMatch = article.contentLower.contains(searchQuery);

                    if (contentMatch) {
                        if (article.significance >= contentSignificanceThreshold) {
                            searchedArticles.add(article);
                        }
                    }
                }
            }
        }

        // Runs on every path, including empty results, and forces showingHome to false, so any
        // filter call moves to the result panel.
        searchedArticlesAdapter.setArticles(searchedArticles);

        showingHome = false;
        refreshPanelVisibility();
    }

    private void showSearchKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            // Focus is requested before showSoftInput so the keyboard attaches to the search
            // field; without an input service, neither focus nor keyboard changes.
            searchInput.requestFocus();
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void setRecyclerHeight(RecyclerView recyclerView, int itemCount, int pxPerItem) {
        int adjust = 10;
        int minHeight = 0;

        // Height is itemCount × pxPerItem + 10, floored at 0, and goes through dpToPx, so the
        // per-item value acts as dp; 0 items give 10 dp.
        int height = Math.max(itemCount * pxPerItem + adjust, minHeight);

        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

        // When the view has no layout params, its height is left as it is.
        if (params != null) {
            params.height = TulipUtils.dpToPx(height);
            recyclerView.setLayoutParams(params);
        }
    }

    private void refreshPanelVisibility() {
        if (showingHome) {
            // Focus is cleared on home so that the next tap on the field counts as gaining focus
            // again and switches back to the result panel.
            searchInput.clearFocus();
            titleWrapper.setVisibility(View.VISIBLE);
            categoriesWrapper.setVisibility(View.VISIBLE);
            topArticlesWrapper.setVisibility(View.VISIBLE);
            searchedArticlesWrapper.setVisibility(View.GONE);
        } else {
            titleWrapper.setVisibility(View.GONE);
            categoriesWrapper.setVisibility(View.GONE);
            topArticlesWrapper.setVisibility(View.GONE);

            // The result panel appears only with at least one match; its header is the default
            // title with no tag, or the tag's name otherwise.
            if (searchedArticles != null && searchedArticles.size() > 0) {
                if (selectedTag == null) {
                    defaultSearchTitle.setVisibility(View.VISIBLE);
                    customSearchTitle.setVisibility(View.GONE);
                } else {
                    customSearchTitle.setText(selectedTag.name);

                    defaultSearchTitle.setVisibility(View.GONE);
                    customSearchTitle.setVisibility(View.VISIBLE);
                }

                searchedArticlesWrapper.setVisibility(View.VISIBLE);
            } else {
                searchedArticlesWrapper.setVisibility(View.GONE);
            }
        }
    }
}
