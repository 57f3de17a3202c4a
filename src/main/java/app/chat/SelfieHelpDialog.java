/*
 * A help dialog whose layout is inflated in onCreateView and whose window is resized in onResume
 * before the superclass call, to 80% of the screen width, centered and with a transparent
 * background. Its OK button calls checkUserStatus with a fixed argument, stores a preference so
 * the help is not shown again, and then dismisses the dialog. Tapping outside the dialog does not
 * close it.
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

import app.util.AppPreferences;

import com.alsarel.tulip.R;

public class SelfieHelpDialog extends BaseDialogFragment {

    public static SelfieHelpDialog newInstance() {
        return new SelfieHelpDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie_help_dialog, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();
        // Store dimensions of the screen in `size`
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Set the width of the dialog proportional to 80% of the screen width
        window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // A transparent window background means that only the inflated layout is drawn, without
        // the dialog's default window fill.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Call super after sizing
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        Button okButton = (Button) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.getInstance().checkUserStatus(23);
                // The stop-showing flag is saved before dismiss, so it is recorded even though the
                // dialog closes right after.
                AppPreferences.setStopShowSelfieHelp(true);
                dismiss();
            }
        });

        // With outside touches disabled, the OK button is the in-dialog way to close it, and
        // pressing it is what records the preference.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
