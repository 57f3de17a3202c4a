/*
 * Walks a tree of FAQ problems one level at a time, loading each node from the reporter and ending
 * at a solution screen for a leaf. loadContent fetches either the bug-and-error root or the
 * problem with selectedId; each successful load appends the node to problemStack, points
 * stackIndex at it and calls initViews. initViews binds views on its first call and then lays out
 * the screen by the node's depth. Both adapter callbacks lead to onProblemSelected, which opens
 * feedback, opens the solution screen with a path built from the stack, revisits a node already on
 * the stack, or loads a new child. Result 6003 goes back on back press and is passed up from child
 * screens.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.FAQ2Problem;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;
import java.util.List;

import app.adapter.FaqProblemAdapter;
import app.adapter.FaqProblemAdapter2;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class FAQ2ProblemActivity extends TulipActivity
        implements FaqProblemAdapter.Listener, FaqProblemAdapter2.OnProblemClickListener {

    private LinearLayout rootWrapper, stepWrapper;

    private TextView titleText, customTitleText;
    private TextView subTitleText1, subTitleText2, subTitleText3;

    private RecyclerView rootRecycler, stepRecycler;

    private FaqProblemAdapter rootAdapter;
    private FaqProblemAdapter2 stepAdapter;

    private FAQ2Problem currentProblem;

    /**
     * selectedId is the id loadProblemById fetches; it starts at 0, so outside the bug-and-error
     * route the first load requests id 0.
     */
    private int selectedId;
    /**
     * initialized makes view binding happen once, so later initViews calls only lay out the screen
     * again for the current node.
     */
    private boolean initialized = false, isBugAndErrorRoot;
    /**
     * problemStack holds the nodes loaded along the current path, root first; stackIndex marks the
     * node on screen, and entries after it are dropped before a new child is loaded.
     */
    private ArrayList<FAQ2Problem> problemStack;
    private int stackIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq2_problem);

        selectedId = 0;
        problemStack = new ArrayList<>();

        // Set by FAQ2MainActivity when the bug-and-error tag is chosen; it decides which fetch
        // loadContent starts.
        isBugAndErrorRoot = getIntent().getBooleanExtra("isBugAndErrorRoot", false);

        loadContent();
    }

    @Override
    public void onBackPressed() {
        // Back always closes this screen with 6003 rather than stepping up the stack, and
        // FAQ2MainActivity treats that as a reset to home.
        setResult(6003, new Intent());
        finish();
    }

    @Override
    protected void initViews() {
        // Requires currentProblem to be set, so it is called only after a successful load or after
        // onProblemSelected picks a node from the stack.
        if (!initialized) {
            super.initViews();
            setToolbar("", true);
        }

        if (!initialized) {
            initialized = true;

            rootWrapper = findViewById(R.id.faq2_problem_root_wrapper);
            stepWrapper = findViewById(R.id.faq2_problem_step_wrapper);

            titleText = findViewById(R.id.faq2_problem_title_text);
            customTitleText = findViewById(R.id.faq2_problem_title_text_custom);

            subTitleText1 = findViewById(R.id.faq2_problem_sub_title_text1);
            subTitleText2 = findViewById(R.id.faq2_problem_sub_title_text2);
            subTitleText3 = findViewById(R.id.faq2_problem_sub_title_text3);

            rootRecycler = findViewById(R.id.faq2_problem_root_recycler);
            stepRecycler = findViewById(R.id.faq2_problem_step_recycler);

            FlexboxLayoutManager categoriesFlexboxLayout = new FlexboxLayoutManager(this);

            categoriesFlexboxLayout.setFlexWrap(1);
            categoriesFlexboxLayout.setJustifyContent(0);
            categoriesFlexboxLayout.setFlexDirection(0);

            // rootAdapter is built once, from the children of the first loaded node; later nodes
            // change only the step list.
            rootAdapter = new FaqProblemAdapter(this, currentProblem.children);

            rootRecycler.setLayoutManager(categoriesFlexboxLayout);
            rootRecycler.setAdapter(rootAdapter);

            stepAdapter = new FaqProblemAdapter2(this, null);

            stepRecycler.setLayoutManager(new LinearLayoutManager(this));
            stepRecycler.setAdapter(stepAdapter);
        }

        // Depth 0 shows the root chips, depth 1 shows the children as a step list under the second
        // subtitle, and any deeper node shows its own title with the third subtitle.
        switch (currentProblem.depth) {
            case 0:
                titleText.setVisibility(View.VISIBLE);
                customTitleText.setVisibility(View.GONE);

                subTitleText1.setVisibility(View.VISIBLE);
                subTitleText2.setVisibility(View.GONE);
                subTitleText3.setVisibility(View.GONE);

                rootWrapper.setVisibility(View.VISIBLE);
                stepWrapper.setVisibility(View.GONE);
                break;

            case 1:
                stepAdapter.setProblems(currentProblem.children);

                titleText.setVisibility(View.VISIBLE);
                customTitleText.setVisibility(View.GONE);

                subTitleText1.setVisibility(View.GONE);
                subTitleText2.setVisibility(View.VISIBLE);
                subTitleText3.setVisibility(View.GONE);

                rootWrapper.setVisibility(View.GONE);
                stepWrapper.setVisibility(View.VISIBLE);
                break;

            default:
                stepAdapter.setProblems(currentProblem.children);

                customTitleText.setText(currentProblem.title);

                titleText.setVisibility(View.GONE);
                customTitleText.setVisibility(View.VISIBLE);

                subTitleText1.setVisibility(View.GONE);
                subTitleText2.setVisibility(View.GONE);
                subTitleText3.setVisibility(View.VISIBLE);

                rootWrapper.setVisibility(View.GONE);
                stepWrapper.setVisibility(View.VISIBLE);
                break;
        }

        setLoading(false);
    }

    @Override
    protected void loadContent() {
        setLoading(true);

        // loadBugAndErrorRoot does not set the loading indicator itself and relies on the call
        // above.
        if (isBugAndErrorRoot) {
            loadBugAndErrorRoot();
        } else {
            loadProblemById();
        }
    }

    @Override
    public void onProblemClick(int position, List<FAQ2Problem> problems) {
        onProblemSelected(position, problems);
    }

    @Override
    public void onItemClick(int position, List<FAQ2Problem> problems) {
        onProblemSelected(position, problems);
    }

    private void loadProblemById() {
        setLoading(true);

        TULIP.getReporter().getFaqProblem(selectedId, new ResultCallback() {
            public void onFail(TulipType item) {
                setLoading(false);
                TulipUtils.showToast(FAQ2ProblemActivity.this, getString(R.string.network_error_retry));
            }

            public void onSuccess(TulipType item) {
                currentProblem = (FAQ2Problem) item;

                // The loaded node is appended and becomes current; onProblemSelected trims the
                // stack first, so the new node sits right after its parent.
                problemStack.add(currentProblem);
                stackIndex = problemStack.size() - 1;

                initViews();
            }
        });
    }

    public void loadBugAndErrorRoot() {
        TULIP.getReporter().getProblemBugReport(new ResultCallback() {
            public void onFail(TulipType item) {
                setLoading(false);
                TulipUtils.showToast(FAQ2ProblemActivity.this, getString(R.string.network_error_retry));
            }

            public void onSuccess(TulipType item) {
                currentProblem = (FAQ2Problem) item;

                problemStack.add(currentProblem);
                stackIndex = problemStack.size() - 1;

                initViews();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A 6003 from the feedback or solution screen is passed on, so the whole chain closes back
        // to FAQ2MainActivity.
        if (resultCode == 6003) {
            setResult(6003, new Intent());
            finish();
        }
    }

    public void onProblemSelected(int position, List<FAQ2Problem> problems) {
        FAQ2Problem problem = problems.get(position);

        // 피드백 보내기
        if (problem.depth == 1 && problem.title.contains("피드백 보내기")) {
            startActivityForResult(new Intent(this, FAQ2FeedbackActivity.class), 5003);
        } else {
            // 리프 태그이면 해결방법 페이지로 이동
            if (problem.isLeaf) {
                Intent solutionIntent = new Intent(this, FAQ2SolutionActivity.class);

                // problemPath is built from the stack up to stackIndex plus this leaf, so it
                // reflects the path to the node on screen.
                solutionIntent.putExtra("childId", problem.id);
                solutionIntent.putExtra("solutionKeyword", problem.solutionKeyword);
                solutionIntent.putExtra("problemPath", buildProblemPath(problem));

                startActivityForResult(solutionIntent, 5003);
            }
            // 그렇지 않으면 path 추가 후 하위 트리 화면으로 이동
            else {
                selectedId = problem.id;

                // A node already on the stack, matched with equals, is shown again without a
                // request; stackIndex moves to it, and the entries after it stay until a new child
                // is loaded.
                if (problemStack.contains(problem)) {
                    currentProblem = problem;
                    stackIndex = problemStack.indexOf(problem);

                    initViews();
                } else {
                    // For example, with stack [R, A, B], stackIndex 1 and a new child C selected,
                    // the stack becomes [R, A]; loading C then makes it [R, A, C] with stackIndex
                    // 2.
                    problemStack = new ArrayList<>(problemStack.subList(0, stackIndex + 1));

                    loadProblemById();
                }
            }
        }
    }

    public String buildProblemPath(FAQ2Problem problem) {
        // Returns null when stackIndex points past the end of the stack.
        if (problemStack == null || problemStack.size() <= stackIndex) {
            return null;
        }

        ArrayList<String> titles = new ArrayList<>();

        // Non-root titles up to the current node, then the leaf's title and its keyword prefixed
        // with @. For example, with stack [R, A] where R is root, stackIndex 1, and leaf L with
        // keyword k, the result is "A\nL\n@k".
        for (int i = 0; i <= stackIndex; i++) {
            if (!problemStack.get(i).isRoot()) {
                titles.add(problemStack.get(i).title);
            }
        }

        if (problem != null) {
            titles.add(problem.title);
            titles.add("@" + problem.solutionKeyword);
        }

        return String.join("\n", titles);
    }
}
