/*
 * Shows a score summary for true/false answers grouped by question group: the number of questions,
 * the overall percent correct, and one percentage per group, laid out three to a row. newInstance
 * stores the answers and groups in the arguments, and onCreate reads them back. onCreateView
 * inflates the layout and calls populateSummary, which first runs computeCounts to fill per-group
 * correct and total lists that share their indexes with groups. The button casts the host to
 * ValueCompareResultActivity to switch to its detail tab.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alsarel.tulip.Activity.ValueCompareResultActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.QuestionGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CompareSummaryFragment extends BaseFragment {

  /**
   * Maps a question id to whether that answer counts as correct (true).
   */
  Map<Integer,Boolean> answers;
  QuestionGroups groups;

  /**
   * Parallel lists where index j is group j in groups; computeCounts rebuilds them.
   */
  ArrayList<Integer> correctCounts, totalCounts;
  int correctTotal;

  private void computeCounts () {

    // New lists on each call, so rebuilding the view does not add to old counts.
    correctCounts = new ArrayList<Integer>();
    totalCounts = new ArrayList<Integer>();
    Integer zero = Integer.valueOf(0);

    // Seeds a zero for every group so the get, remove and add by group index below find an entry.
    for (int i=0;i<groups.getGroupCount();i++) {
      correctCounts.add (i, zero);
      totalCounts.add (i, zero);
    }

    correctTotal = 0;

    // Answers whose question has no group are left out of the group counts and of correctTotal,
    // but answers.size() still counts them: 4 answers, 3 correct, one of those correct ones
    // ungrouped, gives 2 of 4, or 50 %.
    for (Integer questionId: answers.keySet()) {
      QuestionGroup g = groups.getGroupFromQuestion(questionId);
      if (g != null) {

        // Takes the value at the group's index, removes it and inserts c+1 at the same index, so
        // list size and positions stay the same.
        Integer c = totalCounts.get(groups.indexOfGroup(g));
        totalCounts.remove(groups.indexOfGroup(g));
        totalCounts.add(groups.indexOfGroup(g), c+1);

        // A true answer adds one to the group's correct count and to correctTotal.
        if (answers.get(questionId)) {
          c = correctCounts.get(groups.indexOfGroup(g));
          correctCounts.remove(groups.indexOfGroup(g));
          correctCounts.add(groups.indexOfGroup(g), c+1);
          correctTotal += 1;
        }
      }
    }
  }

  /**
   * Answers and groups go into the Bundle, and onCreate reads them back from there, so a
   * fragment the framework recreates with the empty constructor gets them too.
   */
  public static CompareSummaryFragment newInstance (Map<Integer,Boolean> ans, QuestionGroups grp) {

    CompareSummaryFragment f = new CompareSummaryFragment();
    Bundle args = new Bundle();
    args.putSerializable("answers", new HashMap<>(ans));
    args.putString("question_groups", new Gson().toJson(grp));
    f.setArguments(args);

    return f;
  }

  private void populateSummary () {

    computeCounts();

    TextView total = (TextView) rootView.findViewById(R.id.summary_questions);
    total.setText (String.format(activity.getString(R.string.compare_questions_format), answers.size()));

    TextView percent = (TextView) rootView.findViewById(R.id.summary_percent);
    // Integer division truncates, e.g. 2 correct of 3 gives 66 %. An empty answer map shows 0 %.
    percent.setText (String.format("%d %%",  answers.size() == 0 ? 0 : (correctTotal*100/answers.size())));
    
    LinearLayout wrapper = (LinearLayout) rootView.findViewById(R.id.summary_detail_wrapper);
    // Stays null until j is 0, and the j of 0 case inflates a row before any use.
    LinearLayout detailLayout = null;

    // With 5 groups, j 0 to 2 fill the first row and j 3 and 4 fill slots 0 and 1 of a second row;
    // slot 2 of that row is never made visible here.
    for (int j=0;j<correctCounts.size();j++) {

      // each detail layout holds three groups
      int posInGroup = j%3;

      if (posInGroup == 0) {
        // Inflated without a parent and then attached to the wrapper, one row per three groups.
        detailLayout = (LinearLayout) LayoutInflater.from(activity).inflate (R.layout.layout_compare_result_detail, null);
        wrapper.addView(detailLayout);
      }

      TextView n, p, d;
      LinearLayout g;

      if (posInGroup == 0) {
        g = (LinearLayout) detailLayout.findViewById (R.id.group_0_wrapper);
        n = (TextView) detailLayout.findViewById(R.id.group_0_name);
        p = (TextView) detailLayout.findViewById(R.id.group_0_percent);
        d = (TextView) detailLayout.findViewById(R.id.group_0_detail);
      } else if (posInGroup == 1) {
        g = (LinearLayout) detailLayout.findViewById (R.id.group_1_wrapper);
        n = (TextView) detailLayout.findViewById(R.id.group_1_name);
        p = (TextView) detailLayout.findViewById(R.id.group_1_percent);
        d = (TextView) detailLayout.findViewById(R.id.group_1_detail);
      } else {
        g = (LinearLayout) detailLayout.findViewById (R.id.group_2_wrapper);
        n = (TextView) detailLayout.findViewById(R.id.group_2_name);
        p = (TextView) detailLayout.findViewById(R.id.group_2_percent);
        d = (TextView) detailLayout.findViewById(R.id.group_2_detail);
      }

      n.setText (groups.getGroup(j).name);
      // A group with no answered questions has total 0 and shows 0 %.
      int pp = totalCounts.get(j) == 0 ? 0 : correctCounts.get(j)*100/totalCounts.get(j);
      p.setText (String.format (activity.getString(R.string.compare_percent_format), pp));
      // The detail text gets the correct count first, then the total.
      d.setText (String.format (activity.getString(R.string.compare_detail_format), correctCounts.get(j), totalCounts.get(j)));
      g.setVisibility(View.VISIBLE);
    }


    // The cast happens at click time, so a host that is not a ValueCompareResultActivity fails
    // only when the button is pressed.
    final Button btn = (Button) rootView.findViewById(R.id.compare_detail_button);
    btn.setOnClickListener (new View.OnClickListener() {
      @Override
      public void onClick (View view) {
        ((ValueCompareResultActivity)activity).showDetailTab();
      }
    });

  }


  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The HashMap copy that newInstance stored comes back here; the cast is unchecked.
    answers = (Map<Integer,Boolean>) getArguments().getSerializable("answers");
    // Parses the JSON that newInstance wrote into a new QuestionGroups, which computeCounts and
    // populateSummary then index into.
    groups = new Gson().fromJson(getArguments().getString("question_groups"), QuestionGroups.class);
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_compare_summary, container, false);
    // Relies on onCreate having set answers and groups, and runs again each time the view is
    // created.
    populateSummary();
    return rootView;
  }
}
