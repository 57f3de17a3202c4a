/*
 * Asks the user to confirm a paid or coupon-free "super accept" for one chat room and reports the
 * server's answer. `roomId` and `isRequest` travel in the fragment arguments and are read back in
 * `onCreate`. The OK label shows free text while a coupon is usable and the price otherwise.
 * Tapping OK, after an extra confirmation when the coupon is used, calls `requestSuperAccept`,
 * which tracks the tap, sets `setFullscreen(true)` and posts the room to `TULIP.getReporter()`. A
 * network failure clears full screen and shows a toast. Success hands the `status` and
 * `is_accepted` fields to `handleSuperAcceptResult`, which picks a message, dismisses this dialog
 * and clears full screen.
 */
package app.chat;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;

import java.util.HashMap;

import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.util.AppPreferences;
import app.util.TulipUtils;

public class SuperAcceptDialogFragment extends TulipBaseFragment {

    /**
     * Both fields are set in `onCreate` from the arguments. A fragment made with the no-argument
     * constructor and no arguments would fail there, so callers should use `newInstance`.
     */
    int roomId;
    boolean isRequest;

    /**
     * Android re-creates fragments through a public no-argument constructor, which is why this one
     * must exist.
     */
    public SuperAcceptDialogFragment() {
    }

    /**
     * The arguments are kept in a Bundle and read back in onCreate, so they survive when the
     * system re-creates the fragment.
     */
    public SuperAcceptDialogFragment(int roomId, boolean isRequest) {
        Bundle args = new Bundle();
        args.putInt("roomId", roomId);
        args.putBoolean("isRequest", isRequest);
        setArguments(args);
    }

    private void handleSuperAcceptResult(int status, boolean isStarted) {
        // Each status picks one outcome. 0 opens the confirmed dialog if `isStarted` is true and
        // otherwise shows the need-refresh toast. 1, 3, 4, 5 and 6 each show their own message.
        // Any other value, such as 2, shows the need-refresh toast.
        switch (status) {
            case 0:
                if (isStarted) {
                    TulipAmpli.track("chat: chat start confirmed", new HashMap<String, Object>() {{
                        put("user type", isRequest ? "request" : "response");
                        // Tracked as chat type 2 for the requesting side and 3 for the responding
                        // side.
                        put("chat type", isRequest ? 2 : 3);
                    }});
                    // Clearing the flag makes `isFreeCouponAvailable()` false from now on, so
                    // later dialogs show the price.
                    AppPreferences.setFreeSuperAccept(false);
                    TulipUtils.showOkDialogWithTitle(activity,
                            activity.getString(R.string.chat_decision_accepted_super_dialog_title),
                            activity.getString(R.string.chat_decision_accepted_super_dialog_guide), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming this dialog closes the whole host activity, not
                                    // just this fragment.
                                    activity.finish();
                                }
                            });
                } else {
                    TulipUtils.showToast(activity, activity.getString(R.string.chat_need_refresh));
                }
                break;
            case 1:
                TulipUtils.showToast(activity, activity.getString(R.string.already_started));
                break;
            case 3:
                TulipUtils.showToast(activity, activity.getString(R.string.timeout_need_refresh));
                break;
            case 4:
                TulipAmpli.track("chat: snooze confirmed", new HashMap<String, Object>() {{
                    put("user type", isRequest ? "request" : "response");
                }});

                TulipUtils.showOkDialogWithTitle(activity,
                        activity.getString(R.string.chat_decision_suspended_dialog_title),
                        activity.getString(R.string.chat_decision_suspended_dialog_guide), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The `dismiss()` at the end of the switch has already closed this
                                // fragment by the time this runs; it fires only when the user taps
                                // OK on the alert.
                                dismiss();
                            }
                        });
                break;
            case 5:
                TulipAmpli.track("chat: old version confirmed", new HashMap<String, Object>() {{
                    put("user type", isRequest ? "request" : "response");
                }});

                TulipUtils.showOkDialogWithTitle(activity,
                        activity.getString(R.string.chat_decision_target_old_version_dialog_title),
                        activity.getString(R.string.chat_decision_target_old_version_dialog_guide), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
                break;
            case 6:
                TulipUtils.showOkDialog(activity,
                        activity.getString(R.string.not_enough_tulip_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
                break;
            default:
                TulipUtils.showToast(activity, activity.getString(R.string.chat_need_refresh));
                break;
        }
        // Every status path reaches this point right after its toast or alert is shown, not after
        // the user answers it. It also clears the full-screen state set in `requestSuperAccept`.
        dismiss();
        setFullscreen(false);
    }

    private boolean isFreeCouponAvailable() {
        // Both the unexpired coupon end date and the free flag are needed. The check runs once for
        // the button label and again on each OK tap.
        return !TulipUtils.isExpired(AppPreferences.getCouponEndDate())
                && AppPreferences.isFreeSuperAccept();
    }

    public static SuperAcceptDialogFragment newInstance(int roomId, boolean isRequest) {
        SuperAcceptDialogFragment fragment = new SuperAcceptDialogFragment(roomId, isRequest);
        return fragment;
    }

    private void requestSuperAccept() {
        // The price is read from preferences at tap time, so the tracked value matches the current
        // setting.
        TulipAmpli.track("chat: super chat selected", new HashMap<String, Object>() {{
            put("user type", isRequest ? "request" : "response");
            put("price", AppPreferences.getSuperAcceptPrice());
        }});

        // Full screen is turned on before the request. Both failure handlers turn it off, and the
        // success path turns it off through `handleSuperAcceptResult`.
        setFullscreen(true);
        // The room id is sent as text; for example, 42 becomes "42".
        TULIP.getReporter().superAcceptRoom(String.valueOf(roomId), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setFullscreen(false);
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                Log.d("chat.dialog", "superAcceptRoom() failed: responseString");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setFullscreen(false);
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                Log.d("chat.dialog", "superAcceptRoom() failed: throwable");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // `status` selects the branch in `handleSuperAcceptResult`, and `is_accepted`
                // matters only when `status` is 0.
                int status = TulipUtils.getJsonInt(response, "status");
                boolean isStarted = TulipUtils.getJsonBoolean(response, "is_accepted");
                handleSuperAcceptResult(status, isStarted);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_decision_super_accept_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;

        // Width is 80% of the display, for example (int)(1080 * 0.8) = 864 px on a 1080 px
        // display.
        window.setLayout((int) (width * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        Button okButton = (Button) view.findViewById(R.id.ok_button);

        // The label is fixed when the view is created, but the click handler checks the coupon
        // again, so the path taken follows the coupon state at tap time.
        if (isFreeCouponAvailable()) {
            okButton.setText(
                    String.format(
                            getString(R.string.chat_decision_super_accept_dialog_ok_free_button)
                    )
            );
        } else {
            okButton.setText(
                    String.format(
                            getString(R.string.chat_decision_super_accept_dialog_ok_button_format),
                            AppPreferences.getSuperAcceptPrice()
                    )
            );
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("chat: super chat canceled", new HashMap<String, Object>() {{
                    put("user type", isRequest ? "request" : "response");
                }});

                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFreeCouponAvailable()) {
                    // On the coupon path the request goes out only from the confirm dialog's
                    // positive callback. The paid path sends it right away.
                    TulipUtils.showConfirmDialog(activity,
                            getString(R.string.chat_decision_super_accept_dialog_use_coupon_confirm_message),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestSuperAccept();
                                }
                            });
                } else {
                    requestSuperAccept();
                }
            }
        });

        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the arguments here rather than from the constructor keeps the values after the
        // system re-creates the fragment.
        roomId = getArguments().getInt("roomId");
        isRequest = getArguments().getBoolean("isRequest");
    }
}
