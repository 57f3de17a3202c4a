/*
 * Runs a two-step prompt dialog. The first screen's OK and cancel buttons each record a history
 * code through postPromptHistory and then switch to a positive or a negative follow-up screen.
 * Both follow-ups reuse the same image, title, subtitle and buttons. They replace the content and
 * the click listeners in place, so each button always runs the handler of the current step. Each
 * follow-up button dismisses the dialog when clicked.
 */
package app.chat;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.TulipUtils;

import com.alsarel.tulip.R;

public class PromptDialog extends TulipBaseFragment {
    /**
     * The views are bound once in onViewCreated, and all three screens use them.
     */
    Button okButton;
    Button cancelButton;
    ImageView emojiImage;
    TextView titleView;
    TextView subtitleView;

    public static PromptDialog newInstance() {
        return new PromptDialog();
    }

    /**
     * Setting new listeners replaces the first-step ones, so a second click no longer records code
     * 2. OK records 4 before the positive action and 10 after it, and cancel records 3.
     */
    private void showPositiveFollowUp() {
        emojiImage.setImageResource(R.drawable.prompt_emoji_2);
        titleView.setText(R.string.prompt_dialog_title_2);
        subtitleView.setText(R.string.prompt_dialog_subtitle_2);
        okButton.setText(R.string.prompt_dialog_ok_2);
        cancelButton.setText(R.string.prompt_dialog_cancel_2);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getInstance().postPromptHistory(4);
                TulipUtils.openPositivePromptAction(activity);
                app.getInstance().postPromptHistory(10);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getInstance().postPromptHistory(3);
                dismiss();
            }
        });
    }

    /**
     * OK runs the negative action and then records 5. Cancel only dismisses the dialog and records
     * nothing.
     */
    private void showNegativeFollowUp() {
        emojiImage.setImageResource(R.drawable.prompt_emoji_3);
        titleView.setText(R.string.prompt_dialog_title_3);
        subtitleView.setText(R.string.prompt_dialog_subtitle_3);
        okButton.setText(R.string.prompt_dialog_ok_3);
        cancelButton.setText(R.string.prompt_dialog_cancel_3);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipUtils.openNegativePromptAction(activity);
                app.getInstance().postPromptHistory(5);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prompt_dialog, container, false);
    }

    @Override
    public void onResume() {
        // Uses the same sizing as the exit emoji dialog, 90% of the display width, and adds a 0.7
        // dim behind the window.
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        window.setLayout((int) (width * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.7f);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okButton = (Button) view.findViewById(R.id.ok_button);
        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        emojiImage = view.findViewById(R.id.prompt_dialog_emoji);
        titleView = view.findViewById(R.id.prompt_dialog_title);
        subtitleView = view.findViewById(R.id.prompt_dialog_subtitle);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the first-step choice before the screen changes.
                app.getInstance().postPromptHistory(2);
                showPositiveFollowUp();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getInstance().postPromptHistory(1);
                showNegativeFollowUp();
            }
        });
        // Outside taps do not close the dialog, so one of its buttons or the back key has to end
        // it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
