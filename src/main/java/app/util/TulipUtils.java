package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.exifinterface.media.ExifInterface;

import com.alsarel.tulip.Activity.BasicLocationActivity;
import com.alsarel.tulip.Activity.BlockedActivity;
import com.alsarel.tulip.Activity.ChatRoomActivity;
import com.alsarel.tulip.Activity.ChatRoomWebActivity;
import com.alsarel.tulip.Activity.ConfirmActivity;
import com.alsarel.tulip.Activity.EssayActivity;
import com.alsarel.tulip.Activity.FeedbackActivity;
import com.alsarel.tulip.Activity.InitialActivity;
import com.alsarel.tulip.Activity.IntroActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.PhotoActivity;
import com.alsarel.tulip.Activity.SelfieUpdateActivity;
import com.alsarel.tulip.Activity.SignupBasicActivity;
import com.alsarel.tulip.Activity.SuspendActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Lucky;
import com.alsarel.tulip.Type.Room;
import com.alsarel.tulip.Type.TulipErrorResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserFilterValue;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: toasts and dialogs, routing by the user's verified state,
 * permissions, server time strings (UTC), bitmaps, labels and analytics.
 */
public class TulipUtils {

    /** Two back presses within this window leave a root screen. */
    private static final long EXIT_BACK_INTERVAL = 2000;
    /** Longest side of a bitmap scaled for upload or cache. */
    private static final int BITMAP_SIZE_LIMIT = 1024;
    private static final int JPEG_QUALITY = 80;

    /**
     * Every server time string is read and written in this zone unless it carries its own offset.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final TimeZone KOREA = TimeZone.getTimeZone("Asia/Seoul");
    /** Server time formats, tried in order; the ones without a zone are read as UTC. */
    private static final String[] SERVER_DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
    };

    /**
     * Colours are picked by id modulo the array length, so adding or reordering entries changes
     * which colour each id gets.
     */
    private static final int[] PALETTE_COLORS = {
            R.color.utils_palette_1, R.color.utils_palette_2, R.color.utils_palette_3,
            R.color.utils_palette_4, R.color.utils_palette_5, R.color.utils_palette_6,
    };
    private static final int[] LUCKY_WRAPPER_COLORS = {
            R.color.utils_lucky_wrapper_bg_1, R.color.utils_lucky_wrapper_bg_2,
            R.color.utils_lucky_wrapper_bg_3, R.color.utils_lucky_wrapper_bg_4,
    };
    private static final int[] LUCKY_PHOTO_COLORS = {
            R.color.utils_lucky_photo_bg_1, R.color.utils_lucky_photo_bg_2,
            R.color.utils_lucky_photo_bg_3, R.color.utils_lucky_photo_bg_4,
    };

    /**
     * 0 means no recent press. Being static, the value is shared by all screens in the process.
     */
    private static long lastBackPressedTime = 0;

    // ---- Network / JSON ----

    /** "/api/users/" + "5" gives "/api/users/5". */
    public static String joinPath(String base, String segment) {
        // A base that already ends in "/" gets no second slash. A leading slash on the segment is
        // kept as it is.
        if (base.endsWith("/")) {
            return base + segment;
        }
        return base + "/" + segment;
    }

    /** ".../api/users/7/" gives "7"; null gives "". */
    public static String getLastPathSegment(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        // All trailing slashes go first, so ".../7//" still gives "7". A text with no slash is
        // returned whole, because lastIndexOf gives -1 and +1 makes it 0.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A missing or non-numeric key gives -1, which no caller reads as success. */
    public static int getJsonInt(JSONObject json, String key) {
        if (json == null) {
            return -1;
        }
        return json.optInt(key, -1);
    }

    public static boolean getJsonBoolean(JSONObject json, String key) {
        if (json == null) {
            return false;
        }
        return json.optBoolean(key, false);
    }

    public static String getJsonString(JSONObject json, String key) {
        // This check is needed because optString turns a JSON null into the text "null". Here a
        // JSON null gives "" as well.
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /** Appended straight after the user agent prefix, so it starts with a space. */
    public static String getDeviceInfo() {
        // Locale.US keeps the SDK number in ASCII digits whatever the device language.
        return String.format(Locale.US, " (Android %s; SDK %d; %s %s)",
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);
    }

    /** Runs the runnable if there is one; an exception it throws is logged, not passed on. */
    public static void runSafely(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        try {
            runnable.run();
        } catch (Exception e) {
            Log.e("TulipUtils", "runSafely", e);
        }
    }

    /** Sends the same report as the crash handler in TULIP. */
    public static void reportCrash(Activity activity, Throwable throwable) {
        String stackTrace = "";
        // One stack frame per line, top frame first.
        for (StackTraceElement element : throwable.getStackTrace()) {
            stackTrace += element.toString() + "\n";
        }
        Map<String, String> map = new HashMap<>();
        map.put("message", throwable.getMessage());
        try {
            android.content.pm.PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            map.put("versionName", pInfo.versionName);
            map.put("versionCode", String.valueOf(pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        map.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("stackTrace", stackTrace);
        // This is the same key set as the crash handler. A throwable without a message puts null
        // under "message".
        TULIP.getReporter().postCrashReport(map);
    }

    // ---- Analytics ----

    /**
     * Logs one event under the action name to Facebook app events and Firebase Analytics. A count
     * below 0 means the event has no count. The first argument is the unused tracker slot.
     */
    public static void sendAnalyticsEvent(Object tracker, AppEventsLogger logger, String category,
                                          String action, String gender, int count,
                                          FirebaseAnalytics analytics) {
        if (action == null || action.isEmpty()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("gender", gender);
        // Counts of 0 and above are sent, so 0 is a real count.
        if (count >= 0) {
            params.putInt("count", count);
        }
        if (logger != null) {
            // Both services get the same action name and the same bundle.
            logger.logEvent(action, params);
        }
        if (analytics != null) {
            analytics.logEvent(action, params);
        }
    }

    /** Sets the user's state and unread counts as analytics user properties. */
    public static void reportUserProperties(Activity activity) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        analytics.setUserProperty("verified", String.valueOf(AppPreferences.getUserVerified()));
        analytics.setUserProperty("gender", AppPreferences.getUserGenderName());
        analytics.setUserProperty("card_new_count", String.valueOf(AppPreferences.getCardNewCount()));
        analytics.setUserProperty("chat_new_count", String.valueOf(AppPreferences.getChatNewCount()));
    }

    // ---- Toasts and dialogs ----

    private static void runOnUiThread(Runnable runnable) {
        // On the main thread the work runs at once, so it keeps its order with the caller's own UI
        // calls. From any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static void toast(final Context context, final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    public static void showToast(Context context, String message) {
        toast(context, message, Toast.LENGTH_LONG);
    }

    public static void showShortToast(Context context, String message) {
        toast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    /**
     * Builds and shows a dialog on the UI thread; a null title or negative listener leaves that
     * part out. A dialog whose OK has work to do cannot be cancelled, so the work always runs.
     */
    private static void showDialog(final Context context, final String title, final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final boolean hasCancel,
                                   final DialogInterface.OnClickListener cancelListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity is about to lose its window, so no dialog is built for it.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.utils_dialog_ok), okListener);
                if (hasCancel) {
                    builder.setNegativeButton(context.getString(R.string.utils_dialog_cancel), cancelListener);
                } else {
                    // Without a Cancel button, a dialog whose OK carries work cannot be dismissed
                    // by back or an outside touch. Only a plain notice stays cancelable.
                    builder.setCancelable(okListener == null);
                }
                builder.create().show();
            }
        });
    }

    /** One OK button. */
    public static void showAlertDialog(Context context, String message) {
        showDialog(context, null, message, null, false, null);
    }

    public static void showAlert(Context context, String message) {
        showDialog(context, null, message, null, false, null);
    }

    public static void showAlert(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, null, message, listener, false, null);
    }

    public static void showSimpleDialog(Context context, String message) {
        showDialog(context, null, message, null, false, null);
    }

    public static void showNotice(Context context, String message) {
        showDialog(context, null, message, null, false, null);
    }

    public static void showOkDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, null, message, listener, false, null);
    }

    public static void showOkDialogWithTitle(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, title, message, listener, false, null);
    }

    public static void showTitledAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, title, message, listener, false, null);
    }

    public static void showMessageDialog(Context context, String title, String message) {
        showDialog(context, title, message, null, false, null);
    }

    /** OK runs the listener; Cancel only closes. */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, null, message, listener, true, null);
    }

    public static void showConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, null, message, listener, true, null);
    }

    public static void showConfirmAlert(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, null, message, listener, true, null);
    }

    public static void showTitledConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, title, message, listener, true, null);
    }

    public static void showRequestDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, title, message, listener, true, null);
    }

    public static void showTwoButtonDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener okListener,
                                           DialogInterface.OnClickListener cancelListener) {
        showDialog(context, title, message, okListener, true, cancelListener);
    }

    /** The server's detail text when it sent one, a general message otherwise. */
    public static void handleLoginError(Activity activity, TulipErrorResponse error) {
        String message = error != null ? error.detail : null;
        if (message == null || message.isEmpty()) {
            message = activity.getString(R.string.utils_login_error);
        }
        showAlertDialog(activity, message);
    }

    /** Covers the given decor view with a spinner that blocks touches; a second call adds none. */
    public static void showLoadingOverlay(Activity activity, View decorView) {
        ViewGroup root = (ViewGroup) decorView;
        // The overlay is found by its fixed id, which makes a second show a no-op and lets hide
        // find it.
        if (root.findViewById(R.id.utils_loading_overlay) != null) {
            return;
        }
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setId(R.id.utils_loading_overlay);
        overlay.setBackgroundColor(ContextCompat.getColor(activity, R.color.utils_loading_overlay_bg));
        // A clickable overlay takes the touches, so the views below cannot be used while it shows.
        overlay.setClickable(true);
        ProgressBar progressBar = new ProgressBar(activity);
        overlay.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void hideLoadingOverlay(View decorView) {
        View overlay = decorView.findViewById(R.id.utils_loading_overlay);
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still supplies a window token for hiding the
            // keyboard.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The first back press only warns; a second one within two seconds returns true. */
    public static boolean confirmExitOnBack(Activity activity) {
        long now = System.currentTimeMillis();
        // The time is static and shared by every root screen. Resetting it to 0 makes a third
        // quick press start over with a warning.
        if (now - lastBackPressedTime < EXIT_BACK_INTERVAL) {
            lastBackPressedTime = 0;
            return true;
        }
        lastBackPressedTime = now;
        showShortToast(activity, activity.getString(R.string.utils_exit_confirm));
        return false;
    }

    // ---- User state ----

    /** Profile under review ("bench"): 101, 108. */
    public static boolean isInPrimaryList() {
        return Constants.group6Ids.contains(AppPreferences.getUserVerified());
    }

    /** Sign-up still in progress. */
    public static boolean isInSecondaryList() {
        return Constants.group9Ids.contains(AppPreferences.getUserVerified());
    }

    /** Regular members: 1, 10, 13. */
    public static boolean isInTertiaryList() {
        return Constants.group7Ids.contains(AppPreferences.getUserVerified());
    }

    /** 11: the account is paused. */
    public static boolean isUserEleven() {
        return AppPreferences.getUserVerified() == 11;
    }

    public static boolean isBenchUser() {
        return isInPrimaryList();
    }

    /** Paused (11) or waiting for the pause to be lifted (17). */
    public static boolean isSnoozedUser() {
        return Constants.group8Ids.contains(AppPreferences.getUserVerified());
    }

    // ---- Routing ----

    /**
     * The screen for a verified state. Members, profiles under review and paused accounts use the
     * home screen; each sign-up step has its own screen; an unknown state goes back to the entry
     * screen, which logs such a user out.
     */
    private static Class<?> screenForState(int verified) {
        // Membership in the lists is checked before the switch, so an id in group6 or group7 goes
        // home even if it also has a case below. State 11 goes home while 17 has its own screen.
        if (Constants.group6Ids.contains(verified) || Constants.group7Ids.contains(verified) || verified == 11) {
            return MainActivity.class;
        }
        switch (verified) {
            case 0:
                return BlockedActivity.class;
            case 3:
                return SignupBasicActivity.class;
            case 4:
                return IntroActivity.class;
            case 5:
                return SelfieUpdateActivity.class;
            case 6:
            case 20:
                return EssayActivity.class;
            case 7:
                return PhotoActivity.class;
            case 8:
                return ConfirmActivity.class;
            case 17:
                return SuspendActivity.class;
            case 21:
                return BasicLocationActivity.class;
            default:
                return InitialActivity.class;
        }
    }

    public static Intent createIntentForState(int verified, Context context) {
        return createRouteIntent(verified, context, false);
    }

    /** newTask: the screen replaces the whole task, as for a launch from a push. */
    public static Intent createRouteIntent(int verified, Context context, boolean newTask) {
        Intent intent = new Intent(context, screenForState(verified));
        if (newTask) {
            // CLEAR_TASK only takes effect together with NEW_TASK. Here the two together leave the
            // new screen as the only one in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    public static Intent getVerifyIntent(int verified, Context context) {
        return createIntentForState(verified, context);
    }

    /**
     * Moves the sign-up to the given state on the server, then opens the screen for the state the
     * server stored and closes this one.
     */
    public static void navigateByVerified(final Activity activity, int verified) {
        Map<String, String> params = new HashMap<>();
        params.put("verified", String.valueOf(verified));
        TULIP.getReporter().putUser(params, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // The next screen follows the state held in preferences after the update, not the
                // value that was requested.
                activity.startActivity(createIntentForState(AppPreferences.getUserVerified(), activity));
                activity.finish();
            }

            @Override
            public void onFail(TulipType result) {
                // On failure this screen stays open, so the user can try again.
                showToast(activity, activity.getString(R.string.utils_network_error));
            }
        });
    }

    /**
     * Leaves the topic of the stored state, tells the server, clears everything but the push
     * token and restarts at the entry screen.
     */
    public static void logoutUser(Activity activity) {
        // The state is read before clearAll. Clearing would lose the topic name needed to
        // unsubscribe.
        int verified = AppPreferences.getUserVerified();
        if (verified > 0) {
            // The topic is named after the state number. A state of 0 or below has no topic.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(verified));
        }
        TULIP.getReporter().appLogout(new JsonHttpResponseHandler());
        // The push token survives the logout, so a later login can reuse it.
        AppPreferences.clearKeepGcmToken();
        Intent intent = new Intent(activity, InitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** A fresh home screen on the store tab ("333"), e.g. after "not enough tulips". */
    public static void restartMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("type", "333");
        // Unlike goToMainActivity, this builds a new task with a fresh home screen, and closes the
        // caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Back to the running home screen on the chat tab ("222"), where the lucky room shows. */
    public static void goToMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("type", "222");
        // CLEAR_TOP with SINGLE_TOP reuses a running home screen, which gets the "222" tab through
        // its new intent. The caller is not finished here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    private static Class<?> chatRoomScreen() {
        // The preference decides per call which chat screen opens, so every entry point follows
        // the same switch.
        return AppPreferences.isApplyNewChatWeb() ? ChatRoomWebActivity.class : ChatRoomActivity.class;
    }

    public static void openChatRoom(Activity activity, Room room) {
        Intent intent = new Intent(activity, chatRoomScreen());
        intent.putExtra("id", room.id);
        intent.putExtra("target_id", room.target_id);
        intent.putExtra("target_name", room.target_name);
        intent.putExtra("is_opened", room.is_opened);
        intent.putExtra("match_close", room.match_close);
        intent.putExtra("chat_opened_type", room.chat_opened_type);
        intent.putExtra("request_close", room.request_close);
        intent.putExtra("response_close", room.response_close);
        intent.putExtra("request_user_id", room.request_user_id);
        intent.putExtra("super_accept_user_id", room.super_accept_user_id);
        intent.putExtra("profile_open_time", room.profile_open_time);
        activity.startActivity(intent);
    }

    /** The other side of a lucky room is the guest for the host and the host for the guest. */
    public static void openLuckyChatRoom(Activity activity, Lucky lucky) {
        Intent intent = new Intent(activity, chatRoomScreen());
        intent.putExtra("id", lucky.room_id);
        // The other side is the guest for the host and the host for the guest. request_user_id is
        // always the host.
        intent.putExtra("target_id", lucky.is_host ? lucky.guest_id : lucky.host_id);
        intent.putExtra("is_opened", lucky.is_room_opened);
        intent.putExtra("match_close", lucky.match_close);
        intent.putExtra("chat_opened_type", lucky.chat_opened_type);
        intent.putExtra("request_user_id", lucky.host_id);
        intent.putExtra("profile_open_time", lucky.profile_open_time);
        activity.startActivity(intent);
    }

    /**
     * A push about an opened room (group3 types) with a room id opens that room over the chat tab.
     * The id is removed so a re-created home screen does not open it again.
     */
    public static void handlePushIntent(Activity activity) {
        Intent push = activity.getIntent();
        String type = push.getStringExtra("type");
        // getIntExtra defaults to 0, so a push without an id is never opened as a room.
        if (type != null && Constants.group3Ids.contains(type) && push.getIntExtra("id", 0) > 0) {
            Intent intent = new Intent(activity, chatRoomScreen());
            // The extras are copied into the new intent first. Removing "id" from the launching
            // intent afterwards therefore leaves the chat screen's copy intact.
            intent.putExtras(push.getExtras());
            push.removeExtra("id");
            activity.startActivity(intent);
        }
    }

    public static void openPlayStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme needs an installed store app. Without one, the web page opens
            // instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** A user who likes the app is asked for a review. */
    public static void openPositivePromptAction(Activity activity) {
        openPlayStore(activity);
    }

    /** A user who does not is asked what to improve. */
    public static void openNegativePromptAction(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    // ---- Permissions ----

    private static String mediaPermission() {
        // From API 33 (Android 13), image reads need READ_MEDIA_IMAGES. Older versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty result array, as for a cancelled request, counts as not granted.
     */
    private static boolean anyGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /** Runs the callback at once when photos may be read; otherwise asks, and the result comes back under requestCode. */
    public static void requestMediaPermission(Activity activity, int requestCode, Callback callback) {
        if (isGranted(activity, mediaPermission())) {
            callback.onComplete();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{mediaPermission()}, requestCode);
        }
    }

    public static void requestStoragePermission(Activity activity, int requestCode, Callback callback) {
        requestMediaPermission(activity, requestCode, callback);
    }

    public static void handleMediaPermissionResult(Activity activity, String[] permissions, int[] grantResults, Callback callback) {
        if (anyGranted(grantResults)) {
            callback.onComplete();
        } else {
            showShortToast(activity, activity.getString(R.string.utils_permission_denied));
        }
    }

    /** After an earlier refusal the rationale is shown first. */
    public static void requestCameraPermission(final Activity activity, final int requestCode, String rationale, Callback callback) {
        if (isGranted(activity, Manifest.permission.CAMERA)) {
            callback.onComplete();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            // Cancel on the rationale only closes it, so no request is made and the callback does
            // not run.
            showConfirmDialog(activity, rationale, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
                }
            });
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    public static void handleCameraPermissionResult(Activity activity, String[] permissions, int[] grantResults, Callback callback) {
        if (anyGranted(grantResults)) {
            callback.onComplete();
        } else {
            showShortToast(activity, activity.getString(R.string.utils_permission_denied));
        }
    }

    /**
     * Android 13 and later ask for POST_NOTIFICATIONS. Before that there is nothing to ask: the
     * callback runs, after opening the app's notification settings when notifications are off.
     */
    public static void requestNotificationPermission(Activity activity, int requestCode, Callback callback) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (isGranted(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                callback.onComplete();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
            }
        } else {
            // The settings screen is started and the callback runs at once, without waiting for
            // the user to come back.
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                activity.startActivity(intent);
            }
            callback.onComplete();
        }
    }

    /** Asks on Android 13 and later while not granted; the home screen takes the result under 8004. */
    public static void requestNotificationPermissionIfNeeded(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33 && !isGranted(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8004);
        }
    }

    /** Granted or not, the step goes on; only the outcome differs. */
    public static void handleNotificationPermissionResult(Activity activity, String[] permissions, int[] grantResults, Callback callback) {
        // The outcome is not read here; the callback runs either way.
        callback.onComplete();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This checks only the GPS provider; isLocationEnabled below is true when any location
        // source is on.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    // ---- Text and labels ----

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static void underlineText(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private static String labelAt(java.util.List<String> labels, int index) {
        // An index outside the label list, including a negative one, gives "".
        return index >= 0 && index < labels.size() ? labels.get(index) : "";
    }

    public static String getEducationStatus(int educationLevel) {
        return labelAt(Constants.schoolTypeLabels, educationLevel);
    }

    public static String getEducationLevelText(int educationLevel) {
        return getEducationStatus(educationLevel);
    }

    public static String getReligionName(int religion) {
        return labelAt(Constants.religionLabels, religion);
    }

    public static String getReligionText(int religion) {
        return getReligionName(religion);
    }

    public static String getSmokingStatus(int smoking) {
        return labelAt(Constants.smokingStatusLabels, smoking);
    }

    public static String getSmokingText(int smoking) {
        return getSmokingStatus(smoking);
    }

    public static String getVisibilityName(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                return "VISIBLE";
            case View.INVISIBLE:
                return "INVISIBLE";
            case View.GONE:
                return "GONE";
            default:
                return String.valueOf(visibility);
        }
    }

    /** Counts the characters that are not lone Hangul jamo (an unfinished syllable). */
    public static int countNonJamo(String text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // These are the Hangul Jamo, Compatibility Jamo and Jamo Extended-A and -B blocks. For
            // example, "한ㄱ" gives 1. Each UTF-16 char is counted once.
            boolean jamo = (c >= '\u1100' && c <= '\u11FF') || (c >= '\u3130' && c <= '\u318F')
                    || (c >= '\uA960' && c <= '\uA97F') || (c >= '\uD7B0' && c <= '\uD7FF');
            if (!jamo) {
                count++;
            }
        }
        return count;
    }

    /** Whether the list holds an answer to the same question as the value. */
    public static boolean hasSameQuestion(ArrayList<UserFilterValue> values, UserFilterValue value) {
        return findSameQuestion(values, value) != null;
    }

    /** The list's answer text for the value's question, or "" when there is none. */
    public static String findMatchingOptionText(ArrayList<UserFilterValue> values, UserFilterValue value) {
        UserFilterValue match = findSameQuestion(values, value);
        return match != null ? match.answer.optionText : "";
    }

    private static UserFilterValue findSameQuestion(ArrayList<UserFilterValue> values, UserFilterValue value) {
        // A value without an answer or question matches nothing. List entries without one are
        // skipped.
        if (values == null || value == null || value.answer == null || value.answer.question == null) {
            return null;
        }
        for (UserFilterValue candidate : values) {
            if (candidate.answer != null && candidate.answer.question != null
                    && candidate.answer.question.id == value.answer.question.id) {
                return candidate;
            }
        }
        return null;
    }

    /** A relative path is served from the static host; a full URL is used as it is. */
    public static String resolveImageUrl(String path) {
        // null and "" come back unchanged.
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // The path always reaches the format with one leading slash. For example, "img/a.jpg"
        // becomes "/img/a.jpg".
        return String.format(Constants.staticUrlFormat, path.startsWith("/") ? path : "/" + path);
    }

    public static int dpToPx(int dp) {
        // This uses the system density, not an activity's. For example, 16 dp at a density of
        // 2.625 gives 42 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The same id always gets the same colour. */
    public static int getPaletteColor(Context context, int id) {
        // The remainder is taken before Math.abs, so any negative id lands in range. For example,
        // -7 % 6 = -1 gives index 1. Math.abs(id) alone would stay negative for Integer.MIN_VALUE.
        return ContextCompat.getColor(context, PALETTE_COLORS[Math.abs(id % PALETTE_COLORS.length)]);
    }

    public static int getLuckyWrapperBgColor(Context context, int id) {
        return ContextCompat.getColor(context, LUCKY_WRAPPER_COLORS[Math.abs(id % LUCKY_WRAPPER_COLORS.length)]);
    }

    public static int getLuckyPhotoBgColor(Context context, int id) {
        return ContextCompat.getColor(context, LUCKY_PHOTO_COLORS[Math.abs(id % LUCKY_PHOTO_COLORS.length)]);
    }

    // ---- Time (server strings are UTC) ----

    /** Parses a server time; null when the text is missing or in no known format. */
    public static Date parseUtcDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String value = text.trim();
        // A trailing "Z" is rewritten as "+00:00" so every zone suffix has the numeric offset form
        // that the XXX patterns parse.
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1) + "+00:00";
        }
        // Fractions longer than milliseconds (Python's microseconds) are cut to three digits.
        value = value.replaceAll("(\\.\\d{3})\\d+", "$1");
        for (String pattern : SERVER_DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(UTC);
            format.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(value, position);
            // The whole text must be used up. Otherwise a shorter pattern such as "yyyy-MM-dd
            // HH:mm" would accept "2024-05-01 03:04:05" and drop the seconds. With
            // setLenient(false), out-of-range fields such as month 13 are rejected rather than
            // rolled over.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return parseUtcDay(value, false);
    }

    /** A date without a time ("2024-05-01") as the first or last moment of that UTC day. */
    private static Date parseUtcDay(String text, boolean endOfDay) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(UTC);
        format.setLenient(false);
        try {
            Date day = format.parse(text);
            // parse(String) ignores trailing text, so without this length check
            // "2024-05-01T03:04:05" would be taken as a bare day.
            if (text.length() != 10) {
                return null;
            }
            // 24 * 3600 * 1000 - 1 = 86,399,999 ms, so the end of a day is 23:59:59.999 UTC.
            return endOfDay ? new Date(day.getTime() + 24L * 3600 * 1000 - 1) : day;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Start or end of a period. A date-only text covers the whole UTC day. An unreadable text
     * gives a start in the far future and an end in the past, so the period is never current.
     */
    public static Date parseUtcBoundary(String text, boolean endOfDay) {
        Date date = null;
        if (text != null) {
            // The day form is tried first so that a date-only end gets the end of its day.
            // parseUtcDate would read it as midnight.
            date = parseUtcDay(text.trim(), endOfDay);
            if (date == null) {
                date = parseUtcDate(text);
            }
        }
        if (date == null) {
            // The epoch is always in the past, and Long.MAX_VALUE is always in the future. Callers
            // comparing with now therefore never see an unreadable period as running.
            return endOfDay ? new Date(0) : new Date(Long.MAX_VALUE);
        }
        return date;
    }

    private static String format(String pattern, TimeZone zone, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /** The server's form: "2024-05-01T03:04:05Z". */
    public static String formatUtc(Date date) {
        // The 'Z' is a literal. It is correct only because the zone is fixed to UTC.
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", UTC, date);
    }

    public static String getCurrentUtcTimestamp() {
        return formatUtc(new Date());
    }

    public static String getKoreaTimestamp() {
        // The offset is written out, for example "+09:00".
        return format("yyyy-MM-dd'T'HH:mm:ssXXX", KOREA, new Date());
    }

    /** Device-local day, e.g. "2024-05-01". */
    public static String formatYyyyMmDd(Date date) {
        // This uses the device's zone, not UTC, so the day can differ from the server's UTC day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** Time of day as shown beside a message, e.g. "오후 3:05". */
    public static String formatDisplayDate(Date date) {
        return new SimpleDateFormat("a h:mm", Locale.KOREA).format(date);
    }

    /** Chat day divider, e.g. "2024년 5월 1일 수요일". */
    public static String formatKoreanDate(String text) {
        Date date = parseUtcDate(text);
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy년 M월 d일 EEEE", Locale.KOREA).format(date);
    }

    /** Time of day for today, month and day for this year, the full date before that. */
    public static String formatDateLabel(String text) {
        Date date = parseUtcDate(text);
        if (date == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Today and this year are judged on the device's calendar, not in UTC.
        if (isSameDay(date, now.getTime())) {
            return formatDisplayDate(date);
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            return new SimpleDateFormat("M월 d일", Locale.KOREA).format(date);
        }
        return new SimpleDateFormat("yyyy. M. d.", Locale.KOREA).format(date);
    }

    /** Same day on the device's calendar. */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Year and day of year together identify a calendar day in the device's zone.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Countdown text, e.g. 3725 gives "01:02:05". */
    public static String formatDuration(int seconds) {
        int s = Math.max(seconds, 0);
        // Hours do not wrap at 24, so 90000 gives "25:00:00". A negative count shows as
        // "00:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    private static long secondsUntil(Date date) {
        // Integer division rounds toward zero and gives a negative value once the time has passed.
        return (date.getTime() - System.currentTimeMillis()) / 1000;
    }

    /** Seconds from now until the given time, 0 once it has passed or when it is unreadable. */
    public static int getSecondsUntil(String text) {
        Date date = parseUtcDate(text);
        if (date == null) {
            return 0;
        }
        // A time already past gives 0, not a negative count.
        return (int) Math.max(secondsUntil(date), 0);
    }

    /** Seconds left of a limit in hours that started at the given time. */
    public static int getSecondsUntilExpire(int limitHours, String startText) {
        Date start = parseUtcDate(startText);
        if (start == null) {
            return 0;
        }
        // 3600L makes the product long before it grows, so large hour limits cannot overflow int.
        // For example, 24 hours gives 86,400,000 ms.
        long end = start.getTime() + limitHours * 3600L * 1000;
        return (int) Math.max((end - System.currentTimeMillis()) / 1000, 0);
    }

    /** Seconds left of an interval in minutes counted from the given time. */
    public static int getRemainingSeconds(String lastText, int intervalMinutes) {
        Date last = parseUtcDate(lastText);
        if (last == null) {
            return 0;
        }
        // 60L keeps the product in long. For example, 30 minutes gives 1,800,000 ms.
        long end = last.getTime() + intervalMinutes * 60L * 1000;
        return (int) Math.max((end - System.currentTimeMillis()) / 1000, 0);
    }

    /** Share of the interval in minutes that has passed, 0 to 100. */
    public static float getElapsedPercent(String lastText, int intervalMinutes) {
        Date last = parseUtcDate(lastText);
        if (last == null || intervalMinutes <= 0) {
            // A missing start or an interval of 0 or less counts as fully elapsed. A positive
            // interval also avoids the division by zero below.
            return 100f;
        }
        // Elapsed ms / (minutes * 60000) * 100 reduces to elapsed / (minutes * 600). For example,
        // 15 of 30 minutes is 900000 / 18000 = 50.
        float percent = (System.currentTimeMillis() - last.getTime()) / (intervalMinutes * 600f);
        return Math.max(0f, Math.min(100f, percent));
    }

    /** Whole minutes since the given time. */
    public static int getElapsedMinutes(String text) {
        Date date = parseUtcDate(text);
        if (date == null) {
            return 0;
        }
        // A time in the future gives 0.
        return (int) Math.max((System.currentTimeMillis() - date.getTime()) / 60000, 0);
    }

    /** An end that is missing, unreadable or past counts as expired; a date alone lasts the whole day. */
    public static boolean isExpired(String endText) {
        if (endText == null || endText.isEmpty()) {
            return true;
        }
        // The end is read with parseUtcBoundary, so a date alone lasts to 23:59:59.999 UTC and
        // unreadable text counts as past. An end equal to now is already expired.
        return !parseUtcBoundary(endText, true).after(new Date());
    }

    /** The two largest units of a span, e.g. "2일 3시간", "3시간 5분", "5분", "40초". */
    private static String formatSpan(Context context, long seconds) {
        // The units are cut from one total. For example, 183900 s gives 2 days, 3 hours and 5
        // minutes, and the days form drops the minutes.
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        if (days > 0) {
            return context.getString(R.string.utils_span_days_hours, days, hours);
        } else if (hours > 0) {
            return context.getString(R.string.utils_span_hours_minutes, hours, minutes);
        } else if (minutes > 0) {
            return context.getString(R.string.utils_span_minutes, minutes);
        }
        // Only reached under one minute, so seconds is the whole span, from 0 to 59.
        return context.getString(R.string.utils_span_seconds, seconds);
    }

    /** "3시간 5분 남음" until the limit, or the time-over text. */
    public static String formatTimeLeft(Context context, String limitText) {
        int seconds = getSecondsUntil(limitText);
        // Both unreadable and passed limits reach this branch, because getSecondsUntil gives 0 for
        // both.
        if (seconds <= 0) {
            return context.getString(R.string.utils_time_over);
        }
        return context.getString(R.string.utils_time_left_format, formatSpan(context, seconds));
    }

    /** Like formatTimeLeft, down to the minute: "2일 3시간 5분 남음". */
    public static String formatTimeLeftDetailed(Context context, String endText) {
        if (isExpired(endText)) {
            return context.getString(R.string.utils_time_over);
        }
        // This is the same end as isExpired uses, so a date-only end counts down to the last
        // moment of that UTC day.
        long seconds = Math.max(secondsUntil(parseUtcBoundary(endText, true)), 0);
        String span = context.getString(R.string.utils_span_days_hours_minutes,
                seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60);
        return context.getString(R.string.utils_time_left_format, span);
    }

    /** Time left until the next free charge, or "" once it is charged. */
    public static String formatRemainingTime(Context context, String lastText, int intervalMinutes) {
        int seconds = getRemainingSeconds(lastText, intervalMinutes);
        return seconds > 0 ? formatSpan(context, seconds) : "";
    }

    /** Time left until another invitation may be sent, or "" when it may be sent now. */
    public static String formatInvitationRemainTime(Context context, String lastInvitedText, int limitHours) {
        int seconds = getSecondsUntilExpire(limitHours, lastInvitedText);
        return seconds > 0 ? formatSpan(context, seconds) : "";
    }

    // ---- Bitmaps ----

    public static int getExifRotationDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Multiples of 360 return the same instance, not a copy. A caller must not recycle the
        // source while still using the result.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Shrinks the bitmap so its longer side is at most 1024 px; a smaller one is kept. */
    public static Bitmap scaleBitmapToLimit(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= BITMAP_SIZE_LIMIT) {
            return bitmap;
        }
        // For example, 4000x3000 gives a scale of 0.256 and a result of 1024x768. The aspect ratio
        // is kept up to rounding.
        float scale = (float) BITMAP_SIZE_LIMIT / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap rotateAndScaleBitmap(Bitmap bitmap, int degrees) {
        // Rotation comes first, so the limit is applied to the final orientation.
        return scaleBitmapToLimit(rotateBitmap(bitmap, degrees));
    }

    public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality runs from 0 to 100. Lower values give smaller uploads and more visible
        // artefacts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        return stream.toByteArray();
    }

    /** The centre square of the bitmap inside a circle, transparent around it. */
    public static Bitmap toCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // ARGB_8888 keeps the alpha channel, so the area outside the circle stays transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shift is half the excess on each axis. For example, 400x300 gives size 300 and a
        // shift of (-50, 0), so the centre square is drawn.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
