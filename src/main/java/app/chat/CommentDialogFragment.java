/*
 * Shows a full-width dialog at the bottom of the screen for choosing one of seven comments,
 * indices 0 to 6, on a photo. Tapping a row calls selectComment, which stores the index and fills
 * only that row's circle. The confirm button passes the index to the host activity, sends it with
 * photoId to the reporter and then dismisses the dialog. selectedIndex is read from the arguments
 * and then overridden by saved state, so a choice survives recreation, while photoId comes from
 * the arguments only. The host must be a ChatDecisionActivity, since submitComment casts the
 * activity to it.
 */
package app.chat;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarel.tulip.Activity.ChatDecisionActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class CommentDialogFragment extends TulipBaseFragment {

    TextView commentButton0;
    TextView commentButton1;
    TextView commentButton2;
    TextView commentButton3;
    TextView commentButton4;
    TextView commentButton5;
    TextView commentButton6;

    /**
     * The chosen comment, 0 to 6; it is saved across recreation and sent as comment_type.
     */
    int selectedIndex;
    /**
     * Identifies the photo in the server request; restored only from the arguments.
     */
    String photoId;

    private static final String ARG_SELECTED_INDEX = "selected_index";
    private static final String ARG_PHOTO_ID = "photo_id";

    /**
     * Fields are also stored in the arguments, so they are restored if the fragment is recreated
     * by the system.
     */
    public static CommentDialogFragment newInstance(int selectedIndex, String photoId) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        fragment.selectedIndex = selectedIndex;
        fragment.photoId = photoId;
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_INDEX, selectedIndex);
        args.putString(ARG_PHOTO_ID, photoId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * All seven circles are reset to the outline first, then the matching one is filled. An index
     * outside 0 to 6 is still stored and submitted, but it leaves every circle empty.
     */
    private void selectComment(int index) {
        selectedIndex = index;
        commentButton0.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton1.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton2.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton3.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton4.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton5.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        commentButton6.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        if (selectedIndex == 0) {
            commentButton0.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (selectedIndex == 1) {
            commentButton1.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (selectedIndex == 2) {
            commentButton2.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (selectedIndex == 3) {
            commentButton3.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (selectedIndex == 4) {
            commentButton4.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (selectedIndex == 5) {
            commentButton5.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        } else if (selectedIndex == 6) {
            commentButton6.setBackgroundResource(R.drawable.drawable_gray_circle_border_filled);
        }
    }

    private void submitComment() {
        ((ChatDecisionActivity) activity).showPhotoComment(selectedIndex);
        // comment_type carries the chosen index and id carries photoId; the host activity has
        // already been updated before this request is built.
        RequestParams params = new RequestParams();
        params.put("comment_type", selectedIndex);
        params.put("id", photoId);
        // The bare JsonHttpResponseHandler means the result of the request is not acted on here.
        TULIP.getReporter().putPhotoComment(params, new JsonHttpResponseHandler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_comment_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The window is resized before super.onResume runs: full display width (the factor 1.0
        // leaves the width unchanged), height wrapping the content, pinned to the bottom, with a
        // transparent background and no insets.
        Window window = getDialog().getWindow();
        Point size = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(size);
        window.setLayout((int) (size.x * 1.0), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), 0, 0, 0, 0));
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView confirmButton = (TextView) view.findViewById(R.id.confirm_button);
        LinearLayout commentWrapper0 = (LinearLayout) view.findViewById(R.id.comment_wrapper_0);
        LinearLayout commentWrapper1 = (LinearLayout) view.findViewById(R.id.comment_wrapper_1);
        LinearLayout commentWrapper2 = (LinearLayout) view.findViewById(R.id.comment_wrapper_2);
        LinearLayout commentWrapper3 = (LinearLayout) view.findViewById(R.id.comment_wrapper_3);
        LinearLayout commentWrapper4 = (LinearLayout) view.findViewById(R.id.comment_wrapper_4);
        LinearLayout commentWrapper5 = (LinearLayout) view.findViewById(R.id.comment_wrapper_5);
        LinearLayout commentWrapper6 = (LinearLayout) view.findViewById(R.id.comment_wrapper_6);
        // The button fields must be assigned before selectComment runs, since it sets the
        // background of every one of them.
        commentButton0 = (TextView) view.findViewById(R.id.comment_button_0);
        commentButton1 = (TextView) view.findViewById(R.id.comment_button_1);
        commentButton2 = (TextView) view.findViewById(R.id.comment_button_2);
        commentButton3 = (TextView) view.findViewById(R.id.comment_button_3);
        commentButton4 = (TextView) view.findViewById(R.id.comment_button_4);
        commentButton5 = (TextView) view.findViewById(R.id.comment_button_5);
        commentButton6 = (TextView) view.findViewById(R.id.comment_button_6);
        commentWrapper0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectComment(0);
            }
        });
        commentWrapper1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectComment(1);
            }
        });
        commentWrapper2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectComment(2);
            }
        });
        commentWrapper3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectComment(3);
            }
        });
        commentWrapper4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectComment(4);
            }
        });
        commentWrapper5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectComment(5);
            }
        });
        commentWrapper6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectComment(6);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming submits whatever index is current, including the initial one if no
                // row was tapped, and then closes the dialog.
                submitComment();
                dismiss();
            }
        });
        // Draws the restored or initial choice once all buttons are bound.
        selectComment(selectedIndex);
        // Taps outside the dialog do not dismiss it, so outside taps cannot drop a choice
        // unnoticed.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments set by newInstance are read first. The saved state below then overrides
            // selectedIndex, so a choice made before recreation wins over the original one.
            selectedIndex = args.getInt(ARG_SELECTED_INDEX, selectedIndex);
            photoId = args.getString(ARG_PHOTO_ID);
        }
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(ARG_SELECTED_INDEX, selectedIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only selectedIndex is saved, because photoId does not change after newInstance and is
        // read back from the arguments.
        outState.putInt(ARG_SELECTED_INDEX, selectedIndex);
    }
}
