/*
 * Shows a user's matching and differing answers for the item whose id came in the arguments,
 * grouped under group headers, with two buttons that switch which list is visible. onCreateView
 * inflates the layout, clears the three data fields and calls loadData. loadData starts three
 * independent requests through the reporter: one for the question groups, one for the matching
 * answers and one for the differing answers. Each successful response stores its list and calls
 * populateLists, which does nothing until all three fields are non-null, so the lists are built by
 * whichever response arrives last. Any failed request shows a retry message if the view is ready
 * and then closes the activity.
 */
package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.QuestionGroups;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserMultipleAnswer;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;
import java.util.Collections;

public class DetailValueFragment2 extends BaseFragment {

    /**
     * Set in onCreate from the "id" argument. It stays null if the fragment has no arguments, and
     * is then passed as is to both answer requests.
     */
    String itemId;
    /**
     * These three lists start null in each onCreateView and are filled by the request callbacks;
     * populateLists treats a null as still loading.
     */
    ArrayList<UserMultipleAnswer> sameAnswers;
    ArrayList<UserMultipleAnswer> diffAnswers;
    ArrayList<QuestionGroup> groups;
    /**
     * Looked up in populateLists, so they stay unset until all three responses have arrived.
     */
    LinearLayout sameValueList;
    LinearLayout diffValueList;

    TextView sameAnswersButton;
    TextView diffAnswersButton;

    /**
     * Which list is selected, read by updateTabs. It starts true, but nothing applies it until a
     * button is clicked.
     */
    boolean showingSame = true;


    /**
     * Starts all three requests without waiting between them, so their responses may come back in
     * any order. setFullscreen(true) here is paired with setFullscreen(false) at the end of
     * populateLists, which switches it back only after the lists are built. When a request fails,
     * the activity is closed and that call is never reached.
     */
    private void loadData() {

        setFullscreen(true);

        TULIP.getReporter().getQuestionGroups(new ResultCallback() {
            @Override
            public void onFail(TulipType baseType) {
                // The toast needs the view to be ready, but closeActivity runs either way, so one
                // failed request out of three ends the screen even if the others succeed.
                if (isViewReady()) {
                    TulipUtils.showToast(activity,
                            activity.getString(R.string.network_error_retry));
                }
                closeActivity();
            }

            @Override
            public void onSuccess(TulipType baseType) {
                QuestionGroups tmp = (QuestionGroups)baseType;
                // Stored before the view check, so the data is kept in the field even when the
                // view is not ready.
                groups = tmp.groups;
                if (isViewReady()) {
                    populateLists();
                }
            }
        });


        TULIP.getReporter().getSameAnswers(itemId, new ResultCallback() {
            @Override
            public void onFail(TulipType baseType) {
                if (isViewReady()) {
                    TulipUtils.showToast(activity,
                            activity.getString(R.string.network_error_retry));
                }
                closeActivity();
            }

            @Override
            public void onSuccess(TulipType baseType) {
                UserMultipleAnswers tmp = (UserMultipleAnswers)baseType;
                sameAnswers = tmp.userAnswers;
                // Sorting by question id here sets the row order within each group; the differing
                // answers are sorted the same way in their own callback.
                Collections.sort(sameAnswers, Constants.byUserAnswerQuestionId);
                if (isViewReady()) {
                    populateLists();
                }
            }
        });

        TULIP.getReporter().getDifferentAnswers(itemId, new ResultCallback() {
            @Override
            public void onFail(TulipType baseType) {
                if (isViewReady()) {
                    TulipUtils.showToast(activity,
                            activity.getString(R.string.network_error_retry));
                }
                closeActivity();
            }

            @Override
            public void onSuccess(TulipType baseType) {
                UserMultipleAnswers tmp = (UserMultipleAnswers)baseType;
                diffAnswers = tmp.userAnswers;
                Collections.sort(diffAnswers, Constants.byUserAnswerQuestionId);
                if (isViewReady()) {
                    populateLists();
                }
            }
        });

    }


    public DetailValueFragment2() {
        // Required empty public constructor
    }

    /**
     * Only the id goes into the arguments; the answers and groups are fetched by loadData after
     * the view is created.
     */
    public static DetailValueFragment2 newInstance(String id) {
        DetailValueFragment2 fragment = new DetailValueFragment2();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the selected list and hides the other with GONE, giving the selected button the
     * tulip_text color and the other the unselected color. It needs populateLists to have set the
     * four view fields, and only the button listeners call it, so until the first click the
     * layout's own visibility and colors stay in place.
     */
    private void updateTabs() {
        if (showingSame) {
           // same selected
            sameValueList.setVisibility(View.VISIBLE);
            diffValueList.setVisibility(View.GONE);

            sameAnswersButton.setTextColor(ContextCompat.getColor(activity,
                    R.color.tulip_text));
            diffAnswersButton.setTextColor(ContextCompat.getColor(activity,
                    R.color.tulip_unselected_text));
        } else {
            // diff selected
            sameValueList.setVisibility(View.GONE);
            diffValueList.setVisibility(View.VISIBLE);

            sameAnswersButton.setTextColor(ContextCompat.getColor(activity,
                    R.color.tulip_unselected_text));
            diffAnswersButton.setTextColor(ContextCompat.getColor(activity,
                    R.color.tulip_text));
        }
    }


    private void populateLists() {
        // wait until all three requests have delivered their data
        if (groups == null || sameAnswers == null || diffAnswers == null) {
            // Earlier responses return here. Each has already stored its own list, so the last one
            // to arrive finds all three set and goes on to build the screen.
            return;
        }

        sameValueList = (LinearLayout) rootView.findViewById(R.id.same_value_list_wrapper);
        diffValueList = (LinearLayout) rootView.findViewById(R.id.diff_value_list_wrapper);

        // Groups form the outer loop, so sections follow the order of the received groups, and
        // rows within a section follow the question-id sort. Example: groups LOVE, WORK with
        // matching answers q1 in WORK and q4 in LOVE give header LOVE, q4, header WORK, q1. A
        // group without answers gets no header, and an answer whose group matches no group name is
        // not shown.
        for(QuestionGroup group:groups) {
            boolean countSame = false;
            for(UserMultipleAnswer userMultipleAnswer:sameAnswers) {
                if (userMultipleAnswer.answer.question.group.contentEquals(
                        group.name)) {

                    View qContainerLayout = activity.getLayoutInflater().
                            inflate(R.layout.layout_detail_value, null);
                    TextView questionText = (TextView) qContainerLayout.
                            findViewById(R.id.question_text);
                    questionText.setText(userMultipleAnswer.answer.question.question);


                    TextView answerText = (TextView) qContainerLayout.
                            findViewById(R.id.answer_text);
                    answerText.setText(userMultipleAnswer.answer.optionText);
                    answerText.setTextColor(ContextCompat.getColor(activity, R.color.essay_text_color));


                    // the first answer of a group is preceded by the group header
                    if (!countSame) {
                        View groupLayout = activity.getLayoutInflater().
                                inflate(R.layout.layout_detail_value_group, null);
                        TextView tmpText = (TextView) groupLayout.
                                findViewById(R.id.group_text);

                        // Besides the text view, the header layout holds an icon and a text image,
                        // both set from the group name below.
                        ImageView group_emoji = (ImageView) groupLayout.
                                findViewById(R.id.group_emoji);

                        ImageView group_text = (ImageView) groupLayout.
                                findViewById(R.id.group_text_image);



                        tmpText.setText(group.name);

                        // Matching is exact and case-sensitive. Any other name, such as "Love",
                        // leaves both image views as the header layout defines them, while the
                        // text view still shows the name.
                        if (group.name.equals("LOVE")){
                            group_emoji.setImageResource(R.drawable.love_icon);
                            group_text.setImageResource(R.drawable.love_black);
                        }else if (group.name.equals("WORK")){
                            group_emoji.setImageResource(R.drawable.work_icon);
                            group_text.setImageResource(R.drawable.work_black);
                        }else if (group.name.equals("EAT")){
                            group_emoji.setImageResource(R.drawable.eat_icon);
                            group_text.setImageResource(R.drawable.eat_black);
                        }else if (group.name.equals("PLAY")){
                            group_emoji.setImageResource(R.drawable.play_icon);
                            group_text.setImageResource(R.drawable.play_black);
                        }else if (group.name.equals("THINK")){
                            group_emoji.setImageResource(R.drawable.think_icon);
                            group_text.setImageResource(R.drawable.think_black);
                        }



                        sameValueList.addView(groupLayout);

                        countSame = true;
                    }

                    sameValueList.addView(qContainerLayout);
                }
            }
            // Same pass for the differing list with its own header flag, so a group may head a
            // section in one list but not in the other.
            boolean countDiff = false;
            for(UserMultipleAnswer userAnswer:diffAnswers) {
                if (userAnswer.answer.question.group.contentEquals(
                        group.name)) {

                    View qContainerLayout = activity.getLayoutInflater().
                            inflate(R.layout.layout_detail_value, null);
                    TextView questionText = (TextView) qContainerLayout.
                            findViewById(R.id.question_text);
                    questionText.setText(userAnswer.answer.question.question);

                    TextView answerText = (TextView) qContainerLayout.
                            findViewById(R.id.answer_text);
                    answerText.setText(userAnswer.answer.optionText);
                    answerText.setTextColor(ContextCompat.getColor(activity, R.color.essay_text_color));


                    if (!countDiff) {
                        View groupLayout = activity.getLayoutInflater().
                                inflate(R.layout.layout_detail_value_group, null);
                        TextView tmpText = (TextView) groupLayout.
                                findViewById(R.id.group_text);

                        ImageView group_emoji = (ImageView) groupLayout.
                                findViewById(R.id.group_emoji);

                        ImageView group_text = (ImageView) groupLayout.
                                findViewById(R.id.group_text_image);



                        tmpText.setText(group.name);

                        // Same name-to-image choice as in the matching list; a name outside these
                        // five leaves the images as the layout defines them.
                        if (group.name.equals("LOVE")){
                            group_emoji.setImageResource(R.drawable.love_icon);
                            group_text.setImageResource(R.drawable.love_black);
                        }else if (group.name.equals("WORK")){
                            group_emoji.setImageResource(R.drawable.work_icon);
                            group_text.setImageResource(R.drawable.work_black);
                        }else if (group.name.equals("EAT")){
                            group_emoji.setImageResource(R.drawable.eat_icon);
                            group_text.setImageResource(R.drawable.eat_black);
                        }else if (group.name.equals("PLAY")){
                            group_emoji.setImageResource(R.drawable.play_icon);
                            group_text.setImageResource(R.drawable.play_black);
                        }else if (group.name.equals("THINK")){
                            group_emoji.setImageResource(R.drawable.think_icon);
                            group_text.setImageResource(R.drawable.think_black);
                        }



                        diffValueList.addView(groupLayout);

                        countDiff = true;
                    }

                    diffValueList.addView(qContainerLayout);
                }
            }

        }

        // The buttons are wired only after both lists are built; each click sets showingSame and
        // lets updateTabs redraw.
        sameAnswersButton = (TextView) rootView.findViewById(R.id.same_answers_button);

        sameAnswersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingSame = true;
                updateTabs();
            }
        });

        diffAnswersButton = (TextView) rootView.findViewById(R.id.diff_answers_button);

        diffAnswersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingSame = false;
                updateTabs();
            }
        });

        // Pairs with setFullscreen(true) from loadData and runs only once the lists and buttons
        // are set up.
        setFullscreen(false);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is replaced each time the view is created, so populateLists always fills the
        // containers of the current layout.
        rootView = inflater.inflate(R.layout.fragment_detail_value, container, false);

        // Clearing the fields makes populateLists wait for all three new responses. Without this,
        // a fragment whose view is created again would build the lists as soon as the first new
        // response came in, still using old lists for the other two.
        groups = null;
        sameAnswers = null;
        diffAnswers = null;

        loadData();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here, before onCreateView calls loadData, which sends it with both answer
            // requests.
            itemId = getArguments().getString("id");
        }
    }
}
