/*
 * Bridges a chat web page and the native Android screen through one shared instance. The page
 * calls receiveMessage with JSON events, and native code answers by posting JSON events back
 * through window.postMessage. Outgoing events pass through sendEventWithParamsAndValue and
 * postToWebView, which drop them until attach has supplied an activity and a web view. Most start
 * paths first reload the token and post it as setToken, then run a follow-up such as sending the
 * room id and a connectSocket event. Message counts, modal visibility, room id and an
 * unresponsiveness counter are kept here as state.
 */
package app.badge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alsarel.tulip.Activity.ChatRoomWebActivity;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.JsonWebToken;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.TulipUtils;
import app.util.AppPreferences;

public class ChatRoomWebInterface {

    private WebView webView;
    private Activity activity;

    /**
     * Set by pauseNativeApp and cleared by resumeNativeApp; while it is set, a socket disconnect
     * reported by the page does not start a reconnect.
     */
    boolean nativeAppStopped = false;
    /**
     * Set by pauseNativeView and cleared by resumeNativeView.
     */
    boolean nativeViewStopped = false;

    // Reset whenever a message arrives from the web view
    int unresponsiveCount = 0;

    /**
     * Both counts are overwritten from the page's setMessageCounts event and feed
     * getTotalMessageCount and isRoomJoinable.
     */
    int mineCount = 0;   // count of messages sent by me
    int partnerCount = 0; // count of messages sent by the partner

    // whether the web modal is currently shown
    boolean modalVisible = false;

    /**
     * Sent to the page as setShouldConnectSocket when the page loads and each time the setter
     * changes it.
     */
    boolean shouldConnectSocket = false;

    /**
     * Zero or less means no room: setRoomId is posted only when this is positive, and exitRoom
     * puts it back to 0.
     */
    int roomId = 0;

    /**
     * Static so every caller shares one object, including the attached activity and web view;
     * after clearInstance the next getInstance builds a fresh one with all counters and flags
     * reset.
     */
    @SuppressLint("StaticFieldLeak")
    static ChatRoomWebInterface instance;

    private ChatRoomWebInterface() {}  // Hidden constructor

    /**
     * Logs an error and drops the message when attach has not been called. The message is inserted
     * as a JavaScript literal, so it must be JSON text as built by sendEventWithParamsAndValue.
     * The load runs on the UI thread because the web view must be driven from it, while
     * receiveMessage callers arrive on the JavaScript bridge thread.
     */
    private void postToWebView(final String message) {
        if (this.activity == null) {
            Log.e("ChatRoomWebInterface", "activity is null");
            return;
        }
        if (this.webView == null) {
            Log.e("ChatRoomWebInterface", "webView is null");
            return;
        }

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, {"id":"…","name":"hideModal"} becomes the URL javascript:
                // window.postMessage({"id":"…","name":"hideModal"}).
                String js = String.format("javascript: window.postMessage(%s)", message);
                webView.loadUrl(js);
            }
        });
    }

    private void sendEvent(String name) {
        sendEventWithParamsAndValue(name, null, null);
    }

    private void sendEventWithParams(String name, JSONObject params) {
        sendEventWithParamsAndValue(name, params, null);
    }

    /**
     * Builds the event envelope: a fresh random UUID as id, the name, and params and value only
     * when they are non-null. For example, sendEventWithValue("setRoomId", 42) posts
     * {"id":"<uuid>","name":"setRoomId","value":42}.
     */
    private void sendEventWithParamsAndValue(String name, JSONObject params, Object value) {

        JSONObject object = new JSONObject();
        try {
            object.put("id", UUID.randomUUID().toString());
            object.put("name", name);

            if (params != null) {
                object.put("params", params);
            }
            if (value != null) {
                // Only these boxed scalar types are accepted; any other type logs an error and the
                // whole event is dropped rather than sent without its value.
                if (value instanceof String
                    || value instanceof Boolean
                    || value instanceof Integer
                    || value instanceof Long
                    || value instanceof Double) {
                    object.put("value", value);
                } else {
                    Log.e("ChatRoomWebInterface", "param is not a valid type");
                    return;
                }
            }

            final String message = object.toString();
            postToWebView(message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendEventWithValue(String name, Object value) {
        sendEventWithParamsAndValue(name, null, value);
    }



    public static void clearInstance() {
        instance = null;
    }


    /**
     * Creates the shared instance on the first call, or on the first call after clearInstance.
     */
    public static ChatRoomWebInterface getInstance() {
        if (instance == null) {
            instance = new ChatRoomWebInterface();
        }
        return instance;
    }

    /**
     * Returns an empty object when the event has no params or its params is not an object, so a
     * later getString or getInt on a missing key throws JSONException, which receiveMessage
     * catches.
     */
    private JSONObject getParams(JSONObject json) {
        if (json != null && json.has("params")) {
            try {
                return json.getJSONObject("params");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }


    /**
     * Follow-up after the token reload on app resume: the room id if one is set, a socket connect
     * request, then the onNativeAppDidStart notice.
     */
    private void startNativeApp() {
        sendRoomIdIfAny();
        sendConnectSocket();
        sendEvent("onNativeAppDidStart");
    }


    private void startNativeView() {
        sendRoomIdIfAny();
        sendConnectSocket();
        sendEvent("onNativeViewDidStart");
    }


    /**
     * Runs once the token is posted after onWebAppDidLoad; unlike the resume paths, it also asks
     * the page to fetch open rooms and sends no start notice.
     */
    private void initWebApp() {
        sendRoomId();
        fetchOpenRooms();
        sendConnectSocket();
    }


    /**
     * The follow-up runs through TulipUtils.runSafely even when JsonWebToken has no token, so
     * start events can reach the page without a setToken before them.
     */
    private void sendTokenThen(Runnable runnable) {
        JsonWebToken jwt = JsonWebToken.getInstance();
        if (jwt != null) {
            sendEventWithParams("setToken", jwt.toJson());
        }

        TulipUtils.runSafely(runnable);
    }


    /**
     * Clears the stopped flag before the token load starts; room id, connectSocket and
     * onNativeViewDidStart go out only after the token has been posted.
     */
    public void resumeNativeView() {
        this.nativeViewStopped = false;
        this.loadTokenThen(this::startNativeView);
    }

    public void pauseNativeView() {
        this.nativeViewStopped = true;
        this.sendEvent("onNativeViewDidStop");
    }


    public void openUrl(String url) {
        if (this.activity == null) {
            Log.e("ChatRoomWebInterface", "activity is null");
            return;
        }

        String url2 = url.startsWith("http://") || url.startsWith("https://") ? url: "https://" + url;
        Uri uri = Uri.parse(url2);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(this.activity.getPackageManager()) != null) {
            this.activity.startActivity(intent);
        } else {
            TulipUtils.showToast(this.activity, "브라우저를 열 수 없습니다.");
        }
    }


    public void resetUnresponsiveCount() {
        this.unresponsiveCount = 0;
    }

    public void sendRoomId() {
        if (this.roomId > 0) {
            this.sendEventWithValue("setRoomId", this.roomId);
        }
    }


    /**
     * A roomId of 0 is stored but nothing is posted.
     */
    public void setRoomId(int roomId) {
        this.roomId = roomId;
        this.sendRoomId();
    }


    public void sendShouldConnectSocket() {
        this.sendEventWithValue("setShouldConnectSocket", this.shouldConnectSocket);
    }


    public void setShouldConnectSocket(boolean shouldConnectSocket) {
        this.shouldConnectSocket = shouldConnectSocket;
        this.sendShouldConnectSocket();
    }


    public void refreshToken() {
        this.loadTokenThen(null);
    }

    /**
     * JsonWebToken.loadToken calls back when loading finishes; the callback posts setToken and
     * then runs runnable, which is null when called from refreshToken.
     */
    public void loadTokenThen(Runnable runnable) {
        JsonWebToken.loadToken(() -> ChatRoomWebInterface.this.sendTokenThen(runnable), false);
    }


    public void sendUserId() {
        this.sendEventWithValue("setUserId", AppPreferences.getUserMe());
    }


    public void sendRoomIdIfAny() {
        if (this.roomId > 0) {
            this.sendEventWithValue("setRoomId", this.roomId);
        }
    }


    /**
     * Must be called before any event can reach the page; both references stay in the static
     * instance until attach is called again or clearInstance drops the instance.
     */
    public void attach(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }


    public void sendConnectSocket() {
        this.sendEvent("connectSocket");
    }


    /**
     * Acts only once incrementUnresponsiveCount has been called at least once since the page last
     * sent a message. It posts a backend log, and then, unless recreation is skipped, clears the
     * web view cache and recreates a ChatRoomWebActivity on the UI thread.
     */
    public void reportUnresponsiveWebView(JSONObject webViewInfo, boolean fromWebView, int intervalSeconds) {

        if (this.unresponsiveCount >= 1) {

            // fromWebView true with intervalSeconds 0 skips recreation; fromWebView false, or
            // intervalSeconds 5, recreates. The report's clearCacheAndRecreate field records which
            // case applied.
            boolean skipRecreation = fromWebView && intervalSeconds == 0;


            // Report
            try {
                // The payload carries device time in three forms, the current count, whether
                // recreation follows, and the caller's web view info; any failure here is only
                // logged, and recreation still proceeds.
                JSONObject rootObject = new JSONObject()
                        .put("platform", "Android")
                        .put("version", "1.0.111")
                        .put("user", new JSONObject()
                                .put("id", AppPreferences.getUserMe()))
                        .put("now", new JSONObject()
                                .put("timestamp", new Date().getTime())
                                .put("utc", TulipUtils.getCurrentUtcTimestamp())
                                .put("kst", TulipUtils.getKoreaTimestamp()))
                        .put("error", new JSONObject()
                                .put("message", "UNRESPONSIVE_WEBVIEW")
                                .put("unresponsiveCount", this.unresponsiveCount)
                                .put("clearCacheAndRecreate", !skipRecreation)
                                .put("webview", webViewInfo)
                                );

                TULIP.getReporter().postBackendLog(rootObject);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (!skipRecreation) {
                if (this.activity != null && this.activity instanceof ChatRoomWebActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearCache(true);
                            ((ChatRoomWebActivity) activity).recreate();
                            // Reset only after recreation; a report that skips recreation leaves
                            // the count unchanged until the page sends a message.
                            unresponsiveCount = 0;
                        }
                    });
                    Log.d("ChatRoomWebInterface", "Webview is unresponsive. Restarting the activity.");
                }
            }
        }
    }


    /**
     * Clears the stored room so later start paths stop sending setRoomId, then tells the page to
     * exit.
     */
    public void exitRoom() {
        this.roomId = 0;
        this.sendEvent("exitRoom");
    }


    public void fetchOpenRooms() {
        this.sendEvent("fetchOpenRooms");
    }


    public String getInterfaceName() {
        return "nativeApp";
    }


    public int getTotalMessageCount() {
        return this.mineCount + this.partnerCount;
    }


    public void hideModal() {
        this.sendEvent("hideModal");
    }


    public void incrementUnresponsiveCount() {
        this.unresponsiveCount++;
    }


    /**
     * Called by the page through the JavaScript bridge on a thread other than the UI thread, which
     * is why the cases that touch the activity post to it. Any incoming message counts as a sign
     * of life and resets the unresponsive counter before parsing. Bad JSON, a missing name or
     * missing params keys end in a logged JSONException, and unknown names are ignored.
     */
    @JavascriptInterface
    public void receiveMessage(String message) {
        this.resetUnresponsiveCount();
        try {
            JSONObject json = new JSONObject(message);
            switch (json.getString("name")) {

                // Page start-up: the user id and the socket flag are posted at once, while the
                // room id, the open-room fetch and connectSocket follow only after the token is
                // posted.
                case "onWebAppDidLoad" : {
                    this.sendUserId();
                    this.sendShouldConnectSocket();
                    this.loadTokenThen(this::initWebApp);
                    break;
                }

                case "onModalDidShow" : {
                    this.modalVisible = true;
                    break;
                }


                case "onModalDidHide" : {
                    this.modalVisible = false;
                    break;
                }


                case "onUrlDidClick" : {
                    JSONObject params = this.getParams(json);
                    this.openUrl(params.getString("url"));
                    break;
                }


                // Reconnects with a fresh token unless the app is paused; after a pause, the
                // connectSocket sent by resumeNativeApp takes over.
                case "onSocketDidDisconnect" : {
                    if (!nativeAppStopped) {
                        this.loadTokenThen(this::sendConnectSocket);
                    }
                    break;
                }


                case "loadToken" : {
                    this.refreshToken();
                    break;
                }

                // For example, params {"mine":3,"partner":5} give a total of 8. If "partner" is
                // missing, mineCount has already been updated when the exception is thrown.
                case "setMessageCounts" : {
                    JSONObject params = this.getParams(json);
                    this.mineCount = params.getInt("mine");
                    this.partnerCount = params.getInt("partner");
                    break;
                }

                // Ignored when the attached activity is not a ChatRoomWebActivity; otherwise
                // hideChatMenu is run on the UI thread.
                case "onContainerDidInteract" : {
                    if (this.activity != null && this.activity instanceof ChatRoomWebActivity) {
                        this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ChatRoomWebActivity) activity).hideChatMenu();
                            }
                        });
                    }
                    break;
                }

                case "onPartnerDidLeave" : {
                    if (this.activity != null && this.activity instanceof ChatRoomWebActivity) {
                        this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ChatRoomWebActivity) activity).closeMySide();
                            }
                        });
                    }
                    break;
                }

                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public boolean isModalVisible() {
        return this.modalVisible;
    }


    public boolean isRoomJoinable() {
        int totalCount = this.mineCount + this.partnerCount;
        return totalCount < 20 && this.mineCount == 0;
    }

    /**
     * Clears nativeAppStopped before the token reload, so disconnect-triggered reconnects start
     * working again; the start events follow the token.
     */
    public void resumeNativeApp() {
        this.nativeAppStopped = false;
        this.loadTokenThen(this::startNativeApp);
    }

    /**
     * Sets the flag that suppresses reconnects on onSocketDidDisconnect, then tells the page that
     * the app stopped.
     */
    public void pauseNativeApp() {
        this.nativeAppStopped = true;
        this.sendEvent("onNativeAppDidStop");
    }
}
