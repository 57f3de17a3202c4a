/*
 * Shows the current user's match cards as up to six grids, split into received super chats, pink
 * hearts, requests and likes, plus sent pink hearts and requests. refreshData starts two
 * independent server requests, one for full match values and one for like cards, and each response
 * is cached in a field. bindCardLists does nothing until both fields are non-null, so whichever
 * response arrives second triggers the render. classifyHistories then sorts the cached data into
 * the six reused list fields, and the adapters, click handlers, section visibility and unread
 * badge all read from those lists. Tapping a card either opens the other user's profile in a
 * detail screen or asks the user to pay to open an unopened like.
 */
package app.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.MatchHistoryAdapter;
import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.alsarel.tulip.Activity.CardDetailActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.HistoryUser;
import com.alsarel.tulip.Type.MatchHistories;
import com.alsarel.tulip.Type.MatchHistory;
import com.alsarel.tulip.Type.MatchHistoryValue;
import com.alsarel.tulip.Type.MatchHistoryValues;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserProfileValue;
import com.alsarel.tulip.Utils.AutoResizeGridView;

import java.util.ArrayList;

public class MatchCardTabFragment extends BaseFragment {

  /**
   * Recreated on every bindCardLists call. Each one wraps one of the list fields below by
   * reference.
   */
  MatchHistoryAdapter receiveSuperChatAdapter;
  MatchHistoryAdapter receivePinkHeartAdapter;
  MatchHistoryAdapter receiveRequestAdapter;
  MatchHistoryAdapter receiveLikeAdapter;
  MatchHistoryAdapter sendPinkHeartAdapter;
  MatchHistoryAdapter sendRequestAdapter;

  /**
   * Buckets filled by classifyHistories. The same list objects are cleared and refilled on each
   * bind, so the grid adapters and the position-based click handlers always index the list that is
   * currently displayed.
   */
  ArrayList<MatchHistoryValue> receiveLikeValues = new ArrayList<>();
  ArrayList<MatchHistoryValue> sendPinkHeartValues = new ArrayList<>();
  ArrayList<MatchHistoryValue> sendRequestValues = new ArrayList<>();
  ArrayList<MatchHistoryValue> receivePinkHeartValues = new ArrayList<>();
  ArrayList<MatchHistoryValue> receiveRequestValues = new ArrayList<>();
  ArrayList<MatchHistoryValue> receiveSuperChatValues = new ArrayList<>();

  /**
   * Raw server results for the current refresh. Null means the response has not arrived yet,
   * because refreshData nulls both fields before it fires the requests.
   */
  ArrayList<MatchHistoryValue> matchHistoryValues;
  ArrayList<MatchHistory> matchHistories;

  /**
   * Builds a Bundle from the profile of the other party in the match and sends it to
   * CardDetailActivity. The value must carry a profile on the chosen side, which is why unopened
   * likes, built with only a requestor id, are routed to showOpenLikeCardConfirm instead.
   */
  private void openCardDetail(MatchHistoryValue matchHistory) {

    UserProfileValue profile;
    // If the current user sent the request, the card shows the respondent; otherwise it shows the
    // requestor.
    if (matchHistory.requestor.id == AppPreferences.getUserMe())
      profile = matchHistory.respondent.profile;
    else
      profile = matchHistory.requestor.profile;

    Bundle bundle = new Bundle();
    bundle.putString("match_history_id", String.valueOf(matchHistory.id));
    bundle.putInt("user", profile.user);
    bundle.putInt("verified", profile.verified);
    bundle.putInt("genderInteger", profile.genderInteger);
    bundle.putString("region", profile.regionText);
    bundle.putString("comment", profile.comment);
    bundle.putString("name", profile.name);
    // Uses the structured job name when it is set and non-empty, and falls back to the free-text
    // tempJob otherwise.
    if (profile.job != null && !TextUtils.isEmpty(profile.job.name)) {
      bundle.putString("job", profile.job.name);
    } else {
      bundle.putString("job", profile.tempJob);
    }
    bundle.putString("educationLevel", TulipUtils.getEducationStatus(profile.educationLevel));
    bundle.putString("religion", TulipUtils.getReligionName(profile.religion));
    bundle.putString("smoking", TulipUtils.getSmokingStatus(profile.smoking));
    // A missing answer is passed as an empty string, so the detail screen always receives all
    // three question keys.
    if (profile.question1 == null) {
      bundle.putString("question1", "");
    } else {
      bundle.putString("question1", profile.question1);
    }
    if (profile.question2 == null) {
      bundle.putString("question2", "");
    } else {
      bundle.putString("question2", profile.question2);
    }
    if (profile.question3 == null) {
      bundle.putString("question3", "");
    } else {
      bundle.putString("question3", profile.question3);
    }
    bundle.putString("region", profile.regionText);
    // The key is present only for likes that have been opened. For every other card the extra is
    // simply absent.
    if (matchHistory.respondentLikeOpenTime != null)
      bundle.putString("likeOpenTime", matchHistory.respondentLikeOpenTime);

    // Started through the host activity, so the result for request code 2222 is delivered to that
    // activity's onActivityResult, not to this fragment.
    Intent intent = new Intent(activity, CardDetailActivity.class);
    intent.putExtra("profile", bundle);
    activity.startActivityForResult(intent, 2222);
  }

  /**
   * Returns a new instance of this fragment.
   */
  public static MatchCardTabFragment newInstance() {
    MatchCardTabFragment fragment = new MatchCardTabFragment();

    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Asks the user to confirm spending the like-open price, then calls putAppLike for this card and
   * reacts to the returned status code.
   */
  private void showOpenLikeCardConfirm(MatchHistoryValue matchHistory) {
    // Copied into a final local so the anonymous listeners can use it after the dialog closes.
    final int matchHistoryId = matchHistory.id;
    TulipUtils.showConfirmDialog(activity,
        String.format(activity.getString(R.string.open_like_card_format), AppPreferences.getLikeOpenPrice()),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            setFullscreen(true);
            TULIP.getReporter().putAppLike(matchHistoryId, new ResultCallback() {
              @Override
              public void onSuccess(TulipType result) {
                setFullscreen(false);
                TulipResponse responseResult = (TulipResponse)result;
                // Status 0 is success. Refreshing refetches both lists, and the card then
                // reappears as an opened like.
                if (responseResult.status == 0) {
                  refreshData();
                } else if (responseResult.status == 1) {  // not enough tulip
                  TulipUtils.showConfirmDialog(activity,
                      String.format(activity.getString(R.string.not_enough_tulip_format), AppPreferences.getLikeOpenPrice()),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          TulipUtils.restartMainActivity(activity);
                        }
                      });
                } else {
                  // For statuses 2, 3, 4 and any other value, the lists are refreshed first and
                  // then the matching message is shown.
                  refreshData();
                  if (responseResult.status == 2) {
                    TulipUtils.showToast(activity, activity.getString(R.string.open_like_card_error_2));
                  } else if (responseResult.status == 3) {
                    TulipUtils.showToast(activity, activity.getString(R.string.open_like_card_error_3));
                  } else if (responseResult.status == 4) {
                    TulipUtils.showToast(activity, activity.getString(R.string.open_like_card_error_4));
                  } else {
                    TulipUtils.showAlertDialog(activity, activity.getString(R.string.unknown_error));
                  }
                }
              }

              @Override
              public void onFail(TulipType result) {
                // A network failure only clears the fullscreen state and shows a toast. The card
                // stays unopened.
                setFullscreen(false);
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
              }
            });
          }
        });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_card_tab, container, false);
    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so returning from CardDetailActivity or from another screen always
    // reloads both lists.
    refreshData();
  }

  /**
   * If both cached lists exist, the previous data is re-rendered at once. If neither exists and
   * the view is ready, the fullscreen state is set instead. Both caches are then cleared and two
   * requests are fired, and the second response to arrive performs the bind.
   */
  public void refreshData()
  {
    // bindCardLists returns early unless both fields are non-null, so when only one of them is
    // cached this line draws nothing.
    if (matchHistoryValues != null || matchHistories != null)
      bindCardLists();
    else if (isViewReady()) {
      setFullscreen(true);
    }

    // Cleared after the early bind, so that stale data cannot be mixed with a fresh response from
    // only one of the two requests.
    matchHistoryValues = null;
    matchHistories = null;

    if (app == null) {
      app = (TULIP) activity.getApplication();
    }

    TULIP.getReporter().getMatchHistoryValues(new ResultCallback() {
      @Override
      public void onSuccess(TulipType result) {
        // A null result becomes an empty list, so the bind still runs and shows the empty-state
        // section.
        if (result == null)
          MatchCardTabFragment.this.matchHistoryValues = new ArrayList<>();
        else
          MatchCardTabFragment.this.matchHistoryValues = ((MatchHistoryValues) result).histories;
        // The response can arrive after the fragment was detached or before its view exists, and
        // bindCardLists needs rootView.
        if (isAdded() && MatchCardTabFragment.this.rootView != null)
          MatchCardTabFragment.this.bindCardLists();
      }

      @Override
      public void onFail(TulipType error) {
        // Clears the fullscreen state set above. The other cached field may still be filled, but
        // no bind happens until the next refresh.
        setFullscreen(false);
        if (MatchCardTabFragment.this.activity != null && isAdded())
          TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
      }
    });

    TULIP.getReporter().getLikeCardList(new ResultCallback() {
      @Override
      public void onSuccess(TulipType result) {
        if (result == null)
          MatchCardTabFragment.this.matchHistories = new ArrayList<>();
        else
          MatchCardTabFragment.this.matchHistories = ((MatchHistories) result).histories;
        if (isAdded() && rootView != null)
          MatchCardTabFragment.this.bindCardLists();
      }

      @Override
      public void onFail(TulipType error) {
        setFullscreen(false);
        if (activity != null && isAdded()) {
          TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
        }
      }
    });
  }

  /**
   * Counts match values where either side has started a chat and the current user's own "new" flag
   * is set. For example, as requestor with respondentChat true and requestorChatNew true, that
   * card counts as 1. The stored count and the badge are updated only when the total differs.
   */
  private void updateUnreadBadge()
  {
    int newCount = 0;
    int oldCount = AppPreferences.getCardNewCount();

    // Called only from bindCardLists after its null check, so matchHistoryValues is non-null here.
    for (MatchHistoryValue matchHistory : matchHistoryValues) {
      if (matchHistory.requestor.id == AppPreferences.getUserMe()) {
        if ((matchHistory.respondentChat || matchHistory.requestorChat) &&
            matchHistory.requestorChatNew) {
          newCount++;
        }
      } else {
        if ((matchHistory.respondentChat || matchHistory.requestorChat) &&
            matchHistory.respondentChatNew) {
          newCount++;
        }
      }
    }

    if (oldCount != newCount) {
      AppPreferences.setCardNewCount(newCount);
      // Assumes the host activity is MainActivity, since the cast fails for any other host.
      if (activity != null)
        ((MainActivity) activity).updateCardBadge();
    }
  }

  /**
   * Sorts the raw values into sent and received buckets, depending on whether the current user is
   * the requestor and which side started the chat. It then appends the like cards.
   */
  private void classifyHistories()
  {
    // Clearing first keeps a repeated bind from duplicating entries. Values with neither chat flag
    // set land in no bucket.
    sendRequestValues.clear();
    sendPinkHeartValues.clear();
    receiveRequestValues.clear();
    receivePinkHeartValues.clear();
    receiveLikeValues.clear();
    receiveSuperChatValues.clear();

    for (MatchHistoryValue matchHistory : matchHistoryValues) {
      // Example: the current user has id 7, requestor.id is 7 and requestorChat is true. With
      // isPinkHeart set, the value goes to sendPinkHeartValues, and without it, to
      // sendRequestValues.
      if (matchHistory.requestor.id == AppPreferences.getUserMe()) {
        if (matchHistory.requestorChat) {
          if (matchHistory.isPinkHeart)
            sendPinkHeartValues.add(matchHistory);
          else
            sendRequestValues.add(matchHistory);
        } else if (matchHistory.respondentChat) {
          // isSuperChat is checked before isPinkHeart, so a value with both flags counts as a
          // super chat. Sent buckets do not check isSuperChat at all.
          if (matchHistory.isSuperChat)
            receiveSuperChatValues.add(matchHistory);
          else if (matchHistory.isPinkHeart)
            receivePinkHeartValues.add(matchHistory);
          else
            receiveRequestValues.add(matchHistory);
        }
      } else {
        // Here the other user is the requestor, so a chat started by the requestor was received
        // and one started by the respondent was sent.
        if (matchHistory.requestorChat) {
          if (matchHistory.isSuperChat)
            receiveSuperChatValues.add(matchHistory);
          else if (matchHistory.isPinkHeart)
            receivePinkHeartValues.add(matchHistory);
          else
            receiveRequestValues.add(matchHistory);
        } else if (matchHistory.respondentChat) {
          if (matchHistory.isPinkHeart)
            sendPinkHeartValues.add(matchHistory);
          else
            sendRequestValues.add(matchHistory);
        }
      }
    }

    // Opened likes reuse the full matching value, found by the requestor id parsed from its path.
    // If no value matches, the opened like is dropped silently. Unopened likes get a minimal value
    // holding only the requestor id, so the other side's profile is unknown until the like is
    // opened.
    for (MatchHistory matchHistory : matchHistories) {
      if (matchHistory.respondentLikeOpen) {
        // Only the first value with that requestor id is used, because of the break below.
        for (MatchHistoryValue matchHistoryValue : matchHistoryValues) {
          // requestor is a user path; its last segment is the id, and == compares an unboxed int.
          if (matchHistoryValue.requestor.id == Integer.valueOf(TulipUtils.getLastPathSegment(matchHistory.requestor))) {
            // This writes into the shared value object, which may also sit in one of the chat
            // buckets above. The same reference is added to receiveLikeValues.
            matchHistoryValue.respondentLikeOpen = matchHistory.respondentLikeOpen;
            matchHistoryValue.respondentLikeOpenTime = matchHistory.respondentLikeOpenTime;
            receiveLikeValues.add(matchHistoryValue);
            break;
          }
        }
      } else {
        // The minimal value has no respondent and no requestor profile, so only the like-specific
        // fields are available to the adapter.
        MatchHistoryValue matchHistoryValue = new MatchHistoryValue();
        matchHistoryValue.id = matchHistory.id;
        matchHistoryValue.requestorLikeTime = matchHistory.requestorLikeTime;
        matchHistoryValue.requestor = new HistoryUser();
        // Integer.valueOf throws NumberFormatException if the last path segment is not numeric,
        // which aborts the whole classification.
        matchHistoryValue.requestor.id = Integer.valueOf(TulipUtils.getLastPathSegment(matchHistory.requestor));
        matchHistoryValue.respondentLikeOpen = matchHistory.respondentLikeOpen;
        matchHistoryValue.respondentLikeOpenTime = matchHistory.respondentLikeOpenTime;
        matchHistoryValue.showLimitTime = matchHistory.showLimitTime;
        receiveLikeValues.add(matchHistoryValue);
      }
    }
  }

  /**
   * Shows each section only when its bucket is non-empty. It shows the empty-state block only when
   * all six are empty.
   */
  private void updateSectionVisibility() {

    LinearLayout receiveSuperChatWrapper = (LinearLayout) rootView.findViewById(R.id.receive_super_chat_wrapper);
    LinearLayout receivePinkHeartWrapper = (LinearLayout) rootView.findViewById(R.id.receive_pink_heart_wrapper);
    LinearLayout receiveRequestWrapper = (LinearLayout) rootView.findViewById(R.id.receive_request_wrapper);
    LinearLayout receiveLikeWrapper = (LinearLayout) rootView.findViewById(R.id.receive_like_wrapper);
    LinearLayout sendPinkHeartWrapper = (LinearLayout) rootView.findViewById(R.id.send_pink_heart_wrapper);
    LinearLayout sendRequestWrapper = (LinearLayout) rootView.findViewById(R.id.send_request_wrapper);
    LinearLayout noListWrapper = (LinearLayout) rootView.findViewById(R.id.no_list_wrapper);
    LinearLayout noListHeartTitle = (LinearLayout) rootView.findViewById(R.id.no_list_heart_title);
    TextView noListHeartMessage = (TextView) rootView.findViewById(R.id.no_list_heart_message);

    // Stays true only if every one of the six checks below finds an empty list.
    Boolean noListData = true;

    if (receiveSuperChatValues.size() > 0) {
      noListData = false;
      receiveSuperChatWrapper.setVisibility(View.VISIBLE);
    } else {
      receiveSuperChatWrapper.setVisibility(View.GONE);
    }

    if (receivePinkHeartValues.size() > 0) {
      noListData = false;
      receivePinkHeartWrapper.setVisibility(View.VISIBLE);
    } else {
      receivePinkHeartWrapper.setVisibility(View.GONE);
    }

    if (receiveRequestValues.size() > 0) {
      noListData = false;
      receiveRequestWrapper.setVisibility(View.VISIBLE);
    } else {
      receiveRequestWrapper.setVisibility(View.GONE);
    }

    if (receiveLikeValues.size() > 0) {
      noListData = false;
      receiveLikeWrapper.setVisibility(View.VISIBLE);
    } else {
      receiveLikeWrapper.setVisibility(View.GONE);
    }

    if (sendPinkHeartValues.size() > 0) {
      noListData = false;
      sendPinkHeartWrapper.setVisibility(View.VISIBLE);
    } else {
      sendPinkHeartWrapper.setVisibility(View.GONE);
    }

    if (sendRequestValues.size() > 0) {
      noListData = false;
      sendRequestWrapper.setVisibility(View.VISIBLE);
    } else {
      sendRequestWrapper.setVisibility(View.GONE);
    }

    if (noListData)
      noListWrapper.setVisibility(View.VISIBLE);
    else
      noListWrapper.setVisibility(View.GONE);

    // The heart hint inside the empty-state block is hidden when the pink-heart-only preference is
    // set, even if the block itself is visible.
    if (AppPreferences.isPinkHeartOnly()) {
      noListHeartTitle.setVisibility(View.GONE);
      noListHeartMessage.setVisibility(View.GONE);
    } else {
      noListHeartTitle.setVisibility(View.VISIBLE);
      noListHeartMessage.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Renders the cached data once both responses are present. It classifies the data, rebuilds
   * every adapter and click handler, updates section visibility and the badge, and finally clears
   * the fullscreen state.
   */
  public void bindCardLists() {
    // Covers the first of the two responses to arrive. Only the second one gets past this check.
    if (matchHistoryValues == null || matchHistories == null)
      return;

    // Must run before the adapters are built, because they wrap the buckets this call refills.
    classifyHistories();

    SwipeRefreshLayout listWrapper = (SwipeRefreshLayout) rootView.findViewById(R.id.list_wrapper);
    listWrapper.setColorSchemeResources(R.color.spinner_color);
    // Reinstalled on each bind. Pulling down starts the same two-request refresh.
    listWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshData();
      }
    });
    // Stops the pull-to-refresh spinner once fresh data is drawn.
    listWrapper.setRefreshing(false);

    AutoResizeGridView receiveSuperChatList = (AutoResizeGridView) rootView.findViewById(R.id.receive_super_chat_list);
    receiveSuperChatAdapter = new MatchHistoryAdapter(activity, receiveSuperChatValues, false);
    receiveSuperChatList.setAdapter(receiveSuperChatAdapter);
    receiveSuperChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list object the adapter was built with, so the tapped cell
        // and the value always match.
        MatchHistoryValue matchHistory = receiveSuperChatValues.get(position);
        openCardDetail(matchHistory);
      }
    });

    AutoResizeGridView receivePinkHeartList = (AutoResizeGridView) rootView.findViewById(R.id.receive_pink_heart_list);
    receivePinkHeartAdapter = new MatchHistoryAdapter(activity, receivePinkHeartValues, false);
    receivePinkHeartList.setAdapter(receivePinkHeartAdapter);
    receivePinkHeartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Analytics event, sent only for the pink heart and request grids.
        TulipAmpli.track("card: match request viewed");
        MatchHistoryValue matchHistory = receivePinkHeartValues.get(position);
        openCardDetail(matchHistory);
      }
    });

    AutoResizeGridView receiveRequestList = (AutoResizeGridView) rootView.findViewById(R.id.receive_request_list);
    receiveRequestAdapter = new MatchHistoryAdapter(activity, receiveRequestValues, false);
    receiveRequestList.setAdapter(receiveRequestAdapter);
    receiveRequestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TulipAmpli.track("card: match request viewed");
        MatchHistoryValue matchHistory = receiveRequestValues.get(position);
        openCardDetail(matchHistory);
      }
    });

    AutoResizeGridView receiveLikeList = (AutoResizeGridView) rootView.findViewById(R.id.receive_like_list);
    receiveLikeAdapter = new MatchHistoryAdapter(activity, receiveLikeValues, true);
    receiveLikeList.setAdapter(receiveLikeAdapter);
    receiveLikeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MatchHistoryValue matchHistory = receiveLikeValues.get(position);
        // Opened likes carry a full profile and go straight to the detail screen. Unopened ones
        // first ask to spend the like-open price.
        if (matchHistory.respondentLikeOpen) {
          openCardDetail(matchHistory);
        } else {
          showOpenLikeCardConfirm(matchHistory);
        }
      }
    });

    AutoResizeGridView sendPinkHeartList = (AutoResizeGridView) rootView.findViewById(R.id.send_pink_heart_list);
    sendPinkHeartAdapter = new MatchHistoryAdapter(activity, sendPinkHeartValues, false);
    sendPinkHeartList.setAdapter(sendPinkHeartAdapter);
    sendPinkHeartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MatchHistoryValue matchHistory = sendPinkHeartValues.get(position);
        openCardDetail(matchHistory);
      }
    });

    AutoResizeGridView sendRequestList = (AutoResizeGridView) rootView.findViewById(R.id.send_request_list);
    sendRequestAdapter = new MatchHistoryAdapter(activity, sendRequestValues, false);
    sendRequestList.setAdapter(sendRequestAdapter);
    sendRequestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MatchHistoryValue matchHistory = sendRequestValues.get(position);
        openCardDetail(matchHistory);
      }
    });

    // Badge counting reads matchHistoryValues, and setFullscreen(false) comes last, after the
    // grids and sections have been updated.
    updateSectionVisibility();
    updateUnreadBadge();
    setFullscreen(false);
  }
}
