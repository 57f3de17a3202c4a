/*
 * Shows the exit emoji picker for a chat room, sends the chosen emoji and then closes the room.
 * onCreate reads the room and analytics values from the arguments, and onViewCreated starts
 * loadExitEmojis. When the list arrives, setupViews builds the pager, the tabs and the buttons.
 * Tab selection keeps selectedIndex current, and the OK button reads it in sendExitEmoji. After a
 * successful send and a confirmation, closeRoom asks the server to close the room and finishes the
 * activity. setFullscreen(true) is set before each load or send request, and every handler of that
 * request sets it back to false.
 */
package app.chat;

import android.content.DialogInterface;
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
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import app.adapter.ExitEmojiPagerAdapter;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.ExitEmoji;
import com.alsarel.tulip.Type.TulipAmpli;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitEmojiDialog extends TulipBaseFragment {
    int roomId;
    /**
     * Stays null until loadExitEmojis gets a status 0 response, and is rebuilt from scratch on
     * each successful load.
     */
    ArrayList<ExitEmoji> exitEmojis;
    /**
     * Position of the current tab in exitEmojis. It starts at 0, only onTabSelected changes it,
     * and the arrows and sendExitEmoji read it.
     */
    int selectedIndex;
    boolean showConfirm;
    /**
     * Used only as a property of the "chatroom exited" analytics event, together with chatType.
     */
    int messageCount;
    int chatType;

    /**
     * The framework uses this public no-arg constructor when it recreates the fragment, and
     * onCreate then reads its state back from the saved arguments.
     */
    public ExitEmojiDialog() {
    }

    /**
     * The values are kept in arguments and read back in onCreate, so a recreated instance carries
     * roomId, showConfirm, messageCount and chatType too.
     */
    public ExitEmojiDialog(int roomId, boolean showConfirm, int messageCount, int chatType) {
        Bundle args = new Bundle();
        args.putInt("roomId", roomId);
        args.putBoolean("showConfirm", showConfirm);
        args.putInt("messageCount", messageCount);
        args.putInt("chatType", chatType);
        setArguments(args);
    }

    /**
     * Has the same effect as the four-argument constructor.
     */
    public static ExitEmojiDialog newInstance(int roomId, boolean showConfirm, int messageCount, int chatType) {
        return new ExitEmojiDialog(roomId, showConfirm, messageCount, chatType);
    }

    /**
     * Sends the room id as a string. Status 0 ends the activity. Any other status turns fullscreen
     * off, asks the user to refresh and dismisses the dialog. A network failure only shows a retry
     * message and leaves the dialog open.
     */
    private void closeRoom() {
        TULIP.getInstance().putCloseRoomRequest(String.valueOf(roomId), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Status 0 means success here, as it does in the other handlers of this class.
                if (TulipUtils.getJsonInt(response, "status") == 0) {
                    closeActivity();
                } else {
                    setFullscreen(false);
                    TulipUtils.showMessage(activity, activity.getString(R.string.chat_need_refresh));
                    dismiss();
                }
            }
        });
    }

    /**
     * The three onFailure overloads cover failures that come with a string body, a JSON array or a
     * JSON object, and all of them behave the same way.
     */
    private void loadExitEmojis() {
        setFullscreen(true);
        TULIP.getInstance().getEmojis(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setFullscreen(false);
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                setFullscreen(false);
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                setFullscreen(false);
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setFullscreen(false);
                try {
                    // Any status other than 0 shows nothing and leaves the list and the buttons as
                    // they were.
                    if (response.getInt("status") == 0) {
                        JSONArray responseEmojis = response.getJSONArray("exit_emojis");
                        exitEmojis = new ArrayList<>();
                        for (int i = 0; i < responseEmojis.length(); i++) {
                            Gson gson = new Gson();
                            // Each array element is read back as JSON text and mapped onto an
                            // ExitEmoji by Gson.
                            ExitEmoji emoji = gson.fromJson(responseEmojis.getString(i), ExitEmoji.class);
                            exitEmojis.add(emoji);
                        }
                        // Views are wired only here, so the prev, next, cancel and ok buttons have
                        // no listeners until the list has loaded; a dialog closed before that
                        // gets none.
                        if (isAdded()) {
                            // The isAdded check skips the wiring when the response arrives after
                            // the fragment has left its activity.
                            setupViews();
                        }
                    }
                } catch (JSONException e) {
                    TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
                }
            }
        });
    }

    /**
     * The OK button is wired only by setupViews, so exitEmojis is already loaded when this runs.
     * The request sends the room id and the id of the emoji at selectedIndex.
     */
    private void sendExitEmoji() {
        setFullscreen(true);
        RequestParams params = new RequestParams();
        params.put("room_id", roomId);
        params.put("exit_emoji_id", exitEmojis.get(selectedIndex).id);
        TULIP.getInstance().putEmoji(params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setFullscreen(false);
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                setFullscreen(false);
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                setFullscreen(false);
                TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setFullscreen(false);
                try {
                    // On success, only the click on the confirm dialog records the exit and calls
                    // closeRoom. Backing out of that dialog leaves the room open.
                    if (response.getInt("status") == 0) {
                        TulipAmpli.track("chat: send exit emoji", new HashMap<String, Object>() {
                            {
                                put("emoji id", exitEmojis.get(selectedIndex).id);
                            }
                        });
                        TulipUtils.showConfirmDialog(activity, activity.getString(R.string.chat_room_exit_emoji_confirm_dialog_guide), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TulipAmpli.track("chat: chatroom exited", new HashMap<String, Object>() {
                                    {
                                        put("num of messages", messageCount);
                                        put("chat type", chatType);
                                    }
                                });
                                closeRoom();
                            }
                        });
                    } else {
                        // A non-zero status is reported with the same retry message as a network
                        // failure.
                        TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showMessage(activity, activity.getString(R.string.network_error_retry));
                }
            }
        });
    }

    /**
     * Builds the pager from the loaded list and creates one tab per page through the mediator.
     * Both swiping and the arrow buttons select a tab, so onTabSelected keeps selectedIndex in
     * step with either one.
     */
    private void setupViews() {
        ExitEmojiPagerAdapter adapter = new ExitEmojiPagerAdapter(this, exitEmojis);
        ViewPager2 pager = (ViewPager2) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> onTabConfigured(tab, position)).attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedIndex = tab.getPosition();
            }
        });

        LinearLayout showPrev = (LinearLayout) view.findViewById(R.id.show_prev);
        showPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is clamped at the first tab. For example, at index 0, max(0, -1) gives
                // 0 and the selection stays where it is.
                int prevPosition = Math.max(0, selectedIndex -  1);
                tabLayout.selectTab(tabLayout.getTabAt(prevPosition));
            }
        });
        LinearLayout showNext = (LinearLayout) view.findViewById(R.id.show_next);
        showNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is clamped at the last tab. For example, with 5 tabs at index 4,
                // min(4, 5) gives 4.
                int nextPosition = Math.min(tabLayout.getTabCount() - 1, selectedIndex + 1);
                tabLayout.selectTab(tabLayout.getTabAt(nextPosition));
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending anything, so the room stays open.
                dismiss();
            }
        });
        Button okButton = (Button) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendExitEmoji();
            }
        });
    }

    // Tabs get no text or icon; they only track the pager position.
    private static void onTabConfigured(TabLayout.Tab tab, int position) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in the inherited view field, and setupViews later looks up
        // the pager, the tabs and the buttons in it.
        view = inflater.inflate(R.layout.fragment_chat_room_exit_emoji_dialog, container, false);
        return view;
    }

    @Override
    public void onResume() {
        // Sizes the window to 90% of the display width with a height that wraps the content. For
        // example, a 1080 px wide display gives 972 px. The transparent background lets the
        // layout's own background show instead of the default window frame.
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        window.setLayout((int) (width * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taps outside the dialog do not close it. It closes through the cancel button or after
        // closeRoom responds, and the back key can still cancel it.
        getDialog().setCanceledOnTouchOutside(false);

        // The list is fetched again each time the view is created.
        loadExitEmojis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by the four-argument constructor, which also hold the values
        // after the fragment is recreated.
        roomId = getArguments().getInt("roomId");
        showConfirm = getArguments().getBoolean("showConfirm");
        messageCount = getArguments().getInt("messageCount");
        chatType = getArguments().getInt("chatType");
    }
}
