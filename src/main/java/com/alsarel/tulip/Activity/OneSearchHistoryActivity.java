/*
 * Shows one card in a TargetCardFragment, built from searchArgs, with a cancel button that acts
 * like back. Going back records a cancel event before leaving.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.TulipAmpli;

import app.chat.TargetCardFragment;

public class OneSearchHistoryActivity extends TulipActivity {
    Bundle searchArgs;

    private void onCancelClicked (View view) {
        onBackPressed();
    }

    @Override
    protected void initViews() {
        super.initViews();

        TextView cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this::onCancelClicked);

        FragmentManager fmm = getSupportFragmentManager();
        TargetCardFragment fragment = TargetCardFragment.newInstance(searchArgs, false);
        // The fragment replaces anything already in the container, so calling initViews again
        // never stacks cards.
        fmm.beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Both the cancel button and the system back button pass through here, so each logs the
        // cancel event once.
        TulipAmpli.track("search: card view canceled");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_search_history);
        loadContent();
    }

    @Override
    protected void onPause() {
        // Close this screen whenever it is paused
        super.onBackPressed();
        super.onPause();
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        initViews();
    }
}
