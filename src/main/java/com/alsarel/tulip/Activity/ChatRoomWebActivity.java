/*
 * Hosts the chat page in a WebView and handles the native parts around it. These are the room
 * state taken from the launching intent, the toolbar menu for profile, manner, report and leave,
 * the image picker the page asks for, and a countdown that unlocks the profile in a room whose
 * chat_opened_type is 4. setupWebView builds the WebView and starts loading the page during
 * onCreate. handleIntent fills roomId and room when onCreate gets an intent with a room id, and
 * again on every onNewIntent. The shared ChatRoomWebInterface is attached in setupWebView, given
 * the room id, resumed in onResume, paused in onStop and cleared in onDestroy. onResume retries a
 * page that did not load and rebuilds the menu views only for an opened room, while onStop reports
 * load flags and lifecycle uptimes to the interface and cancels the countdown.
 */
package com.alsarel.tulip.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentManager;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.JsonWebToken;
import com.alsarel.tulip.Type.Room;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.chat.ExitEmojiDialog;

import app.badge.ChatRoomWebInterface;

import app.util.AppPreferences;
import app.util.Callback;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import app.image.ImagePicker;

import cz.msebera.android.httpclient.Header;

/**
 * Displays a WebView that renders the chat page.
 * ChatRoomWebInterface bridges the page's JavaScript and the native side.
 */
public class ChatRoomWebActivity
    extends TulipActivity
{
    /**
     * Every load uses this one URL, which carries no room; the room id reaches the page side
     * through chatManager.setRoomId in handleIntent instead.
     */
    static final String chatWebUrl = Constants.baseUrl + "/chat/web";

    /**
     * Created in code rather than inflated, then added to R.id.container and sized MATCH_PARENT in
     * setupWebView.
     */
    WebView webView;
    /**
     * Shared instance from ChatRoomWebInterface.getInstance(); it is both the object exposed to
     * the page's JavaScript and the native handle for room, token, modal and report calls.
     */
    ChatRoomWebInterface chatManager;

    /**
     * Set in onPause and cleared in onResume for an opened room, where it triggers writing the
     * room id back to preferences after onPause blanked it.
     */
    boolean paused = false;
    boolean flagS = false;
    /**
     * Caches a non-null answer from getMannerComments, so a later tap on the manner item shows the
     * toast without sending another request.
     */
    boolean alreadyCommented = false;

    boolean resumeReady = true;

    /**
     * Set true during onCreate in both branches; onResume retries a failed page load only once
     * this is true.
     */
    boolean initialized = false;

    /// for webPageLoading
    boolean webPageLoading = false;
    /**
     * Latched true by the first finish without a main-frame error and kept until the next
     * onPageStarted resets it; onResume treats false with no load running as a failed page and
     * reloads.
     */
    boolean webPageSuccess = false;
    /**
     * 0 means no main-frame error was recorded since the last onPageStarted; a nonzero code makes
     * onPageFinished hide the WebView.
     */
    int webPageErrorCode = 0;
    /**
     * Kept only for the snapshot sent from onStop.
     */
    String webPageErrorDescription = "";

    /**
     * Uptime stamps from SystemClock.uptimeMillis for onCreate, onStart and onResume; onStop
     * subtracts each from its own stamp, e.g. onResume at 50,000 and onStop at 53,200 reports
     * 3,200 ms.
     */
    public long createUptimeMillis = 0L;
    public long startUptimeMillis = 0L;
    public long resumeUptimeMillis = 0L;

    // Profile timer fields
    TextView profileOpenTimerView;
    /**
     * Shown in place of the profile entry while a lucky room's profile is locked;
     * requestProfileUnlock swaps the two wrappers back after a confirmed unlock.
     */
    LinearLayout hiddenProfileWrapper;
    LinearLayout showProfileWrapper;
    /**
     * Countdown timer; onStop cancels and nulls it, and startProfileTimer cancels any existing one
     * before creating another, so a restart never leaves an older countdown running.
     */
    Timer timer;
    /**
     * Milliseconds left in the countdown, lowered by timerStepMillis on each tick; the label shows
     * it in whole seconds.
     */
    int remainingMillis;
    int profileOpenSeconds;
    /**
     * A 100 ms tick refreshes the label ten times a second, although the whole-second value shown
     * changes once a second.
     */
    int timerStepMillis = 100;

    /**
     * Callback handed over by the WebView's file chooser and answered in onActivityResult for
     * request 9995; each branch there passes null, so a picked image is sent through postImage
     * rather than back to the page.
     */
    ValueCallback<Uri[]> filePathCallback;

    /**
     * Room id from the intent; 0 means no room, and exitToMain resets it to 0. Leave, image
     * upload, unlock and the exit dialog all use this value.
     */
    int roomId;

    /**
     * Null until loadRoomFromIntent builds it from intent extras; each new room intent replaces it
     * with a fresh object.
     */
    Room room;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stamped first, so the durations reported in onStop include all of the setup below.
        createUptimeMillis = SystemClock.uptimeMillis();
        EmojiCompat.init(this);

        this.setContentView(R.layout.activity_chat_room_web);
        // Set up front so the result is already OK however this activity later ends.
        this.setResult(Activity.RESULT_OK);
        this.setToolbar("", true);

        JsonWebToken.loadToken();

        // Runs before handleIntent, so the page starts loading before any room is known.
        setupWebView();

        // A first creation without a room only brings MainActivity forward. A creation with a
        // room id, or a recreation, sets the room up from the intent; later rooms arrive through
        // onNewIntent.
        if ( !this.initialized && this.getIntent().getIntExtra("id", 0) == 0 ) {
            this.initialized = true;

            /// Bring MainActivity to the front
            Intent intent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity instance forward
            // instead of creating another; this activity is not finished here.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

        } else {
            this.initialized = true;
            this.handleIntent(this.getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Runs before handleIntent loads the new room, so getTargetName still reads the room held
        // before this intent.
        this.setupToolbar(this.getTargetName(), true, true);

        this.handleIntent( intent );
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = new WebView(this);

        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // JavaScript must be on for the interface added below to be callable from the page.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows off, requests for a new window load in this same WebView instead
        // of going through onCreateWindow.
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        // Force dark only exists from Android 10; turning it off keeps the page's own colours when
        // the system is in dark mode.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        ViewGroup container = (ViewGroup)this.findViewById(R.id.container);
        container.addView(webView);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        // The interface is attached and added before loadChatPage, because a WebView injects
        // interfaces only into pages loaded after addJavascriptInterface.
        chatManager = ChatRoomWebInterface.getInstance();
        chatManager.attach(this, webView);
        webView.addJavascriptInterface(chatManager, chatManager.getInterfaceName());

        webView.setWebViewClient(new android.webkit.WebViewClient() {
            // Clears the loading flag. The first finish with no recorded main-frame error shows
            // the WebView and latches success, and a recorded error hides it instead. Once success
            // is latched, later finishes change nothing until onPageStarted resets it.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webPageLoading = false;
                if (!webPageSuccess)
                    if (webPageErrorCode == 0) {
                        webPageSuccess = true;
                        webView.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.GONE);
                    }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each navigation resets success and error, so the outcome of the previous load
                // does not leak into this one.
                webPageSuccess = false;
                webPageErrorCode = 0;
            }

            public void onReceivedError(WebView view, WebResourceRequest request,  WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame errors during a load that loadChatPage started are recorded, so
                // a failed image or script leaves the page visible; onPageFinished then hides the
                // view for a recorded error.
                if (webPageLoading && !webPageSuccess && request.isForMainFrame()) {
                    Log.e(screenName, "LOADING ERROR " + error.getErrorCode() + ": " + error.getDescription());
                    webPageErrorCode = error.getErrorCode();
                    webPageErrorDescription = error.getDescription().toString();
                }
            }

            // Both overloads return the default result, so the WebView loads every link itself
            // instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                openImagePicker(filePathCallback);
                return true;
            }
        });

        // loadChatPage sets webPageLoading before loadUrl, so errors from this first load pass the
        // check in onReceivedError.
        loadChatPage();
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.startUptimeMillis = SystemClock.uptimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.resumeUptimeMillis = SystemClock.uptimeMillis();

        // Retries only after a load ended without success, e.g. a main-frame error. On the first
        // resume after onCreate, webPageLoading is normally still true from setupWebView, so no
        // second load starts.
        if ( this.initialized && !this.webPageLoading && !this.webPageSuccess )
            loadChatPage();

        chatManager.refreshToken();
        // resumeNativeView is the counterpart of pauseNativeView in onStop.
        chatManager.resumeNativeView();

        // Closes a menu that was left open before leaving, so it does not cover the page on
        // return.
        hideChatMenu();

        // Only an opened room restores the current-room preference, restarts the countdown and
        // rebuilds views; a room not yet opened skips initViews here, so its menu is not rebound
        // on resume.
        if ( this.room != null && this.room.is_opened ) {
            if ( this.paused ) {
                this.paused = false;
                AppPreferences.setCurrentRoom( String.valueOf(this.room.id) );
            }

            // onStop cancelled the timer, so the countdown is recomputed from profile_open_time on
            // each resume.
            if ( this.isLuckyRoom() )
                this.startProfileTimer();

            this.resumeReady = true;
            this.initViews();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        long onStopUptimeMillis = SystemClock.uptimeMillis();

        try {
            // Snapshot of page state and lifecycle uptimes, passed to reportUnresponsiveWebView
            // together with the raw loading flag and error code. A JSON failure is printed and
            // skipped, so the timer and native view are still stopped below.
            JSONObject info = new JSONObject()
                .put("originalUrl", webView.getOriginalUrl())
                .put("url", webView.getUrl())
                .put("progress", webView.getProgress())
                .put("visibility", TulipUtils.getVisibilityName(webView.getVisibility()))
                .put("isInitialized", this.initialized)
                .put("isWebPageLoading", this.webPageLoading)
                .put("isWebPageSuccess", this.webPageSuccess)
                .put("webPageErrorCode", this.webPageErrorCode)
                .put("webPageErrorDescription", this.webPageErrorDescription)
                .put(
                    "uptimeMillis",
                    new JSONObject()
                        .put("appCreate", TULIP.createdTime)
                        .put("appStart", TULIP.startedTime)
                        .put("appResume", TULIP.resumedTime)
                        .put("onCreate", this.createUptimeMillis)
                        .put("onStart", this.startUptimeMillis)
                        .put("onResume", this.resumeUptimeMillis)
                        .put("onStop", onStopUptimeMillis)
                )
                .put(
                    "durationToStopMillis",
                    new JSONObject()
                        .put("appCreate", onStopUptimeMillis - TULIP.createdTime)
                        .put("appStart", onStopUptimeMillis - TULIP.startedTime)
                        .put("appResume", onStopUptimeMillis - TULIP.resumedTime)
                        .put("onCreate", onStopUptimeMillis - this.createUptimeMillis)
                        .put("onStart", onStopUptimeMillis - this.startUptimeMillis)
                        .put("onResume", onStopUptimeMillis - this.resumeUptimeMillis)
                );

            chatManager.reportUnresponsiveWebView(info, this.webPageLoading, this.webPageErrorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stops the countdown thread while the screen is hidden, so it no longer ticks or posts
        // updates to views; onResume starts a new one for a lucky room.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        chatManager.pauseNativeView();
    }

    @Override
    public void onBackPressed() {
        // Back goes to exitToMain without force, so an open page modal is closed first and a
        // second back press leaves. super is not called, so back never finishes this activity.
        exitToMain(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the shared interface that setupWebView attached to this activity's WebView.
        ChatRoomWebInterface.clearInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.paused = true;

        // 채팅방 id 비움
        AppPreferences.setCurrentRoom("");
    }

    //region initViews
    @Override
    protected void initViews() {
        // A room that cannot chat, that awaits this user's acceptance, or that this user already
        // closed sends the user to main. No return follows, so the steps below still run after
        // exitToMain.
        if ( !this.isChatEnabled() || this.isAwaitingAcceptance() || this.isSelfClosed() ) {
            this.setResult(Activity.RESULT_OK);
            this.exitToMain( true );
        }

        super.initViews();

        // Only a chat-enabled room gets the toolbar title and menu bindings; otherwise the loading
        // indicator is just turned off.
        if ( this.isChatEnabled() ) {
            this.setupToolbar(this.getTargetName(), true, true);

            this.bindViews();

            // The room id is written only when the stored value is empty or different, e.g. a
            // stored "" or "41" becomes "42" for room 42.
            if ( TextUtils.isEmpty(AppPreferences.getCurrentRoom()) || !AppPreferences.getCurrentRoom().contentEquals( String.valueOf(this.room.id) ) ) {
                // 채팅방 id 저장
                AppPreferences.setCurrentRoom( String.valueOf(this.room.id) );
            }
        } else {
            this.setLoading(false);
        }
    }

    private void bindViews() {
        // The wrappers are looked up again on each call because initViews runs on every resume of
        // an opened room.
        hiddenProfileWrapper = (LinearLayout) findViewById(R.id.hidden_profile_wrapper);
        showProfileWrapper = (LinearLayout) findViewById(R.id.show_profile_wrapper);
        // Starts with the full profile entry shown; a lucky room that is still open swaps it for
        // the locked entry below.
        showProfileWrapper.setVisibility(View.VISIBLE);
        hiddenProfileWrapper.setVisibility(View.GONE);
        showProfileWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("chat: in-depth profile viewed");
                Intent intent = new Intent(ChatRoomWebActivity.this, ChatProfileActivity.class);
                intent.putExtra("user", String.valueOf(room.target_id));
                intent.putExtra("room_id", String.valueOf(room.id));
                intent.putExtra("show_profile_report_detail", true);
                // Request code 3366 brings an OK result back to onActivityResult, which then ends
                // the chat.
                startActivityForResult(intent, 3366);
                hideChatMenu();
            }
        });
        ((TextView) findViewById(R.id.show_profile_text)).setTextColor(ContextCompat.getColor(ChatRoomWebActivity.this, R.color.black));

        // When the other side has closed, closeMySide greys the profile entry and removes the
        // click listener that was just set.
        if ( this.isOtherClosed() )
            closeMySide();

        // The locked entry only explains the open limit in a dialog; it opens no profile.
        if ( this.isLuckyRoom() && !this.isRoomClosed() ) {
            hiddenProfileWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TulipUtils.showOkDialogWithTitle(ChatRoomWebActivity.this,
                        String.format(getString(R.string.lucky_room_profile_hidden_alert_title_format), AppPreferences.getFeelingLuckyProfileOpenLimit()),
                        getString(R.string.lucky_room_profile_hidden_alert_guide),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                TulipAmpli.track("chat: in-depth profile lock confirmed");
                            }
                        });
                }
            });
            showProfileWrapper.setVisibility(View.GONE);
            hiddenProfileWrapper.setVisibility(View.VISIBLE);
        }

        ((LinearLayout) findViewById(R.id.manner_wrapper)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openMannerPage may only show a toast or start a request; the menu is closed
                // either way.
                openMannerPage();
                hideChatMenu();
            }
        });
        ((LinearLayout) findViewById(R.id.report_wrapper)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReportPage();
                hideChatMenu();
            }
        });
        ((LinearLayout) findViewById(R.id.close_wrapper)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the other side is still in, leaving depends on isRoomJoinable. When it is
                // true, only a guide dialog appears and nothing is closed. Otherwise either the
                // exit emoji dialog or a plain confirm leading to leaveRoom is shown. When the
                // other side has already closed, the plain confirm is always used.
                if (!isOtherClosed()) {
                    if (chatManager.isRoomJoinable()) {
                        // The double-brace HashMap is an anonymous subclass whose initializer
                        // fills in the event properties.
                        TulipAmpli.track("chat: min message guide viewed", new HashMap<String, Object>() {
                            {
                                put("chat type", room.chat_opened_type);
                            }
                        });
                        TulipUtils.showOkDialogWithTitle(ChatRoomWebActivity.this,
                                getString(R.string.chat_room_quit_condition_dialog_title),
                                getString(R.string.chat_room_quit_condition_dialog_guide),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        hideChatMenu();
                                    }
                                }
                        );
                    } else {
                        if (AppPreferences.isExitEmojiStart()) {
                            showAcceptDialog();
                        } else {
                            TulipUtils.showConfirmDialog(ChatRoomWebActivity.this,
                                getString(R.string.close_confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        TulipAmpli.track("chat: chatroom exited", new HashMap<String, Object>() {
                                            {
                                                put("num of messages", chatManager.getTotalMessageCount());
                                                put("chat type", room.chat_opened_type);
                                            }
                                        });
                                        leaveRoom();
                                    }
                                }
                            );
                        }
                    }
                } else {
                    TulipUtils.showConfirmDialog(ChatRoomWebActivity.this,
                        getString(R.string.close_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                TulipAmpli.track("chat: chatroom exited", new HashMap<String, Object>() {
                                    {
                                        put("num of messages", chatManager.getTotalMessageCount());
                                        put("chat type", room.chat_opened_type);
                                    }
                                });
                                leaveRoom();
                            }
                        }
                    );
                }
            }
        });

        // menuButton comes from TulipActivity; each tap toggles the chat menu between GONE and
        // VISIBLE, and the menu items close it through hideChatMenu.
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View chatMenuWrapper = (View) findViewById(R.id.chat_menu_wrapper);

                if (chatMenuWrapper.getVisibility() == View.GONE) {
                    chatMenuWrapper.setVisibility(View.VISIBLE);
                } else {
                    chatMenuWrapper.setVisibility(View.GONE);
                }
            }
        });
    }

    public void hideChatMenu() {
        // The view is looked up on each call, so this also works on resume before bindViews has
        // run.
        View chatMenuWrapper = (View) this.findViewById(R.id.chat_menu_wrapper);
        chatMenuWrapper.setVisibility(View.GONE);
    }
    //endregion

    private String getTargetName() {
        // A lucky room, or no room, gives an empty name, e.g. chat_opened_type 4 yields "" for the
        // toolbar and for the name extras of the manner and report screens.
        if ( this.room != null && !this.isLuckyRoom() ) {
            return this.room.target_name;
        } else {
            return "";
        }
    }

    public void loadChatPage() {
        // Set before loadUrl, because onPageStarted leaves it alone and onReceivedError only
        // records errors while it is true.
        this.webPageLoading = true;
        webView.loadUrl(chatWebUrl);
    }

    private void openMannerPage() {
        if (this.alreadyCommented) {
            TulipUtils.showToast(this, getString(R.string.already_comment));
        } else {
            // The check is asked of the server for each tap until a comment is found; a failed
            // request only shows a retry toast.
            TULIP.getInstance().getMannerComments(String.valueOf(this.room.target_id), new ResultCallback() {
                @Override
                public void onSuccess(TulipType result) {
                    // A non-null result means a comment already exists, so it is cached and
                    // reported. Null opens MannerActivity for the room's target.
                    if ( result != null ) {
                        alreadyCommented = true;
                        TulipUtils.showToast(ChatRoomWebActivity.this, getString(R.string.already_comment));
                    } else {
                        Intent intent = new Intent(ChatRoomWebActivity.this, MannerActivity.class);
                        intent.putExtra("user", String.valueOf(room.target_id));
                        intent.putExtra("name", getTargetName());
                        startActivity(intent);
                    }
                }

                @Override
                public void onFail(TulipType error) {
                    TulipUtils.showToast(ChatRoomWebActivity.this, getString(R.string.network_error_retry));
                }
            });
        }
    }

    private void openReportPage() {
        Intent intent = new Intent(this, ChatReportActivity.class);
        intent.putExtra("user", String.valueOf(this.room.target_id));
        intent.putExtra("name", getTargetName());
        // Request code 3344; an OK result is handled like the profile screen's 3366 and ends the
        // chat.
        startActivityForResult(intent, 3344);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // handleMediaPermissionResult receives a Callback whose onComplete opens the gallery
        // picker.
        if (requestCode == 8002) {
            TulipUtils.handleMediaPermissionResult(this, permissions, grantResults, new Callback() {
                @Override
                public void onComplete() {
                    openGalleryPicker();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only OK and CANCELED results are handled; other result codes are ignored.
        if (resultCode == RESULT_OK) {
            // A report or profile screen returning OK ends the chat: the exit emoji dialog when
            // isExitEmojiStart, otherwise leaveRoom directly.
            if ( requestCode == 3344 ) {
                if ( AppPreferences.isExitEmojiStart() ) {
                    this.showAcceptDialog();
                } else {
                    this.leaveRoom();
                }
            } else if ( requestCode == 3366 ) {
                if ( AppPreferences.isExitEmojiStart() ) {
                    this.showAcceptDialog();
                } else {
                    this.leaveRoom();
                }
            } else if (requestCode == 9995) {
                // 사진 보내기
                if ( intent.getData() != null ) {
                    final Uri uri = ImagePicker.getPickedImageUri(this, intent);

                    this.resumed = true;

                    // The copy and upload run only when the user confirms this dialog.
                    TulipUtils.showConfirmDialog(ChatRoomWebActivity.this,
                        getString(R.string.confirm_send_photo),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // copyImageToFile rotates the image by its EXIF tag and re-encodes
                                // it as JPEG; a null result shows a toast and skips the upload.
                                File srcFile = copyImageToFile(uri);
                                if (srcFile == null) {
                                    TulipUtils.showToast(ChatRoomWebActivity.this, ChatRoomWebActivity.this.getString(R.string.network_error_retry));
                                    return;
                                }
                                ChatRoomWebActivity.this.setLoading(true);

                                // Loading stays on until either callback fires; the JSON failure
                                // overload forwards to the string one, so both failures show the
                                // same retry toast.
                                TULIP.getInstance().postImage(String.valueOf(roomId), srcFile, "9999999999", new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int status, Header[] h, JSONObject j) {
                                        setLoading(false);
                                    }

                                    @Override
                                    public void onFailure(int status, Header[] h, String j, Throwable t) {
                                        setLoading(false);
                                        TulipUtils.showToast(ChatRoomWebActivity.this, ChatRoomWebActivity.this.getString(R.string.network_error_retry));
                                    }

                                    @Override
                                    public void onFailure(int status, Header[] h, Throwable t, JSONObject j) {
                                        onFailure(status, h, String.valueOf(j), t);
                                    }
                                });
                            }
                        }
                    );

                    // Answered right after the dialog is shown, before the user decides, so the
                    // WebView's chooser is released either way and the page gets null.
                    this.filePathCallback.onReceiveValue(null);
                } else {
                    this.filePathCallback.onReceiveValue(null);
                }
            }
        } else if ( resultCode == RESULT_CANCELED ) {
            // A cancelled pick must still answer the callback; a WebView whose chooser is left
            // unanswered does not call onShowFileChooser again.
            if ( requestCode == 9995 ) {
                this.filePathCallback.onReceiveValue(null);
            }
        }
    }

    private void openImagePicker(ValueCallback<Uri[]> filePathCallback) {
        // A null callback is logged and no picker is opened.
        if (filePathCallback == null) {
            Log.e(screenName, "Invalid valueCallback: null");
            return;
        }
        // Stored so onActivityResult can answer it when request 9995 returns.
        this.filePathCallback = filePathCallback;

        Intent intent = null;
        // Android 13 and later use the system photo picker, limited to JPEG and PNG. Older
        // versions use ACTION_PICK on external images inside a chooser. Both return with request
        // code 9995.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            startActivityForResult(intent, 9995);
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_photo_picker)), 9995);
        }
    }

    private void openGalleryPicker() {
        // Only reached through the permission result for request 8002, and returns with request
        // code 9999.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_photo_picker)), 9999);
    }

    private File copyImageToFile(Uri uri) {
        try {
            // The Uri is opened twice, once to read the EXIF orientation and once to decode, since
            // ExifInterface reads through its own stream.
            InputStream is = getContentResolver().openInputStream(uri);
            FileOutputStream fos = openFileOutput("photo_original_origin.jpg", Context.MODE_PRIVATE);

            InputStream exifStream = getContentResolver().openInputStream(uri);
            // A missing orientation tag counts as ORIENTATION_NORMAL before getExifRotationDegrees
            // turns it into degrees.
            int orientation = TulipUtils.getExifRotationDegrees(new ExifInterface(exifStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            exifStream.close();
            Bitmap bitmap = TulipUtils.rotateAndScaleBitmap(BitmapFactory.decodeStream(is), orientation);
            // Written as JPEG at quality 80 into the private file opened above.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

            fos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The same private file name is reused for every photo, so each send overwrites the
        // previous one. No File is returned when copying throws.
        return new File(getFilesDir(), "photo_original_origin.jpg");
    }

    private void leaveRoom() {
        // Closes roomId on the server. A body status of 0 exits with force and clears the
        // prompt-candidate flag. Any other status turns loading off and asks for a refresh, and
        // network failures only show a retry toast.
        TULIP.getInstance().putCloseRoomRequest(String.valueOf(this.roomId), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] h, JSONObject j) {
                if (TulipUtils.getJsonInt(j, "status") == 0) {
                    exitToMain( true );
                    AppPreferences.setPromptCandidate(false);
                } else {
                    setLoading( false );
                    TulipUtils.showToast(ChatRoomWebActivity.this, ChatRoomWebActivity.this.getString(R.string.chat_need_refresh));
                }
            }

            @Override
            public void onFailure(int status, Header[] h, String j, Throwable t) {
                TulipUtils.showToast(ChatRoomWebActivity.this, ChatRoomWebActivity.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int status, Header[] h, Throwable t, JSONObject j) {
                TulipUtils.showToast(ChatRoomWebActivity.this, ChatRoomWebActivity.this.getString(R.string.network_error_retry));
            }
        });
    }

    /**
     * Leaves the room and navigates to MainActivity.
     *
     * @param force When true, always exits; when false, dismisses the modal first
     *              if a modal dialog is currently visible.
     */
    public void exitToMain(boolean force) {
        // After exitRoom, roomId drops to 0 and MainActivity is brought forward; this activity is
        // not finished and stays in the task behind it.
        if ( force || !this.chatManager.isModalVisible() ) {
            this.chatManager.exitRoom();
            this.roomId = 0;

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            this.chatManager.hideModal();
        }
    }

    /// region ExitEmojiDialog

    private void showAcceptDialog() {
        FragmentManager fm = this.getSupportFragmentManager();
        // The dialog gets the room id, whether super_accept_user_id is above 0 (e.g. 0 gives
        // false), the message count and the chat type, and is shown with no tag.
        ExitEmojiDialog dialog = ExitEmojiDialog.newInstance( this.roomId, (this.room.super_accept_user_id > 0), this.chatManager.getTotalMessageCount(), this.room.chat_opened_type );
        dialog.show(fm, null);
    }

    //endregion

    //region Lucky room / timer / profile

    private void startProfileTimer() {
        profileOpenTimerView = (TextView) findViewById(R.id.profile_open_timer);
        // Seconds until profile_open_time, e.g. 90 seconds gives 90,000 ms, about 900 ticks of 100
        // ms. Zero or a past time requests the unlock at once with no timer.
        profileOpenSeconds = TulipUtils.getSecondsUntil(room.profile_open_time);
        remainingMillis = profileOpenSeconds * 1000;
        if (remainingMillis <= 0) {
            requestProfileUnlock();
        } else {
            if(timer != null){
                timer.cancel();
                timer = null;
            }
            timer = new Timer();

            // Each tick posts a label update to the UI thread and then lowers the count on the
            // Timer thread; integer division shows e.g. 2,950 ms as 2 seconds.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            profileOpenTimerView.setText(TulipUtils.formatDuration(remainingMillis / 1000));

                            if (remainingMillis <= 0) {
                                if (timer != null) {
                                    timer.cancel();
                                }
                            }
                        }
                    });

                    remainingMillis -= timerStepMillis;

                    // At zero the timer is cancelled and nulled. The unlock is posted to the main
                    // looper, because the Timer runs on its own thread and requestProfileUnlock
                    // shows dialogs and changes views.
                    if (remainingMillis <= 0) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    requestProfileUnlock();
                                }
                            }, 0);
                        }
                    }
                }
            }, 0, timerStepMillis);
        }
    }

    private void requestProfileUnlock() {
        // No unlock is requested for a lucky room that has already closed.
        if (isLuckyRoom() && isRoomClosed())
            return;

        this.setLoading(true);
        // A body status of 0 shows a dialog. Only its confirmation sets the type to 5 and restores
        // the full profile entry, and since isLuckyRoom then returns false, later resumes no
        // longer start the countdown.
        TULIP.getInstance().putLuckyRoomType(String.valueOf(roomId), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] h, JSONObject j) {
                setLoading(false);
                if (TulipUtils.getJsonInt(j, "status") == 0) {
                    TulipUtils.showOkDialogWithTitle(ChatRoomWebActivity.this, getString(R.string.lucky_room_profile_open_alert_title),
                            getString(R.string.lucky_room_profile_open_alert_guide),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    TulipAmpli.track("chat: in-depth profile unlock confirmed");
                                    room.chat_opened_type = 5;
                                    hiddenProfileWrapper.setVisibility(View.GONE);
                                    showProfileWrapper.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    TulipUtils.showToast(ChatRoomWebActivity.this, ChatRoomWebActivity.this.getString(R.string.need_refresh));
                }
            }

            @Override
            public void onFailure(int status, Header[] h, Throwable th, JSONObject j) {
                setLoading(false);
                TulipUtils.showToast(ChatRoomWebActivity.this, ChatRoomWebActivity.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int status, Header[] h, String s, Throwable th) {
                setLoading(false);
                TulipUtils.showToast(ChatRoomWebActivity.this, ChatRoomWebActivity.this.getString(R.string.network_error_retry));
            }
        });
    }

    //endregion

    //region Room state helpers

    private boolean isSelfClosed() {
        // Picks this user's own close flag, e.g. request_close when request_user_id equals
        // getUserMe, otherwise response_close.
        return this.isRequestUser() ? this.room.request_close : this.room.response_close;
    }

    private boolean isLuckyRoom() {
        return this.room != null && this.room.chat_opened_type == 4;
    }

    private boolean isRoomClosed() {
        return this.room != null && ( this.room.match_close || isOtherClosed() );
    }

    /**
     * An opened room is always enabled. Otherwise both statuses must end in 1, and when either
     * status has a hundreds part both must. E.g. 101 and 201 gives true, 101 and 1 gives false,
     * and 1 and 11 gives true.
     */
    private boolean isChatEnabled() {
        return this.room != null && this.room.is_opened
                ? true
                : ( this.hasAnyStatus()
                    ? (this.room.request_status / 100 > 0 && this.room.response_status / 100 > 0 && this.room.request_status % 10 == 1 && this.room.response_status % 10 == 1)
                    : (this.room.request_status % 10 == 1 && this.room.response_status % 10 == 1)
                );
    }

    private boolean isRequestUser() {
        return this.room.request_user_id == AppPreferences.getUserMe();
    }

    private boolean hasAnyStatus() {
        // True when either status is at least 100, i.e. has a nonzero hundreds part.
        return this.room.request_status / 100 > 0 || this.room.response_status / 100 > 0;
    }

    private boolean isAwaitingAcceptance() {
        // Checks only this user's own status, which must be at least 100 and end in 2, e.g.
        // request_status 102 for the request user gives true.
        if ( this.hasAnyStatus() )
            return (this.isRequestUser() && this.room.request_status / 100 > 0 && this.room.request_status % 10 == 2) || (!this.isRequestUser() && this.room.response_status / 100 > 0 && this.room.response_status % 10 == 2);
        else
            return false;
    }

    private boolean isOtherClosed() {
        // Mirror of isSelfClosed: the request user reads response_close, and the other user reads
        // request_close.
        return this.isRequestUser() ? this.room.response_close : this.room.request_close;
    }

    //endregion

    public void closeMySide() {
        // Looks the wrappers up itself, so it does not rely on bindViews having set them. It then
        // shows the greyed profile entry without a click listener. It also sets the other party's
        // close flag on room, so isOtherClosed and isRoomClosed return true afterwards.
        this.hiddenProfileWrapper = (LinearLayout) this.findViewById(R.id.hidden_profile_wrapper);
        this.showProfileWrapper = (LinearLayout) findViewById(R.id.show_profile_wrapper);
        this.showProfileWrapper.setVisibility(View.VISIBLE);
        this.hiddenProfileWrapper.setVisibility(View.GONE);
        this.showProfileWrapper.setOnClickListener(null);
        ((TextView)this.findViewById(R.id.show_profile_text)).setTextColor(ContextCompat.getColor(ChatRoomWebActivity.this, R.color.tulip_unselected_text));

        if (room != null) {
            if (isRequestUser()) {
                room.response_close = true;
            } else {
                room.request_close = true;
            }
        }
    }

    /**
     * Loads room state from the Intent's extras and enables the chat socket connection.
     * Sets roomId and populates the {@code room} field from intent extras.
     *
     * The Intent must contain an "id" extra with a non-zero room id.
     * For a non-lucky room, target_id and target_name must be present.
     *
     * @param intent The Intent that launched (or was newly delivered to) this activity.
     */
    public void handleIntent(Intent intent) {
        // A null intent or a missing id shows a toast and forces the exit to main.
        if ( intent == null ) {
            handleMissingRoom();
            return;
        }

        this.roomId = intent.getIntExtra("id", 0);
        if ( this.roomId == 0 ) {
            handleMissingRoom();
            return;
        }

        // chatManager gets the count increment, the connect flag and the room id before the room
        // fields are loaded.
        this.chatManager.incrementUnresponsiveCount();
        this.chatManager.setShouldConnectSocket(true);
        this.chatManager.setRoomId(this.roomId);

        loadRoomFromIntent(intent);

        AppPreferences.setCurrentRoom(String.valueOf(this.roomId));
    }

    private void loadRoomFromIntent(Intent intent) {
        // A fresh Room for each intent, so fields of a previous room do not carry over.
        this.room = new Room();
        this.room.id = intent.getIntExtra("id", 0);
        if ( this.room.id == 0 ) {
            handleMissingRoom();
            return;
        }

        this.room.target_id = intent.getIntExtra("target_id", 0);
        this.room.target_name = intent.getStringExtra("target_name");
        this.room.is_opened = intent.getBooleanExtra("is_opened", false);
        this.room.match_close = intent.getBooleanExtra("match_close", false);
        this.room.chat_opened_type = intent.getIntExtra("chat_opened_type", 0);
        this.room.request_close = intent.getBooleanExtra("request_close", false);
        this.room.response_close = intent.getBooleanExtra("response_close", false);
        this.room.request_user_id = intent.getIntExtra("request_user_id", 0);
        this.room.super_accept_user_id = intent.getIntExtra("super_accept_user_id", 0);
        this.room.profile_open_time = intent.getStringExtra("profile_open_time");

        // A non-lucky room needs both a target id and a name; lucky rooms may lack them because
        // getTargetName returns "" for them anyway.
        if ( !this.isLuckyRoom() && ( this.room.target_id == 0 || TextUtils.isEmpty(this.room.target_name) ) ) {
            handleMissingRoom();
        }

        // A "type" extra overrides the is_opened value read above with membership in
        // Constants.group3Ids; without it, the same is_opened extra is read again.
        if (intent.hasExtra("type"))
            this.room.is_opened = Constants.group3Ids.contains(intent.getStringExtra("type"));
        else
            this.room.is_opened = intent.getBooleanExtra("is_opened", false);
    }

    private void handleMissingRoom() {
        // Forces the exit, so an open page modal does not hold the user on a screen with no room.
        TulipUtils.showToast(this, this.getString(R.string.no_room_exist));
        exitToMain(true);
    }
}
