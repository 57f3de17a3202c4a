/*
 * Shows a bottom-sheet dialog where the user picks one of seven comment options (0 to 6) for essay
 * 1, 2 or 3 of a card profile. essayNumber picks the title, the two item texts and the emoji, and
 * commentType is the option that starts out highlighted. The view fields are bound in
 * onViewCreated before bindEssayContent and selectComment run. On confirm, submitComment writes
 * the choice into the parent CardDetailProfileFragment, asks it to redraw its essay comments, and
 * sends the choice through the reporter; then the dialog is dismissed. The current selection is
 * kept across re-creation through the saved instance state, which takes priority over the argument
 * value.
 */
package app.chat;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class EssayCommentDialog extends TulipBaseFragment {
    /**
     * Only 1, 2 and 3 are handled; any other value leaves the layout's default texts and updates
     * no parent field, but submitComment still sends the request.
     */
    int essayNumber = 0;
    /**
     * Expected range is 0 to 6; a value outside it leaves every option button unfilled.
     */
    int commentType = 0;
    String essayId;

    TextView commentTitle;
    TextView commentText0;
    TextView commentText1;
    ImageView commentEmoji;

    TextView commentButton0;
    TextView commentButton1;
    TextView commentButton2;
    TextView commentButton3;
    TextView commentButton4;
    TextView commentButton5;
    TextView commentButton6;

    private static final String ARG_ESSAY_NUMBER = "essay_number";
    /**
     * The same key is used in both the arguments and the saved state, so onCreate reads the
     * initial choice from one and the latest choice from the other.
     */
    private static final String ARG_COMMENT_TYPE = "comment_type";
    private static final String ARG_ESSAY_ID = "essay_id";

    /**
     * Fields are also stored in the arguments, so they are restored if the fragment is recreated
     * by the system. commentType is the choice shown as selected when the view opens.
     */
    public static EssayCommentDialog newInstance(int essayNumber, int commentType, String essayId) {
        EssayCommentDialog fragment = new EssayCommentDialog();
        fragment.essayNumber = essayNumber;
        fragment.commentType = commentType;
        fragment.essayId = essayId;
        Bundle args = new Bundle();
        args.putInt(ARG_ESSAY_NUMBER, essayNumber);
        args.putInt(ARG_COMMENT_TYPE, commentType);
        args.putString(ARG_ESSAY_ID, essayId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets all seven buttons to the outlined style, then fills only the matching one;
     * selectComment(4), for example, leaves 0–3, 5 and 6 outlined and fills button 4. It needs the
     * button fields, which are assigned only in onViewCreated.
     */
    private void selectComment(int commentType) {
        this.commentType = commentType;
        commentButton0.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton1.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton2.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton3.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton4.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton5.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton6.setBackgroundResource(R.drawable.drawable_gray_circle_border);

        if (this.commentType == 0) {
            commentButton0.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (this.commentType == 1) {
            commentButton1.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (this.commentType == 2) {
            commentButton2.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (this.commentType == 3) {
            commentButton3.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (this.commentType == 4) {
            commentButton4.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (this.commentType == 5) {
            commentButton5.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (this.commentType == 6) {
            commentButton6.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        }
    }

    /**
     * Reads only essayNumber, so it gives the same result whenever it runs after the view fields
     * are bound.
     */
    private void bindEssayContent() {
        if (this.essayNumber == 1) {
            commentTitle.setText(getString(R.string.essay_comment_title_1));
            commentText0.setText(getString(R.string.essay_comment_item_essay1_0));
            commentText1.setText(getString(R.string.essay_comment_item_essay1_1));
            commentEmoji.setImageResource(R.drawable.star_icon);
        } else if (this.essayNumber == 2) {
            commentTitle.setText(getString(R.string.essay_comment_title_2));
            commentText0.setText(getString(R.string.essay_comment_item_essay2_0));
            commentText1.setText(getString(R.string.essay_comment_item_essay2_1));
            commentEmoji.setImageResource(R.drawable.rainbow_icon);
        } else if (this.essayNumber == 3) {
            commentTitle.setText(getString(R.string.essay_comment_title_3));
            commentText0.setText(getString(R.string.essay_comment_item_essay3_0));
            commentText1.setText(getString(R.string.essay_comment_item_essay3_1));
            commentEmoji.setImageResource(R.drawable.love_icon);
        }
    }

    /**
     * The parent fragment must be a CardDetailProfileFragment or the casts throw. Its choice field
     * is updated and redrawn before the request goes out, so the profile shows the new choice
     * whatever the request returns.
     */
    private void submitComment() {
        if (essayNumber == 1) {
            ((CardDetailProfileFragment)getParentFragment()).essay1Choice = commentType;
        } else if (essayNumber == 2) {
            ((CardDetailProfileFragment)getParentFragment()).essay2Choice = commentType;
        } else if (essayNumber == 3) {
            ((CardDetailProfileFragment)getParentFragment()).essay3Choice = commentType;
        }

        ((CardDetailProfileFragment)getParentFragment()).showEssayComments();

        // Sends the essay number, the selected type and the essay id; essayId may be null if it
        // was never given.
        final RequestParams requestParams = new RequestParams();
        requestParams.put("essay_number", this.essayNumber);
        requestParams.put("comment_type", this.commentType);
        requestParams.put("id", this.essayId);

        // The handler overrides no callbacks, so nothing here acts on the server's reply or on a
        // failure.
        TULIP.getReporter().putEssayComment(requestParams, new JsonHttpResponseHandler());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The field values are the defaults, so a bundle without these keys keeps what
            // newInstance set.
            essayNumber = args.getInt(ARG_ESSAY_NUMBER, essayNumber);
            commentType = args.getInt(ARG_COMMENT_TYPE, commentType);
            essayId = args.getString(ARG_ESSAY_ID);
        }
        // Saved state wins over the arguments. For example, if the arguments hold 2 and the user
        // taps option 5 before rotating, 5 is saved and restored, so 5 is shown again.
        if (savedInstanceState != null) {
            commentType = savedInstanceState.getInt(ARG_COMMENT_TYPE, commentType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current selection, which selectComment updates on each tap, not the initial
        // argument.
        outState.putInt(ARG_COMMENT_TYPE, commentType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_essay_comment_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The width is the full display width (1080 pixels on a 1080-pixel-wide screen), and the
        // dialog is pinned to the bottom edge.
        Window window = getDialog().getWindow();
        Point size = new Point();

        // Store dimensions of the screen in `size`
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // Set the width of the dialog to the full screen width
        window.setLayout((int) (size.x * 1.0), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // Replaces the default window background with a transparent one with zero insets, so the
        // dialog can reach the screen edges.
        window.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), 0, 0, 0, 0));

        // Call super onResume after sizing
        super.onResume();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        TextView confirmButton = rootView.findViewById(R.id.confirm_button);

        LinearLayout commentWrapper0 = rootView.findViewById(R.id.comment_wrapper_0);
        LinearLayout commentWrapper1 = rootView.findViewById(R.id.comment_wrapper_1);
        LinearLayout commentWrapper2 = rootView.findViewById(R.id.comment_wrapper_2);
        LinearLayout commentWrapper3 = rootView.findViewById(R.id.comment_wrapper_3);
        LinearLayout commentWrapper4 = rootView.findViewById(R.id.comment_wrapper_4);
        LinearLayout commentWrapper5 = rootView.findViewById(R.id.comment_wrapper_5);
        LinearLayout commentWrapper6 = rootView.findViewById(R.id.comment_wrapper_6);

        commentTitle = rootView.findViewById(R.id.comment_title);
        commentText0 = rootView.findViewById(R.id.comment_text_0);
        commentText1 = rootView.findViewById(R.id.comment_text_1);
        commentEmoji = rootView.findViewById(R.id.comment_emoji_0);

        commentButton0 = rootView.findViewById(R.id.comment_button_0);
        commentButton1 = rootView.findViewById(R.id.comment_button_1);
        commentButton2 = rootView.findViewById(R.id.comment_button_2);
        commentButton3 = rootView.findViewById(R.id.comment_button_3);
        commentButton4 = rootView.findViewById(R.id.comment_button_4);
        commentButton5 = rootView.findViewById(R.id.comment_button_5);
        commentButton6 = rootView.findViewById(R.id.comment_button_6);

        // Each row's index is the comment type it selects, and the whole row is clickable, not
        // just its round button.
        commentWrapper0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectComment(0);
            }
        });
        commentWrapper1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectComment(1);
            }
        });
        commentWrapper2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectComment(2);
            }
        });
        commentWrapper3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectComment(3);
            }
        });
        commentWrapper4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectComment(4);
            }
        });
        commentWrapper5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectComment(5);
            }
        });
        commentWrapper6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectComment(6);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is stored and sent first, while the parent fragment is still
                // reachable, and then the dialog is dismissed.
                submitComment();
                dismiss();
            }
        });

        // Runs only after every view field above is assigned. selectComment here applies the
        // restored or argument value without waiting for a tap.
        bindEssayContent();
        selectComment(commentType);

        // Touches outside the dialog no longer close it, so a tap outside cannot close it by
        // accident.
        getDialog().setCanceledOnTouchOutside(false);
    }
}
