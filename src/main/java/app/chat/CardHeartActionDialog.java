/*
 * Shows a confirm dialog for sending or accepting a heart on a card. The accept and pink flags
 * pick a pink or white heart icon, title and body text, and the free flag and stored prices pick
 * the OK label. The flags go through the arguments bundle and are read back in onCreate. The
 * listener is either passed in or taken from the target fragment. OK passes the same three flags
 * unchanged to ActionListener.onConfirm and then dismisses. Cancel only dismisses. Before the
 * dialog resumes, onResume sizes and centres its window.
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

import com.alsarel.tulip.R;

import app.util.AppPreferences;

public class CardHeartActionDialog extends TulipBaseFragment {
    /**
     * Called only from onOkClicked, with the flags exactly as they were read from the arguments.
     */
    public interface ActionListener {
        void onConfirm(boolean accept, boolean pink, boolean free);
    }

    /**
     * Stays null if no listener was passed and there is no target fragment; OK then only closes
     * the dialog.
     */
    private ActionListener mListener;
    private boolean accept;
    private boolean pink;
    private boolean free;

    /**
     * The system uses this no-argument constructor when it re-creates the fragment, so it sets no
     * arguments of its own and the flags come from the bundle it restores.
     */
    public CardHeartActionDialog() {
    }

    /**
     * The flags are kept in an arguments bundle and read back in onCreate, so they survive when
     * the system re-creates the dialog; the listener then comes back as the target fragment that
     * the caller sets.
     */
    public CardHeartActionDialog(ActionListener listener, boolean accept, boolean pink, boolean free) {
        mListener = listener;
        Bundle args = new Bundle();
        args.putBoolean("accept", accept);
        args.putBoolean("pink", pink);
        args.putBoolean("free", free);
        setArguments(args);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Uses the flags read in onCreate, not the constructor values, so a re-created dialog reports
     * the same choice.
     */
    private void onOkClicked(View view) {
        if (mListener != null)
            mListener.onConfirm(accept, pink, free);
        dismiss();
    }

    public static CardHeartActionDialog newInstance(ActionListener listener, boolean accept, boolean pink, boolean free) {
        return new CardHeartActionDialog(listener, accept, pink, free);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects an arguments bundle from the four-argument constructor; a missing key reads as
        // false.
        accept = getArguments().getBoolean("accept");
        pink = getArguments().getBoolean("pink");
        free = getArguments().getBoolean("free");
        if (mListener == null) {
            // The target fragment must implement ActionListener or this cast throws; if there is
            // no target, mListener stays null.
            mListener = (ActionListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_heart_action_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // On a 1080-pixel-wide display the dialog comes out 864 pixels wide (1080 × 0.8), with its
        // height following the content.
        Window window = getDialog().getWindow();
        Point size = new Point();

        // Store dimensions of the screen in `size`
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // Set the width of the dialog proportional to 80% of the screen width
        window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // The transparent window background lets only the inflated layout draw the dialog's
        // visible frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Call super onResume after sizing
        super.onResume();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        ImageView iconImage = (ImageView) rootView.findViewById(R.id.icon_image);
        TextView titleText = (TextView) rootView.findViewById(R.id.title_text);
        TextView contentText = (TextView) rootView.findViewById(R.id.content_text);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        Button okButton = (Button) rootView.findViewById(R.id.ok_button);

        if (pink) {
            iconImage.setImageResource(R.drawable.card_heart_pink);

            if (accept) {
                titleText.setText(R.string.card_heart_action_accept_pink_title);
                contentText.setText(R.string.card_heart_action_accept_pink_content);
            } else {
                titleText.setText(R.string.card_heart_action_request_pink_title);

                // Only a pink request checks the stored pink-heart-only setting, which picks a
                // different body text; accepting and white hearts ignore it.
                if (AppPreferences.isPinkHeartOnly()) {
                    contentText.setText(R.string.card_heart_action_request_pink_only_content);
                } else {
                    contentText.setText(R.string.card_heart_action_request_pink_content);
                }
            }
        } else {
            iconImage.setImageResource(R.drawable.card_heart_white);

            if (accept) {
                titleText.setText(R.string.card_heart_action_accept_white_title);
                contentText.setText(R.string.card_heart_action_accept_white_content);
            } else {
                titleText.setText(R.string.card_heart_action_request_white_title);
                contentText.setText(R.string.card_heart_action_request_white_content);
            }
        }

        // Accepting always gets the free label, whatever the free flag says. A request shows the
        // free label only when free is true. Otherwise the price is put into the format string: a
        // pink request uses the pink-heart price, and a white one uses the request price.
        if (accept) {
            okButton.setText(R.string.card_heart_action_ok_free);
        } else {
            if (free) {
                okButton.setText(R.string.card_heart_action_ok_free);
            } else {
                okButton.setText(String.format(getString(R.string.card_heart_action_ok_format), pink ? AppPreferences.getPinkHeartPrice() : AppPreferences.getRequestPrice()));
            }
        }

        cancelButton.setOnClickListener(v -> onCancelClicked(v));
        okButton.setOnClickListener(v -> onOkClicked(v));
    }
}
