/*
 * Shows one FAQ article built from intent extras: its title, its body, a wrapping row of tags, and
 * a resolved/not-resolved prompt when "significance" is above 0. Choosing "resolved" only hides
 * the prompt, while "not resolved" opens FAQ2ProblemActivity for a result. A 6003 result from that
 * screen, or the back button, makes this activity return 6003 and finish.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FaqTagAdapter;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.alsarel.tulip.R;

import java.util.ArrayList;
import java.util.List;

public class FAQ2ArticleActivity extends TulipActivity implements FaqTagAdapter.Listener{

    private String title;
    private String content;
    /**
     * Read with a default of 0, so a missing extra leaves the review prompt alone.
     */
    private int significance;
    private ArrayList<String> tags;

    private TextView titleView;
    private RecyclerView tagsRecycler;
    private TextView contentView;
    private Button resolvedButton;
    private Button notResolvedButton;
    private LinearLayout reviewWrapper;

    private FaqTagAdapter tagAdapter;

    @Override
    protected void initViews() {
        super.initViews();

        setToolbar("", true);
        titleView = findViewById(R.id.faq2_article_title);
        tagsRecycler = findViewById(R.id.faq2_article_tags_recycler);
        contentView = findViewById(R.id.faq2_article_content);
        resolvedButton = findViewById(R.id.faq2_article_resolved_button);
        notResolvedButton = findViewById(R.id.faq2_article_not_resolved_button);
        reviewWrapper = findViewById(R.id.faq2_article_review_wrapper);

        titleView.setText(title);
        contentView.setText(content);

        // Nothing else makes the prompt visible, so with significance 0 the layout's own
        // visibility decides.
        if (significance > 0) reviewWrapper.setVisibility(View.VISIBLE);

        FlexboxLayoutManager flbManager = new FlexboxLayoutManager(this);
        // Tags wrap onto new lines (1 = WRAP), start at the left (0 = FLEX_START) and run in a
        // row (0 = ROW).
        flbManager.setFlexWrap(1);
        flbManager.setJustifyContent(0);
        flbManager.setFlexDirection(0);
        // The tag list from the intent goes straight to the adapter, which calls back onTagClick.
        tagAdapter = new FaqTagAdapter(this, tags);
        tagsRecycler.setLayoutManager(flbManager);
        tagsRecycler.setAdapter(tagAdapter);

        resolvedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewWrapper.setVisibility(View.GONE);
            }
        });

        notResolvedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent qnaIntent = new Intent(FAQ2ArticleActivity.this, FAQ2ProblemActivity.class);
                // 5002 is this screen's request code for the problem screen.
                startActivityForResult(qnaIntent, 5002);
            }
        });
    }

    /**
     * Tag clicks are accepted here but do nothing.
     */
    @Override
    public void onTagClick(int tagPos, List<String> allTags) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, not requestCode, so any child returning 6003 closes
        // this screen and passes 6003 on.
        if (resultCode == 6003) {
            setResult(6003, new Intent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports the same 6003 code as the child path, so the caller handles both alike.
        setResult(6003, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq2_article);
        // The extras are read before loadContent, because initViews fills the views from them.
        Intent faqArticleIntent = getIntent();
        title = faqArticleIntent.getStringExtra("title");
        content = faqArticleIntent.getStringExtra("content");
        significance = faqArticleIntent.getIntExtra("significance", 0);
        tags = faqArticleIntent.getStringArrayListExtra("tags");
        loadContent();
    }

    @Override
    protected void loadContent() {
        this.initViews();
    }


}
