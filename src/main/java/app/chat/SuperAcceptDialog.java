/*
 * Shows a super-accept notice dialog from a fixed layout that closes only through its OK button,
 * since tapping outside is disabled. In onResume the dialog window is set to 80% of the display
 * width with wrapped height, centered, over a transparent background so the layout's own shape is
 * what shows.
 */
package app.chat;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.alsarel.tulip.R;

public class SuperAcceptDialog extends BaseDialogFragment {
    public static SuperAcceptDialog newInstance() {
        SuperAcceptDialog fragment = new SuperAcceptDialog();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_room_super_accept_dialog, container, /* attachToRoot */ false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The window is sized before super.onResume, on every resume, so it keeps its size when
        // the user comes back to it.
        Window window = getDialog().getWindow();

        Point size = new Point();
        WindowManager windowManager = window.getWindowManager();

        windowManager.getDefaultDisplay().getSize(size);
        // Truncated 80% of display width; a 1080 px wide display gives 864 px.
        int width = (int) (size.x * 0.8);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Actions
        View okButton = view.findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through OK is the only way out besides the back key, as outside touches
                // are disabled below.
                dismiss();
            }
        });

        // Touching outside the dialog does not close it
        getDialog().setCanceledOnTouchOutside(false);
    }
}
