/*
 * Shows a fixed help dialog for chat decisions, with a single OK button that closes it. When the
 * view is created, the right guide area and its divider are hidden unless
 * `AppPreferences.isSuperAcceptStart()` is true. Tapping outside the dialog does not close it.
 * Each resume resizes the window to 90% of the display width, centred, with a transparent
 * background.
 */
package app.chat;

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
import android.widget.LinearLayout;

import com.alsarel.tulip.R;

import app.util.AppPreferences;

public class ChatHelpDialogFragment extends TulipBaseFragment {

    public static ChatHelpDialogFragment newInstance() {
        return new ChatHelpDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_decision_help_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The size is recomputed on every resume. For example, a 1080 px wide display gives
        // (int)(1080 * 0.90) = 972 px, and the height follows the content.
        Window window = getDialog().getWindow();

        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;

        window.setLayout((int) (width * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // A transparent window background means only the inflated layout draws the dialog's frame,
        // not the window's default background.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button okButton = (Button) view.findViewById(R.id.ok_button);
        View dividerView = view.findViewById(R.id.chat_help_area_divider);
        LinearLayout rightGuideArea = (LinearLayout) view.findViewById(R.id.chat_help_area_right);

        // The divider and the area are hidden together, so no separator is left next to an empty
        // space. GONE also frees their layout space.
        if (!AppPreferences.isSuperAcceptStart()) {
            dividerView.setVisibility(View.GONE);
            rightGuideArea.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This only stops taps outside the dialog from cancelling it. The back key is not affected
        // by this call.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
