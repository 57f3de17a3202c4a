/*
 * Loads the FAQ groups through TULIP's reporter and shows them in an animated expandable list.
 * Pull-to-refresh calls loadContent again, and each successful load rebuilds the adapter in
 * initViews. Tapping a question opens FAQDetailActivity with its title and content. A footer link
 * opens QnaActivity, and an OK result from it closes this screen. A failed load shows a toast and
 * finishes the activity.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.FAQ;
import com.alsarel.tulip.Type.FAQGroups;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Utils.AnimatedExpandableListView;

import app.adapter.FaqGroupAdapter;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class FAQActivity extends TulipActivity {

	FAQGroups groups;
	AnimatedExpandableListView listView;
	
	@Override
	protected void initViews() {
		super.initViews();

		setToolbar("", true);

		final SwipeRefreshLayout wrapper = (SwipeRefreshLayout) findViewById(R.id.faq_list_wrapper);
		wrapper.setColorSchemeResources(R.color.spinner_color);
		wrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				FAQActivity.this.loadContent();
			}
		});

		listView = (AnimatedExpandableListView) findViewById(R.id.faq_list);
		FaqGroupAdapter adapter = new FaqGroupAdapter(this, groups);
		
		listView.setAdapter(adapter);
		// The footer is added only on the first pass; without this check every refresh would stack
		// another footer.
		if (listView.getFooterViewsCount() == 0) {
			View footerView = getLayoutInflater().inflate(R.layout.layout_faq_footer, null);

			TextView inquiryText = (TextView) footerView.findViewById(R.id.faq_footer_text);
			inquiryText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FAQActivity.this.logEvent("Setting", "setting_1on1_menu");
					Intent intent = new Intent(FAQActivity.this, QnaActivity.class);
					startActivityForResult(intent, 4900);
				}
			});

			// Passing false makes the footer row itself unselectable, so only the text's own click
			// listener responds.
			listView.addFooterView(footerView, null, false);
			footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TulipUtils.dpToPx(100)));
		}
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true stops ExpandableListView's own expand and collapse, so the group
				// toggles only through the animated calls.
				if (listView.isGroupExpanded(groupPosition)) {
					listView.animateCollapseGroup(groupPosition);
				} else {
					listView.animateExpandGroup(groupPosition);
				}
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				FAQ faq = groups.getGroup(groupPosition).getFAQ(childPosition);
				Intent intent = new Intent(FAQActivity.this, FAQDetailActivity.class);
				intent.putExtra("title", faq.title);
				intent.putExtra("content", faq.content);
				startActivity(intent);
				return false;
			}
		});
		// Ends the pull-to-refresh spinner as well as the loading state once the new data is
		// shown.
		wrapper.setRefreshing(false);
		setLoading(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4900 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
			
		loadContent();
	}

	@Override
	protected void loadContent() {
		setLoading(true);
		TULIP.getReporter().getFaqGroups(new ResultCallback() {
			@Override
			public void onFail(TulipType tulipType) {
				TulipUtils.showToast(FAQActivity.this, getString(R.string.network_error_retry));
				finish();
			}

			@Override
			public void onSuccess(TulipType tulipType) {
				FAQActivity.this.groups = (FAQGroups) tulipType;
				initViews();
			}
		});
	}
}
