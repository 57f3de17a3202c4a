/*
 * Shows the decision screen for a chat room: the other user's photo, name and age, a chosen photo
 * comment, a countdown to the room's expiry, and decline, accept and super-accept buttons that
 * each open a dialog. Data arrives in two passes. onResume() builds a provisional Room from the
 * launching Intent's extras and draws the screen from it. loadContent() then fetches the room and
 * its photo comment in parallel and redraws through initViews() once both have succeeded. The room
 * reply also resets remainingMillis and restarts the countdown, which a java.util.Timer ticks on a
 * background thread while posting label updates to the UI thread; onPause() stops it and sets
 * paused until the next onResume().
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Room;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatAcceptDialog;
import app.chat.ChatCancelDialog;
import app.chat.ChatHelpDialogFragment;
import app.chat.CommentDialogFragment;
import app.chat.SuperAcceptDialogFragment;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class ChatDecisionActivity extends TulipActivity {
    /**
     * Set in onPause() and cleared at the start of onResume(); startCountdown() refuses to start a
     * timer while it is true.
     */
    boolean paused = false;

    int roomId;
    Room roomInfo;
    int pollInterval = 3000;
    int timerStep = 100;
    /**
     * Milliseconds left before the room expires, set from the room reply and lowered by timerStep
     * on each tick; it is written on the timer thread and read on the UI thread.
     */
    int remainingMillis;
    Timer countdownTimer;
    /**
     * Filled with the formatted remaining time on each tick; which resource it holds depends on
     * whether this user is already waiting for the other side.
     */
    String timerFormat;

    LinearLayout chatDecisionWrapper;
    Button profileButton;
    LinearLayout cancelButton;
    LinearLayout acceptButton;
    LinearLayout superAcceptButton;
    TextView basicInfoText;
    TextView timerText;
    ImageView targetPhoto;
    ImageView targetPhotoAuthMark;
    ImageView targetPhotoRingColorful;
    ImageView targetPhotoRingGray;
    RequestManager glideManager;
    LinearLayout photoCommentWrapper;
    TextView photoCommentText;
    ImageView photoCommentEmoji;
    /**
     * Index of the photo comment on screen, taken from the comments reply and handed to
     * CommentDialogFragment when the comment row is tapped.
     */
    int photoCommentIndex = 0;
    boolean hasPhotoComment = false;

    int expireSeconds;
    /**
     * Counts successful replies in the current loadContent() round; reaching 2 means both the room
     * and the photo comment have arrived.
     */
    int loadCount = 0;

    /**
     * Tells the user the decision time is over; pressing OK closes the activity.
     */
    private void showTimeoutDialog() {
        TulipUtils.showOkDialogWithTitle(this, this.getString(R.string.chat_decision_timeout_dialog_title),
                this.getString(R.string.chat_decision_timeout_dialog_guide), (dialog, which) -> finish());
    }

    /**
     * Compares the room's requester id with the signed-in user's id from AppPreferences; every
     * other user is treated as the responder.
     */
    private boolean isRequester() {
        return roomInfo.request_user_id == AppPreferences.getUserMe();
    }

    private boolean isWaitingForOther() {
        // 根据双方回复状态决定是否显示等待状态
        // 1.以request_status/response_status的最后一位为判断标准。
        // 2.以request_status的尾数判断为发起方，response_status的尾数判断为接受方；
        if (isRequester()) {
            // With request_status 21 the last digit is 1, so a requester waits; with 20 it is 0,
            // so they do not. The Intent default of -1 gives -1 % 10 == -1 in Java, so a missing
            // status never counts as waiting.
            return roomInfo.request_status % 10 == 1;
        } else {
            return roomInfo.response_status % 10 == 1;
        }
    }

    /**
     * Rebuilds roomInfo from Intent extras so the screen can be drawn before the network replies,
     * then draws it and starts the fetch. Missing extras fall back to 0, -1, false or null; an
     * absent "id" takes the else branch with roomId 0, which the check below then reports.
     */
    private void loadRoomFromIntent() {
        roomInfo = new Room();
        if (getIntent().hasExtra("id") && getIntent().getIntExtra("id", 0) == 0) {
            finish();
        } else {
            roomId = getIntent().getIntExtra("id", 0);
            roomInfo.id = roomId;
            roomInfo.target_id = getIntent().getIntExtra("target_id", 0);
            roomInfo.target_name = getIntent().getStringExtra("target_name");
            roomInfo.target_photo = getIntent().getStringExtra("target_photo");
            roomInfo.target_age = getIntent().getIntExtra("target_age", -1);
            roomInfo.request_user_id = getIntent().getIntExtra("request_user_id", 0);
            roomInfo.request_new = getIntent().getBooleanExtra("request_new", false);
            roomInfo.response_new = getIntent().getBooleanExtra("response_new", false);
            roomInfo.request_status = getIntent().getIntExtra("request_status", -1);
            roomInfo.response_status = getIntent().getIntExtra("response_status", -1);
            roomInfo.show_photo_auth = getIntent().getBooleanExtra("show_photo_auth", false);
        }

        // A room is only usable with a non-zero id and target id and a non-empty name; otherwise
        // the user is told the room does not exist and the activity is asked to close.
        if (roomInfo.id == 0 || roomInfo.target_id == 0 || TextUtils.isEmpty(roomInfo.target_name)) {
            TulipUtils.showToast(this, getString(R.string.no_room_exist));
            finish();
        }
        initViews();
        loadContent();
    }

    private void startCountdown() {
        // timerFormat is set in initViews(). Until that has run, and while the screen is paused
        // (onResume() reloads the room and starts it then), no countdown is started.
        if (timerFormat == null || paused) {
            return;
        }

        // A room already past its limit shows the timeout dialog at once.
        if (remainingMillis <= 0) {
            showTimeoutDialog();
        }

        // Any timer from an earlier call is cancelled first, because loadContent() runs again on
        // every resume and each run calls this method.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        countdownTimer = new Timer();
        // Ticks every timerStep (100 ms), starting immediately. For expireSeconds 90,
        // remainingMillis starts at 90000 and reaches 0 after 900 ticks, about 90 seconds; the
        // label shows remainingMillis / 1000 whole seconds, so it changes once every ten ticks.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerText.setText(String.format(timerFormat, TulipUtils.formatDuration(remainingMillis / 1000)));
                        if (remainingMillis <= 0) {
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                            }
                        }
                    }
                });
                remainingMillis -= timerStep;
                // 倒计时结束后，在主线程弹出超时提示
                if (remainingMillis <= 0) {
                    // The null check and clearing let only one tick cancel the timer and post the
                    // timeout dialog; the Handler moves the dialog onto the main thread because
                    // this code runs on the Timer's thread.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTimeoutDialog();
                            }
                        }, 0);
                    }
                }
            }
        }, 0, timerStep);
    }

    /**
     * Both ids are passed as strings because ChatProfileActivity reads them with getStringExtra
     * and parses "user" back to an int for reports.
     */
    private void openProfile() {
        Intent intent = new Intent(this, ChatProfileActivity.class);
        intent.putExtra("user", String.valueOf(roomInfo.target_id));
        intent.putExtra("room_id", String.valueOf(roomInfo.id));
        intent.putExtra("show_profile_report_detail", false);// 不显示举报详情
        startActivity(intent);
    }

    /**
     * Each of the three decision dialogs below is built from the room id and this user's side as
     * given by isRequester().
     */
    private void openAcceptDialog() {
        FragmentManager fm = this.getSupportFragmentManager();
        ChatAcceptDialog dialogFragment = ChatAcceptDialog.newInstance(roomId, isRequester());
        dialogFragment.show(fm, null);
    }

    private void openDeclineDialog() {
        FragmentManager fm = this.getSupportFragmentManager();
        ChatCancelDialog dialogFragment = ChatCancelDialog.newInstance(roomId, isRequester());
        dialogFragment.show(fm, null);
    }

    private void openHelpDialog() {
        FragmentManager fm = this.getSupportFragmentManager();
        ChatHelpDialogFragment dialogFragment = ChatHelpDialogFragment.newInstance();
        dialogFragment.show(fm, null);
    }

    private void openSuperAcceptDialog() {
        FragmentManager fm = this.getSupportFragmentManager();
        SuperAcceptDialogFragment dialogFragment = SuperAcceptDialogFragment.newInstance(roomId, isRequester());
        dialogFragment.show(fm, null);
    }

    /**
     * Draws the screen from roomInfo. It runs once with Intent data from loadRoomFromIntent() and
     * again with server data once both replies arrive, so everything here is set again on the
     * second pass.
     */
    @Override
    protected void initViews() {
        super.initViews();
        setupToolbar("", true, true);

        // When the super-accept feature is off, both the help button and the super-accept button
        // are hidden.
        if (!AppPreferences.isSuperAcceptStart()) {
            menuButton.setVisibility(View.GONE);
            superAcceptButton.setVisibility(View.GONE);
        } else {
            menuButton.setBackgroundResource(R.drawable.question_circle_chat_decision);
            menuButton.setOnClickListener(view -> {
                TulipAmpli.track("chat: help viewed");
                openHelpDialog();
            });
        }

        if (roomInfo.show_photo_auth) {
            targetPhotoAuthMark.setVisibility(View.VISIBLE);
        } else {
            targetPhotoAuthMark.setVisibility(View.GONE);
        }

        profileButton.setOnClickListener(v -> {
            TulipAmpli.track("chat: in-depth profile viewed", new HashMap<String, Object>() {
                {
                    put("user type", isRequester() ? "request" : "response");
                }
            });

            openProfile();
        });

        // While this user's own answer is pending, all three decision buttons are dimmed to 10%
        // opacity and disabled, and the timer uses the accepted format. Otherwise each button gets
        // a handler that logs an event tagged with this user's side and opens the matching dialog.
        if (isWaitingForOther()) {
            cancelButton.setAlpha(0.1f);
            cancelButton.setEnabled(false);
            acceptButton.setAlpha(0.1f);
            acceptButton.setEnabled(false);
            superAcceptButton.setAlpha(0.1f);
            superAcceptButton.setEnabled(false);
            TextView desc = findViewById(R.id.waiting_description);
            desc.setText(R.string.chat_decision_waiting);
            timerFormat = this.getString(R.string.chat_decision_timer_format_accepted);
        } else {
            cancelButton.setOnClickListener(v -> {
                TulipAmpli.track("chat: chat decline viewed", new HashMap<String, Object>() {
                    {
                        put("user type", isRequester() ? "request" : "response");
                    }
                });

                openDeclineDialog();
            });
            acceptButton.setOnClickListener(v -> {
                TulipAmpli.track("chat: chat start viewed", new HashMap<String, Object>() {
                    {
                        put("user type", isRequester() ? "request" : "response");
                    }
                });

                openAcceptDialog();
            });
            superAcceptButton.setOnClickListener(v -> {
                TulipAmpli.track("chat: super chat viewed", new HashMap<String, Object>() {
                    {
                        put("user type", isRequester() ? "request" : "response");
                    }
                });

                openSuperAcceptDialog();
            });
            timerFormat = this.getString(R.string.chat_decision_timer_format_default);
        }

        if (!TextUtils.isEmpty(roomInfo.target_photo)) {
            String url = roomInfo.target_photo;
            // Debug builds pass the stored photo through resolveImageUrl before loading; other
            // builds use it as given.
            if (TULIP.isDebugMode()) {
                url = TulipUtils.resolveImageUrl(roomInfo.target_photo);
            }
            Log.d("test.chat", String.format("room.target_photo url: %s", url));
            glideManager.load(url).centerCrop().into(targetPhoto);
        } else {
            Log.d("test.chat", "room.target_photo is empty.");
            // Without a photo, a question-mark image is shown on a background colour picked from
            // the palette by target_id.
            targetPhoto.setImageResource(R.drawable.profile_question_mark);
            targetPhoto.setBackgroundColor(TulipUtils.getPaletteColor(this, roomInfo.target_id));
        }

        // Shows the name, a comma and the age; before the room reply, an Intent without target_age
        // shows -1 here.
        basicInfoText.setText(String.format("%s, %d", roomInfo.target_name, roomInfo.target_age));

        // Redraws the comment row from the current index, which stays 0 until the comments reply
        // sets it.
        showPhotoComment(photoCommentIndex);
        photoCommentWrapper.setOnClickListener(v -> {
            CommentDialogFragment dialogFragment = CommentDialogFragment.newInstance(photoCommentIndex, String.valueOf(roomId));
            dialogFragment.show(ChatDecisionActivity.this.getSupportFragmentManager(), null);
        });

        // 显示表单
        if (hasPhotoComment) {
            // The comment row is only ever made visible here, after a successful comments reply
            // sets hasPhotoComment; this method never hides it.
            photoCommentWrapper.setVisibility(View.VISIBLE);
        }
        chatDecisionWrapper.setVisibility(View.VISIBLE);
        setLoading(false);
    }

    /**
     * Stores the index and sets the row's text and icon for indexes 0 to 6; any other index is
     * still stored, but the previous text and icon stay on screen.
     */
    public void showPhotoComment(int photoCommentIndex) {
        // 更新photo Comment内容
        this.photoCommentIndex = photoCommentIndex;

        if (photoCommentIndex == 0) {
            photoCommentText.setText(R.string.photo_comment_item_0);
            photoCommentEmoji.setImageResource(R.drawable.sunflower_icon);
        } else if (photoCommentIndex == 1) {
            photoCommentText.setText(R.string.photo_comment_item_1);
            photoCommentEmoji.setImageResource(R.drawable.bright_icon);
        } else if (photoCommentIndex == 2) {
            photoCommentText.setText(R.string.photo_comment_item_2);
            photoCommentEmoji.setImageResource(R.drawable.dark_icon);
        } else if (photoCommentIndex == 3) {
            photoCommentText.setText(R.string.photo_comment_item_3);
            photoCommentEmoji.setImageResource(R.drawable.baby_bottle_icon);
        } else if (photoCommentIndex == 4) {
            photoCommentText.setText(R.string.photo_comment_item_4);
            photoCommentEmoji.setImageResource(R.drawable.fog_icon);
        } else if (photoCommentIndex == 5) {
            photoCommentText.setText(R.string.photo_comment_item_5);
            photoCommentEmoji.setImageResource(R.drawable.ninja_icon);
        } else if (photoCommentIndex == 6) {
            photoCommentText.setText(R.string.photo_comment_item_6);
            photoCommentEmoji.setImageResource(R.drawable.effect_icon);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 3334 closes this screen, whatever the result code.
        if (requestCode == 3334) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 数据在onResume()中加载
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_decision);
        menuButton = findViewById(R.id.toolbar_menu_button);
        chatDecisionWrapper = findViewById(R.id.chat_decision_wrapper);
        profileButton = findViewById(R.id.profile_button);
        cancelButton = findViewById(R.id.cancel_button);
        acceptButton = findViewById(R.id.accept_button);
        superAcceptButton = findViewById(R.id.super_accept_button);
        basicInfoText = findViewById(R.id.basic_info_text);
        timerText = findViewById(R.id.chat_decision_timer);
        targetPhoto = findViewById(R.id.target_photo);
        targetPhotoAuthMark = findViewById(R.id.target_photo_auth_mark);
        targetPhotoRingColorful = findViewById(R.id.target_photo_ring_colorful);
        targetPhotoRingGray = findViewById(R.id.target_photo_ring_gray);
        // Glide requests made through this manager follow this activity's lifecycle.
        glideManager = Glide.with(this);
        photoCommentWrapper = findViewById(R.id.photo_comment_wrapper);
        photoCommentText = findViewById(R.id.photo_comment_text);
        photoCommentEmoji = findViewById(R.id.photo_comment_emoji);
        // RESULT_OK is set up front, so the caller receives it unless a later call changes it.
        setResult(RESULT_OK);
    }

    @Override
    protected void onPause() {
        paused = true;
        // Stopping the timer here keeps it from ticking and posting label updates while the screen
        // is not in front; onResume() reloads and starts a fresh one.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // paused must be cleared before loadRoomFromIntent(), or startCountdown() would refuse to
        // run after the reload.
        if (paused) {
            paused = false;
        }
        super.onResume();
        // Every resume rebuilds the room from the Intent and fetches both endpoints again.
        loadRoomFromIntent();
    }

    /**
     * The two replies can arrive in either order; each success raises loadCount, and whichever
     * lands second redraws through initViews(). If the room request fails, only a toast is shown
     * and the screen keeps the Intent data, while any failure of the comments request closes the
     * activity.
     */
    @Override
    protected void loadContent() {
        setLoading(true);
        // 两个请求都成功后才刷新界面
        loadCount = 0;
        TULIP.getReporter().getRoom(String.valueOf(roomId), new ResultCallback() {
            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(ChatDecisionActivity.this, ChatDecisionActivity.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType result) {
                loadCount++;
                // The server Room replaces the Intent-built one entirely, so later checks such as
                // isRequester() and isWaitingForOther() use server values.
                roomInfo = (Room) result;
                // expireSeconds comes from the room's limit and creation time; for example 120
                // seconds left gives remainingMillis 120000 and a fresh countdown.
                expireSeconds = TulipUtils.getSecondsUntilExpire(roomInfo.remain_limit, roomInfo.created_time);
                remainingMillis = expireSeconds * 1000;
                startCountdown();

                if (loadCount == 2) {
                    initViews();
                }
            }
        });

        // 拉取comment api
        RequestParams params = new RequestParams();
        params.put("id", String.valueOf(roomId));
        TULIP.getReporter().getPhotoComments(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Loading is cleared on any HTTP success, even when the status below leads to
                // closing the screen.
                ChatDecisionActivity.this.setLoading(false);
                try {
                    int status = response.getInt("status");
                    // Only status 0 counts as success, and the reply must then hold an integer
                    // "comment"; a missing key goes through the JSONException path and closes the
                    // activity.
                    if (status == 0) {
                        loadCount++;
                        photoCommentIndex = response.getInt("comment");
                        hasPhotoComment = true;

                        if (loadCount == 2) {
                            initViews();
                        }
                    } else {
                        TulipUtils.showToast(ChatDecisionActivity.this, ChatDecisionActivity.this.getString(R.string.network_error_retry));
                        ChatDecisionActivity.this.finish();
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(ChatDecisionActivity.this, ChatDecisionActivity.this.getString(R.string.network_error_retry));
                    ChatDecisionActivity.this.finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                TulipUtils.showToast(ChatDecisionActivity.this, ChatDecisionActivity.this.getString(R.string.network_error_retry));
                ChatDecisionActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TulipUtils.showToast(ChatDecisionActivity.this, ChatDecisionActivity.this.getString(R.string.network_error_retry));
                ChatDecisionActivity.this.finish();
            }
        });
    }
}
