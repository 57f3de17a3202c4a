/*
 * Shows the chat tab: a horizontal strip of waiting rooms, a list of open rooms, an optional
 * lucky-match card and an empty-state panel. loadData sends up to three reporter requests at once.
 * Each callback stores its result, marks it loaded and calls renderContent, which draws every
 * freshly loaded section and then recomputes the chat badge and section visibility. Pending flags
 * are raised together before the requests and cleared per section on render or failure, so
 * renderContent finishes the load only after the last reply: it sets the socket flag, reveals the
 * content and stops the refresh spinner. onResume binds the view fields the render methods use,
 * redraws cached data, then reloads.
 */
package app.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.RoomListAdapter;
import app.adapter.WaitingRoomAdapter;
import app.badge.ChatRoomWebInterface;
import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.google.gson.Gson;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.JsonWebToken;
import com.alsarel.tulip.Type.Lucky;
import com.alsarel.tulip.Type.Room;
import com.alsarel.tulip.Type.Rooms;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import androidx.emoji2.text.EmojiCompat;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatFragment extends BaseFragment {
    /**
     * Read from preferences on every resume; when false, the lucky request is skipped and both
     * lucky cards stay hidden.
     */
    boolean luckyEnabled = false;

    LinearLayout outerContainer;
    SwipeRefreshLayout swipeRefresh;

    LinearLayout waitingRoomWrapper;
    RecyclerView waitingRoomList;

    LinearLayout openRoomWrapper;
    ListView roomList;

    LinearLayout noRoomWrapper;

    LinearLayout luckyWaitingWrapper;

    LinearLayout luckyRoomWrapper;

    Lucky lucky;
    /**
     * Set once the first full load finishes; afterwards onResume redraws cached data right away
     * and loadData no longer calls setFullscreen(true).
     */
    boolean loaded = false;
    /**
     * Each pending flag is true from the start of loadData until its section has been rendered or
     * its request has failed; renderContent finishes the load only when all three are false.
     */
    boolean waitingRoomsPending = false;
    boolean openRoomsPending = false;
    boolean luckyPending = false;

    ArrayList<Room> waitingRooms;
    ArrayList<Room> openRooms;

    /**
     * Each loaded flag means a reply has arrived but has not yet been drawn. The render methods
     * clear it when called with cachedData false, so a later renderContent call from another reply
     * does not draw the same section again.
     */
    boolean waitingRoomsLoaded = false;
    boolean openRoomsLoaded = false;
    boolean luckyLoaded = false;

    /**
     * Labels analytics as "request" when the current user's id equals the room's request_user_id,
     * otherwise as "response".
     */
    private boolean isRequestUser(Room room) {
        return room.request_user_id == AppPreferences.getUserMe();
    }

    public static ChatFragment newInstance() {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Sums waiting rooms, open-room unread counts and the lucky item. For example, 2 waiting
     * rooms, open rooms with 3 and 0 unread, and a lucky item with guest_id 0 and 1 unread give 2
     * + 3 + 1 = 6. The preference and the activity badge are only touched when the total differs
     * from the stored one.
     */
    private void updateBadgeCount() {
        int prevBadgeCount = AppPreferences.getChatNewCount();
        int newBadgeCount = 0;
        if (waitingRooms != null) newBadgeCount += waitingRooms.size();
        if (openRooms != null) {
            for (Room room : openRooms) {
                if (room.new_message_count > 0) newBadgeCount += room.new_message_count;
            }
        }
        if (lucky != null) {
            // A lucky item with a guest counts as a single entry, and its unread count is then not
            // added.
            if (lucky.guest_id > 0) {
                newBadgeCount++;
            } else if (lucky.new_message_count > 0) {
                newBadgeCount += lucky.new_message_count;
            }
        }
        if (prevBadgeCount != newBadgeCount) {
            AppPreferences.setChatNewCount(newBadgeCount);
            if (activity != null) ((MainActivity)activity).updateChatBadge();
        }
    }

    /**
     * Called after each reply and from onResume. If the view is not ready it returns without
     * drawing or clearing any flags, so the pending flags set by loadData stay true.
     */
    private void renderContent() {
        if (!isViewReady()) return;

        if (waitingRoomsLoaded) renderWaitingRooms(false);
        if (openRoomsLoaded) renderOpenRooms(false);
        if (luckyLoaded) renderLucky(false);

        // update chat new badge
        updateBadgeCount();
        // set sub component visibility
        updateVisibility();

        // Only the last reply of a load gets past this check, because earlier replies still see
        // another section pending.
        if (!hasPendingLoads()) {
            // set websocket connection flag
            ChatRoomWebInterface webInterface = ChatRoomWebInterface.getInstance();
            if (webInterface != null) {
                // The socket is wanted only when there is an open room or an opened lucky room;
                // waiting rooms alone do not turn it on.
                boolean shouldConnect = false;
                if (openRooms != null && openRooms.size() > 0) {
                    shouldConnect = true;
                } else if (lucky != null && lucky.exists() && lucky.is_room_opened) {
                    shouldConnect = true;
                }
                webInterface.setShouldConnectSocket(shouldConnect);
            }

            loaded = true;

            outerContainer.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            setFullscreen(false);
        }
    }

    /**
     * With cachedData true it redraws the kept Lucky object without touching the flags, as
     * onResume does; with false it also marks the reply as consumed.
     */
    private void renderLucky(boolean cachedData) {
        if (lucky != null && lucky.exists()) {
            if (!lucky.is_room_opened) { // lucky waiting wrapper
                LinearLayout photoFrame = rootView.findViewById(R.id.lucky_waiting_photo_frame);
                TextView luckyGuide = rootView.findViewById(R.id.lucky_waiting_guide);
                int wrapperBgColor, photoBgColor;

                // Hosts get the default colours, while guests get colours derived from their
                // guest_id.
                if (lucky.is_host) {
                    luckyGuide.setText(R.string.chat_lucky_host_guide);
                    wrapperBgColor = activity.getColor(R.color.chat_lucky_wrapper_bg_default);
                    photoBgColor = activity.getColor(R.color.chat_lucky_photo_bg_default);
                } else {
                    luckyGuide.setText(R.string.chat_lucky_guest_guide);
                    wrapperBgColor = TulipUtils.getLuckyWrapperBgColor(activity, lucky.guest_id);
                    photoBgColor = TulipUtils.getLuckyPhotoBgColor(activity, lucky.guest_id);
                }
                luckyWaitingWrapper.setBackgroundColor(wrapperBgColor);
                photoFrame.setBackgroundColor(photoBgColor);

                TextView luckyTime = rootView.findViewById(R.id.lucky_waiting_time);
                // Remaining time is shown in whole hours rounded down: 7,199 seconds gives 1,
                // while anything under 3,600 seconds gives 0 and shows the pending text instead of
                // a count.
                int remainedTimeWithHour = (int) Math.floor(lucky.remained_seconds / 3600.0);
                String remainedTimeString = remainedTimeWithHour > 0
                        ? String.format(
                                getString(R.string.chat_lucky_remained_time_format),
                                remainedTimeWithHour
                        )
                        : getString(R.string.chat_lucky_remained_time_pending);
                luckyTime.setText(remainedTimeString);

                luckyWaitingWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The lucky field is read at click time, so a reload after drawing decides
                        // which dialog appears.
                        if (lucky.is_host) {
                            TulipUtils.showOkDialogWithTitle(
                                activity,
                                getString(R.string.lucky_waiting_for_guest_alert_title),
                                getString(R.string.lucky_waiting_for_guest_alert_guide),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        TulipAmpli.track("chat: feeling lucky waiting confirmed");
                                    }
                                }
                            );
                        } else {
                            TulipAmpli.track("chat: feeling lucky start viewed");
                            showLuckyAcceptDialog();
                        }
                    }
                });
            } else { // lucky room wrapper
                TextView lastMessage = rootView.findViewById(R.id.lucky_room_last_message);
                TextView roomTime = rootView.findViewById(R.id.lucky_room_time);
                TextView roomNew = rootView.findViewById(R.id.lucky_room_new_badge);
                // Without a last message, the room's opening time stands in for the message date
                // and no unread badge is shown.
                if (lucky.last_message == null) {
                    lastMessage.setText(getString(R.string.suggest_first_message));
                    roomTime.setText(TulipUtils.formatDateLabel(lucky.room_opened_time));
                    roomNew.setVisibility(View.GONE);
                } else {
                    // An empty content string is shown as a photo message.
                    lastMessage.setText(lucky.last_message.content.length() > 0
                            ? lucky.last_message.content
                            : getString(R.string.photo_last_message)
                    );
                    roomTime.setText(TulipUtils.formatDateLabel(lucky.last_message.date));
                    if (lucky.new_message_count > 0) {
                        roomNew.setText(String.valueOf(lucky.new_message_count));
                        roomNew.setVisibility(View.VISIBLE);
                    } else {
                        roomNew.setVisibility(View.GONE);
                    }
                }
                luckyRoomWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TulipAmpli.track("chat: chatroom entered", new HashMap<String, Object>() {{
                            put("chat type", lucky.chat_opened_type);
                            put("user type", lucky.is_host ? "request" : "response");
                        }});
                        // A closed match still opens the room, but only after the alert is
                        // acknowledged.
                        if (lucky.match_close) {
                            TulipUtils.showOkDialogWithTitle(activity,
                                getString(R.string.lucky_room_match_close_alert_title),
                                getString(R.string.lucky_room_match_close_alert_guide),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        TulipUtils.openLuckyChatRoom(activity, lucky);
                                    }
                                });
                        } else {
                            TulipUtils.openLuckyChatRoom(activity, lucky);
                        }
                    }
                });
            }
        }
        if (!cachedData) {
            luckyLoaded = false;
            luckyPending = false;
        }
    }

    private void renderOpenRooms(boolean cachedData) {
        // Nothing is drawn for a null or empty list; hiding the wrapper is left to
        // updateVisibility.
        if (openRooms != null && openRooms.size() > 0 && roomList != null) {
            // The footer is added only once per ListView, because onResume and every reload call
            // this method again. It is a non-selectable 100 dp spacer drawn with a top line.
            if (roomList.getFooterViewsCount() == 0) {
                View footer = new View(activity);
                footer.setBackgroundResource(R.drawable.drawable_top_line);
                roomList.addFooterView(footer, null, false);
                footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TulipUtils.dpToPx(100)));
            }

            // A new adapter is built on each render, so the list always shows the current
            // openRooms object.
            RoomListAdapter roomListAdapter = new RoomListAdapter(activity, openRooms);
            roomList.setAdapter(roomListAdapter);
            roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int pos, long l) {
                    Room room = (Room) adapter.getItemAtPosition(pos);
                    TulipAmpli.track("chat: chatroom entered", new HashMap<String, Object>() {{
                        put("chat type", room.chat_opened_type);
                        put("user type", isRequestUser(room) ? "request" : "response");
                    }});
                    TulipUtils.openChatRoom(activity, room);
                }
            });

            ViewGroup.LayoutParams lp = roomList.getLayoutParams();
            if (lp != null) {
                // The list height grows with the room count, at 150 dp plus 100 dp per room,
                // converted to pixels. For example, 3 rooms give 450 dp.
                lp.height = TulipUtils.dpToPx(150 + (openRooms.size() * 100));

                roomList.setLayoutParams(lp);
            }
        }

        if (!cachedData) {
            openRoomsLoaded = false;
            openRoomsPending = false;
        }
    }

    private void renderWaitingRooms(boolean cachedData) {
        if (waitingRooms != null && waitingRooms.size() > 0) {
            if (waitingRoomList != null) {
                WaitingRoomAdapter waitingRoomAdapter = new WaitingRoomAdapter(activity, waitingRooms);

                // A fresh horizontal layout manager is set along with each new adapter.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                waitingRoomList.setLayoutManager(linearLayoutManager);
                waitingRoomList.setAdapter(waitingRoomAdapter);
            }

            // The badge shows the waiting-room count and is only updated when there is at least
            // one room.
            TextView badge = rootView.findViewById(R.id.waiting_room_badge);
            badge.setText(String.valueOf(waitingRooms.size()));
        }

        if (!cachedData) {
            waitingRoomsLoaded = false;
            waitingRoomsPending = false;
        }
    }

    private void showLuckyAcceptDialog() {
        // Uses getActivity(), so this may only run while the fragment is attached to an activity.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        LuckyAcceptDialog luckyAcceptDialog = LuckyAcceptDialog.newInstance();
        luckyAcceptDialog.show(fm, "LuckyAcceptDialog");
    }

    /**
     * Shown at most once. The candidate flag is cleared before showing the dialog, so the prompt
     * does not reappear even if showing it fails. Otherwise the server is asked whether to prompt
     * on a later visit, for location 2 (the chat tab, as createPromptHistory records it).
     */
    private void showFirstTimeDialog() {
        boolean isCandidate = AppPreferences.isPromptCandidate();
        if (isCandidate) {
            AppPreferences.setPromptCandidate(false);
            TULIP.getReporter().createPromptHistory();

            FragmentManager fm = activity.getSupportFragmentManager();

            PromptDialog promptDialog = PromptDialog.newInstance();
            promptDialog.show(fm, null);
        } else {
            TULIP.getReporter().checkPromptStatus(2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated layout is kept in rootView, which onResume and every render method look
        // their views up from.
        return rootView = inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        luckyEnabled = AppPreferences.isFeelingLuckyStart();

        // Views are looked up again on each resume, so the fields always point into the current
        // rootView.
        outerContainer = rootView.findViewById(R.id.outer_container);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_wrapper);
        waitingRoomWrapper = rootView.findViewById(R.id.waiting_room_wrapper);
        waitingRoomList = rootView.findViewById(R.id.waiting_room_list);
        openRoomWrapper = rootView.findViewById(R.id.open_room_wrapper);
        roomList = rootView.findViewById(R.id.room_list);
        noRoomWrapper = rootView.findViewById(R.id.no_room_wrapper);
        luckyWaitingWrapper = rootView.findViewById(R.id.lucky_waiting_wrapper);
        luckyRoomWrapper = rootView.findViewById(R.id.lucky_room_wrapper);

        swipeRefresh.setColorSchemeResources(R.color.spinner_color);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // After a first load, cached data is drawn at once with cachedData true so the screen is
        // not empty while new requests run; renderContent then applies the badge and visibility.
        if (loaded && isViewReady()) {
            renderWaitingRooms(true);
            renderOpenRooms(true);
            renderLucky(true);

            renderContent();
        }
        // A fresh load starts on every resume, after any cached redraw.
        loadData();
        showFirstTimeDialog();
    }

    public boolean hasPendingLoads() {
        return waitingRoomsPending || openRoomsPending || luckyPending;
    }

    public void loadData() {
        // Does nothing when detached, since the callbacks and toasts rely on the activity.
        if (activity == null || !isAdded()) return;
        // Only a load before the first completed one switches to fullscreen; renderContent
        // switches it back off when the load completes.
        if (!loaded && isViewReady()) setFullscreen(true);

        // All three flags are raised before any request is sent, so a fast first reply cannot make
        // renderContent finish the load early.
        waitingRoomsPending = true;
        openRoomsPending = true;
        luckyPending = true;

        JsonWebToken.loadToken();

        TULIP.getReporter().getWaitingRoom(new ResultCallback() {
            @Override
            public void onSuccess(TulipType response) {
                waitingRoomsLoaded = true;
                // The reply is cast to Rooms, and its list replaces any previous one even if the
                // view is not ready to draw it.
                waitingRooms = ((Rooms) response).rooms;
                renderContent();
            }

            @Override
            public void onFail(TulipType errorResponse) {
                if (activity != null && isAdded()) {
                    TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                }

                // On failure the loaded flag stays false, so the stale section is not re-rendered.
                // renderContent finishes the load once nothing else is pending.
                waitingRoomsPending = false;
                renderContent();
            }
        });

        TULIP.getReporter().getOpenedRoom(new ResultCallback() {
            @Override
            public void onSuccess(TulipType response) {
                openRoomsLoaded = true;
                openRooms = ((Rooms) response).rooms;
                renderContent();
            }

            @Override
            public void onFail(TulipType errorResponse) {
                if (activity != null && isAdded()) {
                    TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                }

                openRoomsPending = false;
                renderContent();
            }
        });

        // With the lucky feature off, its flag is cleared and renderContent is called directly, so
        // the other two replies can still complete the load.
        if (luckyEnabled) {
            TULIP.getReporter().getLuckyRoom(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    luckyLoaded = true;
                    // The raw JSON is mapped onto Lucky with Gson; fields absent from the reply
                    // keep their defaults.
                    lucky = (new Gson()).fromJson(response.toString(), Lucky.class);
                    renderContent();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (activity != null && isAdded()) {
                        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                    }

                    luckyPending = false;
                    renderContent();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    if (activity != null && isAdded()) {
                        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                    }

                    luckyPending = false;
                    renderContent();
                }
            });
        } else {
            luckyPending = false;
            renderContent();
        }
    }

    /**
     * Reads only the stored data, not the loaded flags, so cached and fresh data give the same
     * layout.
     */
    public void updateVisibility() {
        if (waitingRooms != null && waitingRooms.size() > 0) {
            waitingRoomWrapper.setVisibility(View.VISIBLE);
        } else {
            waitingRoomWrapper.setVisibility(View.GONE);
        }

        // At most one lucky card shows: the waiting card before the room opens and the room card
        // after it. Both are hidden when the feature is off or no lucky item exists.
        if (luckyEnabled && lucky != null && lucky.exists()) {
            if (!lucky.is_room_opened) {
                luckyWaitingWrapper.setVisibility(View.VISIBLE);
                luckyRoomWrapper.setVisibility(View.GONE);
            } else {
                luckyWaitingWrapper.setVisibility(View.GONE);
                luckyRoomWrapper.setVisibility(View.VISIBLE);
            }
        } else {
            luckyWaitingWrapper.setVisibility(View.GONE);
            luckyRoomWrapper.setVisibility(View.GONE);
        }

        if (openRooms != null && openRooms.size() > 0) {
            openRoomWrapper.setVisibility(View.VISIBLE);
        } else {
            openRoomWrapper.setVisibility(View.GONE);
        }

        // The empty panel shows when there are no open rooms and no usable lucky item. Waiting
        // rooms are not counted, so the panel can show together with the waiting strip.
        if ((openRooms == null || openRooms.size() == 0) && (
                !luckyEnabled || (lucky == null || !lucky.exists())
        )) {
            noRoomWrapper.setVisibility(View.VISIBLE);
        } else {
            noRoomWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EmojiCompat.init(activity);
        this.screenName = "CHAT";
    }
}
