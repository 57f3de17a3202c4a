/*
 * Shows one match card's profile and lets the user send a heart or pink heart, or accept one.
 * onCreate reads the profile bundle, onViewCreated binds the views, and onResume calls
 * loadMatchDetails. That method fires four independent requests whose callbacks each set a flag
 * and call bindProfile, which renders only once all four are done. updateTimeLimit uses
 * matchHistory and the user's side to set remainingSeconds and choose the heart buttons, and
 * startCountdown counts that down each second. Button clicks open CardHeartActionDialog, whose
 * onConfirm callback leads to acceptMatchRequest, requestHeart or requestPinkHeart.
 */
package app.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.Activity.CardDetailActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.AlbumPhoto;
import com.alsarel.tulip.Type.AlbumPhotos;
import com.alsarel.tulip.Type.MatchHistory;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.AlbumAdapter;
import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TextSpanner;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Implements CardHeartActionDialog.ActionListener so the confirmation dialog created in
 * showConfirmDialog can report the user's choice back through onConfirm.
 */
public class CardDetailProfileFragment extends BaseFragment implements CardHeartActionDialog.ActionListener {

  /**
   * Bundle nested under the "profile" argument key; holds match_history_id, the int user id, the
   * display strings and an optional likeOpenTime that many methods read.
   */
  private Bundle profileArgs;

  /**
   * Set by the match-history callback in loadMatchDetails and null before that, so everything that
   * reads it (updateTimeLimit, isCurrentUserRequestor, the send and accept paths) depends on that
   * load having finished.
   */
  private MatchHistory matchHistory;

  /**
   * At most one live timer is kept: startCountdown cancels the previous one before scheduling, and
   * onDestroyView cancels it so ticks stop with the view.
   */
  private Timer countdownTimer;
  /**
   * Seconds left before the card expires; updateTimeLimit sets it and each timer tick decrements
   * it, and once it drops below 0 the expiry dialog is shown.
   */
  private int remainingSeconds = 0;
  /**
   * Written by updateTimerText, possibly on the timer thread, and then copied into timerText on
   * the UI thread.
   */
  private String timerMessage;

  /**
   * Score picked by the star touch handler: 10, 20, 30, 40 or 50 for one to five stars. It stays 0
   * if the finger never lands inside a star slot, and that 0 is still sent on release.
   */
  private int ratingScore = 0;

  /**
   * Readiness flags for the four loads started by loadMatchDetails; resetLoadFlags clears them
   * first so bindProfile waits for a full fresh round each time.
   */
  private boolean matchLoaded = false;
  private boolean tulipLoaded = false;
  private boolean photosLoaded = false;
  private boolean commentsLoaded = false;

  /**
   * Photos from the album request; bindProfile builds the album list only when this is non-null.
   */
  private ArrayList<AlbumPhoto> albumPhotos;

  /**
   * Comment choice per essay, filled from comment_1 to comment_3 of the essay comment response.
   * showEssayComments maps 0 to 6 to a label and icon, and showEssayDetail passes the value on to
   * the dialog.
   */
  public int essay1Choice = 0;
  public int essay2Choice = 0;
  public int essay3Choice = 0;

  // View
  private LinearLayout container;
  private TextView responseEventText;
  private TextView timerText;
  private ImageView profileImage;
  private ImageView photoAuthMark;
  private TextView nickname;
  private TextView profileBasic;
  private TextView comment;
  private LinearLayout heartActionComponent;
  private LinearLayout heartButton;
  private LinearLayout pinkHeartButton;
  private TextView profileRow1;
  private TextView profileRow2;
  private TextView profileRow3;
  private TextView profileRow4;
  private TextView profileRow5;
  private LinearLayout essayWrapper;
  private TextView essay1;
  private LinearLayout essay1CommentWrapper;
  private ImageView essay1CommentEmoji;
  private TextView essay1CommentText;
  private TextView essay2;
  private LinearLayout essay2CommentWrapper;
  private ImageView essay2CommentEmoji;
  private TextView essay2CommentText;
  private TextView essay3;
  private LinearLayout essay3CommentWrapper;
  private ImageView essay3CommentEmoji;
  private TextView essay3CommentText;
  private LinearLayout albumWrapper;
  private RecyclerView albumList;
  private TextView noAlbumText;
  private LinearLayout ratingComponent;
  private LinearLayout ratingStarWrapper;
  private ImageView ratingStar1;
  private ImageView ratingStar2;
  private ImageView ratingStar3;
  private ImageView ratingStar4;
  private ImageView ratingStar5;

  /**
   * Re-checks the balance before sending a pink heart. setFullscreen(true) is called first and is
   * turned off again by sendPinkHeart's failure branches or by bindProfile after a reload. On
   * success the time limit is recomputed, the request is tracked and sendPinkHeart posts it. A
   * failed check shows a retry toast and closes the screen.
   */
  private void requestPinkHeart() {
    setFullscreen(true);

    TULIP.getReporter().checkBalance(new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {
        updateTimeLimit();

        TulipAmpli.track("search: match request sent", new HashMap<String, Object>() {
          {
            put("is pink heart", true);
            // Price is 0 only when both free pink heart flags are true; for example
            // isFreePinkHeartMode true with isFreePinkHeart false gives 1.
            put("price", (AppPreferences.isFreePinkHeartMode() && AppPreferences.isFreePinkHeart() ? 0 : 1));
          }
        });

        sendPinkHeart();
      }

      @Override
      public void onFail(TulipType response) {
        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
        closeActivity();
      }
    });
  }

  /**
   * Same flow as requestPinkHeart for an ordinary heart; the tracked price uses the free chat
   * flags instead of the free pink heart flags, and sendHeart does the posting.
   */
  private void requestHeart() {
    setFullscreen(true);

    TULIP.getReporter().checkBalance(new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {
        updateTimeLimit();

        TulipAmpli.track("search: match request sent", new HashMap<String, Object>() {
          {
            put("is pink heart", false);
            put("price", (AppPreferences.isFreeChatMode() && AppPreferences.isFreeChat() ? 0 : 1));
          }
        });

        sendHeart();
      }

      @Override
      public void onFail(TulipType response) {
        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
        closeActivity();
      }
    });
  }

  /**
   * Starts four requests with no ordering between their replies: match history, balance check,
   * album photos and essay comments. Each success sets its own flag and calls bindProfile, which
   * does nothing until the last flag is set, so reply order does not matter. Any failure shows a
   * retry toast and closes the screen. It runs on each onResume and again after a heart is sent
   * successfully.
   */
  private void loadMatchDetails() {
    // Skips when detached, because every callback below uses activity and the views.
    if (activity == null || !isAdded()) return;

    // Flags are cleared before the requests go out so a finished earlier round cannot let
    // bindProfile run on half-updated data.
    resetLoadFlags();

    // Load match.
    TULIP.getReporter().getMatchHistory(profileArgs.getString("match_history_id"), new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {
        matchLoaded = true;
        matchHistory = (MatchHistory) response;
        bindProfile();
      }

      @Override
      public void onFail(TulipType response) {
        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
        closeActivity();
      }
    });

    // Only the completion of the balance check is used; its result is not stored and only gates
    // bindProfile.
    TULIP.getReporter().checkBalance(new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {
        tulipLoaded = true;
        bindProfile();
      }

      @Override
      public void onFail(TulipType response) {
        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
        closeActivity();
      }
    });

    // GET album photos list
    TULIP.getReporter().getAlbumPhotoList(String.valueOf(profileArgs.getInt("user")), new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {
        photosLoaded = true;
        // Stored before bindProfile runs so the album section can be built from it; the user id
        // for this request was sent as the decimal string of the bundle's int.
        albumPhotos = ((AlbumPhotos) response).albumPhotos;
        bindProfile();
      }

      @Override
      public void onFail(TulipType response) {
        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
        closeActivity();
      }
    });

    // GET profile comment
    RequestParams requestParams = new RequestParams();
    // The essay comment request uses the same match_history_id as the match-history load.
    requestParams.put("id", profileArgs.getString("match_history_id"));
    TULIP.getReporter().getEssayComment(requestParams, new JsonHttpResponseHandler() {
      /**
       * get profile response
       */
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          // Status 0 means success. Any other status, or a missing comment field that throws
          // JSONException, is treated like a network failure and closes the screen.
          if (response.getInt("status") == 0) {
            commentsLoaded = true;
            essay1Choice = response.getInt("comment_1");
            essay2Choice = response.getInt("comment_2");
            essay3Choice = response.getInt("comment_3");
            bindProfile();
          } else {
            TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
            closeActivity();
          }
        } catch (JSONException e) {
          TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
          closeActivity();
        }
      }
      // Both onFailure overloads are overridden because the handler calls one when the error body
      // parses as JSON and the other when it does not; either way the screen closes.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
        closeActivity();
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
        closeActivity();
      }
    });
  }

  /**
   * Called from the pending branches of updateTimeLimit; nothing in this class makes these rows
   * visible again.
   */
  private void hideEssayWrappers() {
    essay1CommentWrapper.setVisibility(View.GONE);
    essay2CommentWrapper.setVisibility(View.GONE);
    essay3CommentWrapper.setVisibility(View.GONE);
  }

  /**
   * True only once every load of the current loadMatchDetails round has succeeded.
   */
  private boolean isAllDataLoaded() {
    return matchLoaded && tulipLoaded && photosLoaded && commentsLoaded;
  }

  /**
   * Compares the last path segment of matchHistory.requestor with the stored own user id as text;
   * for example a segment "42" with getUserMe() returning 42 gives true. Requires matchHistory to
   * be loaded.
   */
  private boolean isCurrentUserRequestor() {
    return TulipUtils.getLastPathSegment(matchHistory.requestor).contentEquals(String.valueOf(AppPreferences.getUserMe()));
  }

  /**
   * Opens the comment dialog for essay 1 with its current choice; the essay 2 and 3 handlers
   * differ only in index and choice.
   */
  private void onEssay1Click(View view) {
    showEssayDetail(1, essay1Choice);
  }

  private void onEssay2Click(View view) {
    showEssayDetail(2, essay2Choice);
  }

  private void onEssay3Click(View view) {
    showEssayDetail(3, essay3Choice);
  }

  /**
   * The four click handlers map to showConfirmDialog(isAccept, isPinkHeart): accept pink heart is
   * (true, true), accept heart (true, false), send heart (false, false), send pink heart (false,
   * true).
   */
  private void onAcceptPinkHeartClick(View view) {
    showConfirmDialog(true, true);
  }

  private void onAcceptHeartClick(View view) {
    showConfirmDialog(true, false);
  }

  private void onHeartClick(View view) {
    showConfirmDialog(false, false);
  }

  private void onPinkHeartClick(View view) {
    showConfirmDialog(false, true);
  }

  /**
   * These no-op handlers are installed for the locked and pending states; setting them replaces
   * any earlier listener on the button, so a click there sends nothing.
   */
  private static void onLockedPinkHeartClick(View view) {}

  private static void onPendingPinkHeartClick(View view) {}

  private static void onPendingHeartClick(View view) {}

  /** Creates the fragment with the given profile bundle. */
  public static CardDetailProfileFragment newInstance(Bundle bundle) {
    // The profile bundle is nested under "profile"; onCreate reads it back from that key.
    CardDetailProfileFragment fragment = new CardDetailProfileFragment();

    Bundle args = new Bundle();
    args.putBundle("profile", bundle);
    fragment.setArguments(args);

    return fragment;
  }

  /** Send rating.
   *
   * RatingComponent -> sendRating()
   */
  private void sendRating() {
    // Sends matchHistory.id with the current ratingScore. Both outcomes are ignored, and the
    // rating component hides itself after the release animation whatever the result.
    TULIP.getReporter().putLike(matchHistory.id, ratingScore, new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {}

      @Override
      public void onFail(TulipType response) {}
    });
  }
  /** Send pink heart request.
   *
   * requestPinkHeart() -> sendPinkHeart()
   */
  private void sendPinkHeart() {
    setFullscreen(true);

    // Branches on the response status: 0 means sent, 1 shows the not-enough message with the pink
    // heart price, and every other value shows an error dialog that closes the screen.
    TULIP.getReporter().postPinkHearMatchRequest(matchHistory.id, new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {
        TulipResponse tulipResponse = (TulipResponse) response;
        int status = tulipResponse.status;

        if (status == 0) {
          // Reloading resets the flags and re-renders after all four loads return, which refreshes
          // the buttons and timer for the new match state.
          loadMatchDetails();

          TulipUtils.showOkDialogWithTitle(activity,
              getString(R.string.card_heart_pink_sent_alert_title),
              getString(R.string.card_heart_pink_sent_alert_content),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

          // Logs the minutes elapsed since the match was created.
          logEvent("Card", "card_request", TulipUtils.getElapsedMinutes(matchHistory.created));

          // RESULT_OK tells the calling screen the card changed, while this screen stays open.
          activity.setResult(Activity.RESULT_OK);
        } else if (status == 1) {
          setFullscreen(false);

          // Confirming this dialog restarts the main activity.
          TulipUtils.showConfirmDialog(activity,
              String.format(activity.getString(R.string.not_enough_tulip_format), AppPreferences.getPinkHeartPrice()),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  TulipUtils.restartMainActivity(activity);
                }
            });
        } else {
          setFullscreen(false);

          String msg = getString(R.string.need_refresh);
          // For example status 3 shows send_request_error_3, while a status such as 7 keeps the
          // generic need_refresh text.
          if (tulipResponse.status == 2) msg = getString(R.string.send_request_error_2);
          else if (tulipResponse.status == 3) msg = getString(R.string.send_request_error_3);
          else if (tulipResponse.status == 4) msg = getString(R.string.send_request_error_4);

          TulipUtils.showOkDialog(activity, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              closeActivity();
            }
          });
        }
      }

      @Override
      public void onFail(TulipType response) {
        // Clears fullscreen so the buttons can be used again; unlike the load failures, this keeps
        // the screen open for a retry.
        setFullscreen(false);

        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
      }
    });
  }

  /** Send request.
   *
   * requestHeart() -> sendHeart()
   */
  private void sendHeart() {
    // Mirrors sendPinkHeart, but uses postMatchRequest, the heart-sent strings and getRequestPrice
    // in the not-enough message.
    setFullscreen(true);

    TULIP.getReporter().postMatchRequest(matchHistory.id, new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {
        TulipResponse tulipResponse = (TulipResponse) response;
        int status = tulipResponse.status;

        if (status == 0) {
          loadMatchDetails();

          TulipUtils.showOkDialogWithTitle(activity,
              getString(R.string.card_heart_sent_alert_title),
              getString(R.string.card_heart_sent_alert_content),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

          logEvent("Card", "card_request", TulipUtils.getElapsedMinutes(matchHistory.created));

          activity.setResult(Activity.RESULT_OK);
        } else if (status == 1) {
          setFullscreen(false);

          TulipUtils.showConfirmDialog(activity,
              String.format(activity.getString(R.string.not_enough_tulip_format), AppPreferences.getRequestPrice()),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  TulipUtils.restartMainActivity(activity);
                }
              });
        } else {
          setFullscreen(false);

          String msg = getString(R.string.need_refresh);
          if (tulipResponse.status == 2) msg = getString(R.string.send_request_error_2);
          else if (tulipResponse.status == 3) msg = getString(R.string.send_request_error_3);
          else if (tulipResponse.status == 4) msg = getString(R.string.send_request_error_4);

          TulipUtils.showOkDialog(activity, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              closeActivity();
            }
          });
        }
      }

      @Override
      public void onFail(TulipType response) {
        setFullscreen(false);

        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
      }
    });
  }

  /** Accept request.
   *
   * showAcceptedActions() -> onConfirm() -> acceptMatchRequest()
   */
  private void acceptMatchRequest() {
    // Tracks the acceptance before posting; unlike the send paths, no balance check comes first.
    TulipAmpli.track("card: match request accepted");

    TULIP.getReporter().postMatchResponse(matchHistory.id, new ResultCallback() {
      @Override
      public void onSuccess(TulipType response) {
        setFullscreen(false);

        TulipResponse tulipResponse = (TulipResponse) response;
        if (tulipResponse.status == 0) {
          // Elapsed time is measured from the other side's chat time: respondentChatTime when the
          // current user is the requestor, requestorChatTime otherwise. The event is skipped when
          // that time is empty.
          if (isCurrentUserRequestor()) {
            if (!TextUtils.isEmpty(matchHistory.respondentChatTime)) {
              logEvent("Card", "card_accept_in_time", TulipUtils.getElapsedMinutes(matchHistory.respondentChatTime));
            }
          } else {
            if (!TextUtils.isEmpty(matchHistory.requestorChatTime)) {
              logEvent("Card", "card_accept_in_time", TulipUtils.getElapsedMinutes(matchHistory.requestorChatTime));
            }
          }

          TulipUtils.showOkDialog(activity, activity.getString(R.string.send_response_success),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The IS_ACCEPTED extra alongside RESULT_OK lets the caller tell an acceptance
                // apart from the plain RESULT_OK set after sending a heart.
                Intent intent = new Intent();
                intent.putExtra("IS_ACCEPTED", true);
                activity.setResult(Activity.RESULT_OK, intent);

                closeActivity();
              }
            });

        } else {
          // Returns if the fragment was detached while the request was in flight, since getString
          // needs an attached fragment.
          if (!isAdded()) return;

          String msg = getString(R.string.need_refresh);
          // Same status-to-message mapping as the send paths, using response-specific strings;
          // dismissing the dialog closes the screen.
          if (tulipResponse.status == 2) msg = getString(R.string.send_response_error_2);
          else if (tulipResponse.status == 3) msg = getString(R.string.send_response_error_3);
          else if (tulipResponse.status == 4) msg = getString(R.string.send_response_error_4);

          TulipUtils.showOkDialog(activity, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              closeActivity();
            }
          });
        }
      }

      @Override
      public void onFail(TulipType response) {
        setFullscreen(false);

        TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
      }
    });
  }

  /**
   * Renders the whole card. It is called from onViewCreated and from every load callback, and
   * returns early until the fragment is attached and all four loads are done, so only the final
   * caller does the work. Running it again after a reload rebuilds every section and restarts the
   * countdown.
   */
  @SuppressLint("ClickableViewAccessibility") private void bindProfile() {
    if (activity == null || !isAdded() || !isAllDataLoaded()) return;

    ((CardDetailActivity) activity).showReportBell("");
    ((CardDetailActivity) activity).showTabs();

    // The user id picks the palette color behind the question-mark placeholder image.
    int userId = profileArgs.getInt("user");

    profileImage.setBackgroundColor(TulipUtils.getPaletteColor(activity, userId));
    profileImage.setImageResource(R.drawable.profile_question_mark);

    nickname.setText(profileArgs.getString("name"));
    comment.setText(profileArgs.getString("comment"));

    String region = profileArgs.getString("region");

    // TextSpanner fills the profile_basic template. Age gets a lock icon before it and gray text,
    // the region marker is replaced by the real region, and the vertical bar text becomes an
    // image.
    TextSpanner.create(activity, profileBasic, getString(R.string.profile_basic))
        .addImage(getString(R.string.age), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
        .colorText(getString(R.string.age), R.color.gray_b4)
        .replace(getString(R.string.region), region)
        .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
        .display();
    // Recomputes the time limit and buttons on every bind, before startCountdown at the end reads
    // remainingSeconds.
    updateTimeLimit();

    String job = profileArgs.getString("job");
    String educationLevel = profileArgs.getString("educationLevel");
    String religion = profileArgs.getString("religion");
    String smoking = profileArgs.getString("smoking");

    // In each row, fields with real values go in through replace, while locked fields keep their
    // label with a lock icon and gray color; row 4 holds only the locked height.
    TextSpanner.create(activity, profileRow1, getString(R.string.profile_row_1))
        .replace(getString(R.string.job), job)
        .addImage(getString(R.string.work), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
        .colorText(getString(R.string.work), R.color.gray_b4)
        .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
        .display();

    TextSpanner.create(activity, profileRow2, getString(R.string.profile_row_2))
        .replace(getString(R.string.education), educationLevel)
        .display();

    TextSpanner.create(activity, profileRow3, getString(R.string.profile_row_3))
        .addImage(getString(R.string.school), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
        .colorText(getString(R.string.school), R.color.gray_b4)
        .addImage(getString(R.string.major), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
        .colorText(getString(R.string.major), R.color.gray_b4)
        .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
        .display();

    TextSpanner.create(activity, profileRow4, getString(R.string.profile_row_4))
        .addImage(getString(R.string.height), R.drawable.lock_profile, 11, TextSpanner.InsertMode.BEFORE_TEXT, TextSpanner.ImageAlignment.BASELINE)
        .colorText(getString(R.string.height), R.color.gray_b4)
        .display();

    TextSpanner.create(activity, profileRow5, getString(R.string.profile_row_5))
        .replace(getString(R.string.religion), religion)
        .replace(getString(R.string.smoking), smoking)
        .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
        .display();

    essay1.setText(profileArgs.getString("question1"));
    essay2.setText(profileArgs.getString("question2"));
    essay3.setText(profileArgs.getString("question3"));

    // Listeners go on the comment rows, not the question text; a tap opens that essay's comment
    // dialog.
    essay1CommentWrapper.setOnClickListener(this::onEssay1Click);
    essay2CommentWrapper.setOnClickListener(this::onEssay2Click);
    essay3CommentWrapper.setOnClickListener(this::onEssay3Click);
    showEssayComments();

    // Set photo list.
    if (albumPhotos != null) {
      // A new horizontal adapter is set on every bind. An empty list hides the album list and
      // shows the no-album text instead.
      AlbumAdapter mAdapter = new AlbumAdapter(albumPhotos, true, false);
      LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
      albumList.setLayoutManager(linearLayoutManager);
      albumList.setAdapter(mAdapter);

      if (albumPhotos.size() > 0) {
        albumList.setVisibility(View.VISIBLE);
        noAlbumText.setVisibility(View.GONE);
      } else {
        albumList.setVisibility(View.GONE);
        noAlbumText.setVisibility(View.VISIBLE);
      }
    }

    // Rating is offered only when the match history allows it; otherwise the component stays
    // hidden.
    if (matchHistory.likeAvailable) {
      ratingComponent.setVisibility(View.VISIBLE);

      // Splits the star row into five slots of width / 5 and fills stars up to the touched slot.
      // For example a 500 px row gives 100 px slots, so x = 250 fills three stars and sets
      // ratingScore to 30. A touch exactly on a boundary, such as x = 100, or outside the row's
      // height leaves the previous score and stars.
      ratingStarWrapper.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          int action = event.getAction();

          int height = view.getHeight();
          int width = view.getWidth();
          int each = width / 5;

          float x = event.getX();
          float y = event.getY();

          switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
              // Stops the parent from intercepting while the finger is down, so a scrolling
              // container does not take over the horizontal drag.
              ratingStarWrapper.getParent().requestDisallowInterceptTouchEvent(true);

              if (y > 0 && y < height) {
                if (x > 0 && x < each) {
                  ratingScore = 10;
                  ratingStar1.setImageResource(R.drawable.filled_star);
                  ratingStar2.setImageResource(R.drawable.empty_star);
                  ratingStar3.setImageResource(R.drawable.empty_star);
                  ratingStar4.setImageResource(R.drawable.empty_star);
                  ratingStar5.setImageResource(R.drawable.empty_star);
                } else if (x > each && x < each * 2) {
                  ratingScore = 20;
                  ratingStar1.setImageResource(R.drawable.filled_star);
                  ratingStar2.setImageResource(R.drawable.filled_star);
                  ratingStar3.setImageResource(R.drawable.empty_star);
                  ratingStar4.setImageResource(R.drawable.empty_star);
                  ratingStar5.setImageResource(R.drawable.empty_star);
                } else if (x > each * 2 && x < each * 3) {
                  ratingScore = 30;
                  ratingStar1.setImageResource(R.drawable.filled_star);
                  ratingStar2.setImageResource(R.drawable.filled_star);
                  ratingStar3.setImageResource(R.drawable.filled_star);
                  ratingStar4.setImageResource(R.drawable.empty_star);
                  ratingStar5.setImageResource(R.drawable.empty_star);
                } else if (x > each * 3 && x < each * 4) {
                  ratingScore = 40;
                  ratingStar1.setImageResource(R.drawable.filled_star);
                  ratingStar2.setImageResource(R.drawable.filled_star);
                  ratingStar3.setImageResource(R.drawable.filled_star);
                  ratingStar4.setImageResource(R.drawable.filled_star);
                  ratingStar5.setImageResource(R.drawable.empty_star);
                } else if (x > each * 4 && x < each * 5) {
                  ratingScore = 50;
                  ratingStar1.setImageResource(R.drawable.filled_star);
                  ratingStar2.setImageResource(R.drawable.filled_star);
                  ratingStar3.setImageResource(R.drawable.filled_star);
                  ratingStar4.setImageResource(R.drawable.filled_star);
                  ratingStar5.setImageResource(R.drawable.filled_star);
                }
              }
              break;

            // Release sends the current score, returns touch handling to the parent, spins all
            // five stars and hides the component when the fifth star's animation ends. A cancelled
            // gesture matches no case, so nothing is sent.
            case MotionEvent.ACTION_UP:
              sendRating();

              ratingStarWrapper.getParent().requestDisallowInterceptTouchEvent(false);

              ratingStar1.animate().rotationYBy(360).setDuration(400);
              ratingStar2.animate().rotationYBy(360).setDuration(400);
              ratingStar3.animate().rotationYBy(360).setDuration(400);
              ratingStar4.animate().rotationYBy(360).setDuration(400);
              ratingStar5.animate().rotationYBy(360).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  super.onAnimationEnd(animation);

                  ratingComponent.setVisibility(View.GONE);
                }
              });
          }
          // Consuming every event keeps the wrapper receiving the move and up events of the
          // gesture.
          return true;
        }
      });
    } else {
      ratingComponent.setVisibility(View.GONE);
    }

    // Starts the countdown from the remainingSeconds set by updateTimeLimit above, then reveals
    // the container and clears fullscreen once everything is filled.
    startCountdown();
    container.setVisibility(View.VISIBLE);
    setFullscreen(false);
  }

  private void resetLoadFlags() {
    matchLoaded = false;
    tulipLoaded = false;
    photosLoaded = false;
    commentsLoaded = false;
  }

  /** Sets how much time is left in the time limit and shows the matching heart actions. */
  private void updateTimeLimit() {
    // Each side has three states. If the other party has chat, accept buttons show and the window
    // is remainLimit * 4 from that party's chat time. If this user has chat, dimmed pending
    // buttons show, the window runs from their own chat time and the essay rows are hidden. If
    // neither has chat, send buttons show and the window is deleteLimit from creation. Example: a
    // requestor with respondentChat true and remainLimit 10 gets getSecondsUntilExpire(40,
    // respondentChatTime).
    if (isCurrentUserRequestor()) {
      // I'm requestor.
      if (matchHistory.respondentChat) {
        remainingSeconds = TulipUtils.getSecondsUntilExpire(matchHistory.remainLimit * 4, matchHistory.respondentChatTime);
        showAcceptedActions(matchHistory.isPinkHeart);
      } else if (matchHistory.requestorChat) {
        remainingSeconds = TulipUtils.getSecondsUntilExpire(matchHistory.remainLimit * 4, matchHistory.requestorChatTime);
        showPendingActions(matchHistory.isPinkHeart);
        hideEssayWrappers();
      } else {
        remainingSeconds = TulipUtils.getSecondsUntilExpire(matchHistory.deleteLimit, matchHistory.created);
        // The pink heart send button is shown only when the isPinkHeartStart preference is set.
        showDefaultActions(AppPreferences.isPinkHeartStart());
      }
    } else {
      // I'm respondent.
      if (matchHistory.requestorChat) {
        remainingSeconds = TulipUtils.getSecondsUntilExpire(matchHistory.remainLimit * 4, matchHistory.requestorChatTime);
        showAcceptedActions(matchHistory.isPinkHeart);
      } else if (matchHistory.respondentChat) {
        remainingSeconds = TulipUtils.getSecondsUntilExpire(matchHistory.remainLimit * 4, matchHistory.respondentChatTime);
        showPendingActions(matchHistory.isPinkHeart);
        hideEssayWrappers();
      } else {
        // For a respondent with no chat yet, a likeOpenTime in the bundle replaces created as the
        // start of the deleteLimit window.
        if (profileArgs.getString("likeOpenTime") != null) {
          remainingSeconds = TulipUtils.getSecondsUntilExpire(matchHistory.deleteLimit, profileArgs.getString("likeOpenTime"));
        } else {
          remainingSeconds = TulipUtils.getSecondsUntilExpire(matchHistory.deleteLimit, matchHistory.created);
        }
        showDefaultActions(AppPreferences.isPinkHeartStart());
      }
    }
  }

  /** Display response options.
   *
   * updateTimeLimit() -> showAcceptedActions()
   */
  private void showAcceptedActions(boolean isPinkHeart) {
    // Hides both buttons first, then shows only the one for the incoming request's type, wired to
    // its accept handler.
    heartActionComponent.setAlpha(1.0f);

    heartButton.setVisibility(View.GONE);
    pinkHeartButton.setVisibility(View.GONE);

    if (isPinkHeart) {
      pinkHeartButton.setOnClickListener(this::onAcceptPinkHeartClick);
      pinkHeartButton.setVisibility(View.VISIBLE);
    } else {
      heartButton.setOnClickListener(this::onAcceptHeartClick);
      heartButton.setVisibility(View.VISIBLE);
    }
  }

  /** Display request options.
   *
   * updateTimeLimit() -> showDefaultActions()
   */
  private void showDefaultActions(boolean pinkHeartStart) {
    // Full opacity undoes the 0.2 alpha that showPendingActions may have set on an earlier bind.
    heartActionComponent.setAlpha(1.0f);

    // Pink-heart-only mode hides the ordinary heart button.
    if (AppPreferences.isPinkHeartOnly()) {
      heartButton.setVisibility(View.GONE);
    } else {
      heartButton.setOnClickListener(this::onHeartClick);
      heartButton.setVisibility(View.VISIBLE);
    }

    if (pinkHeartStart) {
      pinkHeartButton.setOnClickListener(this::onPinkHeartClick);
      pinkHeartButton.setVisibility(View.VISIBLE);
    } else {
      // When pink hearts are not started the button is hidden and its listener set to the no-op
      // locked handler, so a send listener from an earlier bind is dropped.
      pinkHeartButton.setOnClickListener(CardDetailProfileFragment::onLockedPinkHeartClick);
      pinkHeartButton.setVisibility(View.GONE);
    }
  }

  /** Display pending matchCard options.
   *
   * updateTimeLimit() -> showPendingActions()
   */
  private void showPendingActions(boolean isPinkHeart) {
    // Dims the action area to 0.2 and shows only the button for the request already sent, with a
    // no-op listener.
    heartActionComponent.setAlpha(0.2f);

    heartButton.setVisibility(View.GONE);
    pinkHeartButton.setVisibility(View.GONE);

    if (isPinkHeart) {
      pinkHeartButton.setOnClickListener(CardDetailProfileFragment::onPendingPinkHeartClick);
      pinkHeartButton.setVisibility(View.VISIBLE);
    } else {
      heartButton.setOnClickListener(CardDetailProfileFragment::onPendingHeartClick);
      heartButton.setVisibility(View.VISIBLE);
    }
  }

  /** Update timer.
   *
   * bindProfile() -> startCountdown() -> updateTimerText()
   */
  private void startCountdown() {
    // Looks timerText up in rootView if the field has not been assigned.
    if (timerText == null) timerText = rootView.findViewById(R.id.timer_text);

    // Sets the first message at once so the text is correct before the first tick.
    updateTimerText();
    timerText.setText(timerMessage);

    // Cancels any earlier timer so repeated binds never leave two tasks decrementing
    // remainingSeconds.
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }

    countdownTimer = new Timer();
    // Ticks every 1000 ms from now on a background thread, touching views only through
    // runOnUiThread. Each tick formats and then decrements: starting at 2, ticks show 2, then 1,
    // then the timeout text at 0, and that tick takes the value to -1 and opens the expiry dialog.
    countdownTimer.scheduleAtFixedRate(new TimerTask() {
      public void run() {
        updateTimerText();

        // Text updates are skipped once the fragment is detached.
        if (isAdded()) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // set new text
              timerText.setText(timerMessage);
            }
          });
        }

        remainingSeconds--;

        if (remainingSeconds < 0) {
          if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
          }

          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              TulipUtils.showOkDialog(activity, activity.getString(R.string.card_timeout_delete),
                  new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface d, int w) {
                      closeActivity();
                    }
                  });
            }
          });
        }
      }
    }, 0, 1000);
  }

  /**
   * Formats remainingSeconds with formatDuration and picks the string pair from which side has
   * chat, checked in an order set by the user's role. The in-timeout variant with the time is used
   * only while remainingSeconds is above 0; 0 or less gives the timeout text.
   */
  private void updateTimerText() {
    String timeString = TulipUtils.formatDuration(remainingSeconds);

    if (isCurrentUserRequestor()) {
      if (matchHistory.requestorChat) {
        if (remainingSeconds > 0) timerMessage = String.format(activity.getString(R.string.timer_requested_no_return_in_timeout), timeString);
        else timerMessage = activity.getString(R.string.timer_requested_no_return_timeout);
      } else if (matchHistory.respondentChat) {
        if (remainingSeconds > 0) timerMessage = String.format(activity.getString(R.string.timer_accept_no_return_in_timeout), timeString);
        else timerMessage = activity.getString(R.string.timer_accept_no_return_timeout);
      } else {
        if (remainingSeconds > 0) timerMessage = String.format(activity.getString(R.string.timer_nothing_in_timeout), timeString);
        else timerMessage = activity.getString(R.string.timer_nothing_timeout);
      }
    } else {
      if (matchHistory.respondentChat) {
        if (remainingSeconds > 0) timerMessage = String.format(activity.getString(R.string.timer_requested_no_return_in_timeout), timeString);
        else timerMessage = activity.getString(R.string.timer_requested_no_return_timeout);
      } else if (matchHistory.requestorChat) {
        if (remainingSeconds > 0) timerMessage = String.format(activity.getString(R.string.timer_accept_no_return_in_timeout), timeString);
        else timerMessage = activity.getString(R.string.timer_accept_no_return_timeout);
      } else {
        if (remainingSeconds > 0) timerMessage = String.format(activity.getString(R.string.timer_nothing_in_timeout), timeString);
        else timerMessage = activity.getString(R.string.timer_nothing_timeout);
      }
    }
  }

  private void showConfirmDialog(boolean isAccept, boolean isPinkHeart) {
    // Policy 0 means free; a pink heart uses the free pink heart flags and a heart the free chat
    // flags, and both flags of a pair must be true for isFree.
    int freeChatPolicy = AppPreferences.isFreeChatMode() && AppPreferences.isFreeChat() ? 0 : 1;
    int freePinkHeartPolicy = AppPreferences.isFreePinkHeartMode() && AppPreferences.isFreePinkHeart() ? 0 : 1;
    boolean isFree = isPinkHeart ? freePinkHeartPolicy == 0 : freeChatPolicy == 0;

    // The dialog gets this fragment as listener and target and reports the user's choice back
    // through onConfirm.
    FragmentManager fm = activity.getSupportFragmentManager();
    CardHeartActionDialog newFragment = CardHeartActionDialog.newInstance(this, isAccept, isPinkHeart, isFree);
    newFragment.setTargetFragment(this, 0);
    newFragment.show(fm, null);
  }

  /**
   * Shown with the child fragment manager, so the dialog is owned by this fragment; the dialog
   * gets the essay index, the current choice and the match history id.
   */
  private void showEssayDetail(int index, int choice) {
    EssayCommentDialog newFragment = EssayCommentDialog.newInstance(index, choice, profileArgs.getString("match_history_id"));
    newFragment.show(getChildFragmentManager(), null);
  }

  /**
   * Hides the tabs while the view is created; bindProfile shows them again once all data has
   * loaded. Inflates without attaching, since the fragment manager adds the view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ((CardDetailActivity) activity).hideTabs();
    rootView = inflater.inflate(R.layout.fragment_detail_profile, container, false);
    return rootView;
  }

  /**
   * Cancels the countdown so its task stops updating views and opening dialogs after the view is
   * gone.
   */
  @Override
  public void onDestroyView() {
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }

    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Each resume reloads all four sources, so coming back to the screen re-renders with the match
    // state from the server.
    loadMatchDetails();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Binds every view field before bindProfile, which needs them; this call renders only if every
    // load has already finished, otherwise the last load callback renders.
    container = rootView.findViewById(R.id.container);
    responseEventText = rootView.findViewById(R.id.response_event_text);
    timerText = rootView.findViewById(R.id.timer_text);
    profileImage = rootView.findViewById(R.id.profile_image);
    photoAuthMark = rootView.findViewById(R.id.photo_auth_mark);
    nickname = rootView.findViewById(R.id.nickname);
    profileBasic= rootView.findViewById(R.id.profile_basic);
    comment = rootView.findViewById(R.id.comment);
    heartActionComponent = rootView.findViewById(R.id.heart_action_component);
    heartButton = rootView.findViewById(R.id.heart_button);
    pinkHeartButton = rootView.findViewById(R.id.pink_heart_button);
    profileRow1 = rootView.findViewById(R.id.profile_row_1);
    profileRow2 = rootView.findViewById(R.id.profile_row_2);
    profileRow3 = rootView.findViewById(R.id.profile_row_3);
    profileRow4 = rootView.findViewById(R.id.profile_row_4);
    profileRow5 = rootView.findViewById(R.id.profile_row_5);
    essayWrapper = rootView.findViewById(R.id.detail_essay_wrapper);
    essay1 = rootView.findViewById(R.id.detail_essay_1);
    essay1CommentWrapper = rootView.findViewById(R.id.detail_essay_1_comment_wrapper);
    essay1CommentEmoji = rootView.findViewById(R.id.detail_essay_1_comment_emoji);
    essay1CommentText = rootView.findViewById(R.id.detail_essay_1_comment_text);
    essay2 = rootView.findViewById(R.id.detail_essay_2);
    essay2CommentWrapper = rootView.findViewById(R.id.detail_essay_2_comment_wrapper);
    essay2CommentEmoji = rootView.findViewById(R.id.detail_essay_2_comment_emoji);
    essay2CommentText = rootView.findViewById(R.id.detail_essay_2_comment_text);
    essay3 = rootView.findViewById(R.id.detail_essay_3);
    essay3CommentWrapper = rootView.findViewById(R.id.detail_essay_3_comment_wrapper);
    essay3CommentEmoji = rootView.findViewById(R.id.detail_essay_3_comment_emoji);
    essay3CommentText = rootView.findViewById(R.id.detail_essay_3_comment_text);
    albumWrapper = rootView.findViewById(R.id.detail_album_wrapper);
    albumList = rootView.findViewById(R.id.detail_profile_album_list);
    noAlbumText = rootView.findViewById(R.id.detail_profile_no_album_text);
    ratingComponent = rootView.findViewById(R.id.rating_component);
    ratingStarWrapper = rootView.findViewById(R.id.rating_star_wrapper);
    ratingStar1 = rootView.findViewById(R.id.rating_star_1);
    ratingStar2 = rootView.findViewById(R.id.rating_star_2);
    ratingStar3 = rootView.findViewById(R.id.rating_star_3);
    ratingStar4 = rootView.findViewById(R.id.rating_star_4);
    ratingStar5 = rootView.findViewById(R.id.rating_star_5);

    bindProfile();
  }

  /**
   * Accepting goes straight to acceptMatchRequest, while sending goes through the balance-checking
   * requestPinkHeart or requestHeart; isFree is not used here.
   */
  @Override
  public void onConfirm(boolean isAccept, boolean isPinkHeart, boolean isFree) {
    if (isAccept) {
      acceptMatchRequest();
    } else {
      if (isPinkHeart) requestPinkHeart();
      else requestHeart();
    }
  }

  /**
   * Shows the comment chosen for each essay.
   */
  public void showEssayComments() {
    // Choice 0 has a label and icon of its own for each essay, while choices 1 to 6 use the same
    // icons across all three. A value outside 0 to 6 leaves the previous text and icon in place.
    if (essay1Choice == 0) {
      essay1CommentText.setText(activity.getString(R.string.essay_comment_item_essay1_0));
      essay1CommentEmoji.setImageResource(R.drawable.star_icon);
    } else if (essay1Choice == 1) {
      essay1CommentText.setText(activity.getString(R.string.essay_comment_item_essay1_1));
      essay1CommentEmoji.setImageResource(R.drawable.think_face_icon);
    } else if (essay1Choice == 2) {
      essay1CommentText.setText(activity.getString(R.string.essay_comment_item_essay1_2));
      essay1CommentEmoji.setImageResource(R.drawable.irrelevant_icon);
    } else if (essay1Choice == 3) {
      essay1CommentText.setText(activity.getString(R.string.essay_comment_item_essay1_3));
      essay1CommentEmoji.setImageResource(R.drawable.dot_face_icon);
    } else if (essay1Choice == 4) {
      essay1CommentText.setText(activity.getString(R.string.essay_comment_item_essay1_4));
      essay1CommentEmoji.setImageResource(R.drawable.ghost_icon);
    } else if (essay1Choice == 5) {
      essay1CommentText.setText(activity.getString(R.string.essay_comment_item_essay1_5));
      essay1CommentEmoji.setImageResource(R.drawable.police_icon);
    } else if (essay1Choice == 6) {
      essay1CommentText.setText(activity.getString(R.string.essay_comment_item_essay1_6));
      essay1CommentEmoji.setImageResource(R.drawable.insult_icon);
    }
    if (essay2Choice == 0) {
      essay2CommentText.setText(activity.getString(R.string.essay_comment_item_essay2_0));
      essay2CommentEmoji.setImageResource(R.drawable.rainbow_icon);
    } else if (essay2Choice == 1) {
      essay2CommentText.setText(activity.getString(R.string.essay_comment_item_essay2_1));
      essay2CommentEmoji.setImageResource(R.drawable.think_face_icon);
    } else if (essay2Choice == 2) {
      essay2CommentText.setText(activity.getString(R.string.essay_comment_item_essay2_2));
      essay2CommentEmoji.setImageResource(R.drawable.irrelevant_icon);
    } else if (essay2Choice == 3) {
      essay2CommentText.setText(activity.getString(R.string.essay_comment_item_essay2_3));
      essay2CommentEmoji.setImageResource(R.drawable.dot_face_icon);
    } else if (essay2Choice == 4) {
      essay2CommentText.setText(activity.getString(R.string.essay_comment_item_essay2_4));
      essay2CommentEmoji.setImageResource(R.drawable.ghost_icon);
    } else if (essay2Choice == 5) {
      essay2CommentText.setText(activity.getString(R.string.essay_comment_item_essay2_5));
      essay2CommentEmoji.setImageResource(R.drawable.police_icon);
    } else if (essay2Choice == 6) {
      essay2CommentText.setText(activity.getString(R.string.essay_comment_item_essay2_6));
      essay2CommentEmoji.setImageResource(R.drawable.insult_icon);
    }
    if (essay3Choice == 0) {
      essay3CommentText.setText(activity.getString(R.string.essay_comment_item_essay3_0));
      essay3CommentEmoji.setImageResource(R.drawable.love_icon);
    } else if (essay3Choice == 1) {
      essay3CommentText.setText(activity.getString(R.string.essay_comment_item_essay3_1));
      essay3CommentEmoji.setImageResource(R.drawable.think_face_icon);
    } else if (essay3Choice == 2) {
      essay3CommentText.setText(activity.getString(R.string.essay_comment_item_essay3_2));
      essay3CommentEmoji.setImageResource(R.drawable.irrelevant_icon);
    } else if (essay3Choice == 3) {
      essay3CommentText.setText(activity.getString(R.string.essay_comment_item_essay3_3));
      essay3CommentEmoji.setImageResource(R.drawable.dot_face_icon);
    } else if (essay3Choice == 4) {
      essay3CommentText.setText(activity.getString(R.string.essay_comment_item_essay3_4));
      essay3CommentEmoji.setImageResource(R.drawable.ghost_icon);
    } else if (essay3Choice == 5) {
      essay3CommentText.setText(activity.getString(R.string.essay_comment_item_essay3_5));
      essay3CommentEmoji.setImageResource(R.drawable.police_icon);
    } else if (essay3Choice == 6) {
      essay3CommentText.setText(activity.getString(R.string.essay_comment_item_essay3_6));
      essay3CommentEmoji.setImageResource(R.drawable.insult_icon);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Reads the bundle nested by newInstance; with no arguments the activity is closed instead and
    // profileArgs stays null.
    if (getArguments() != null) profileArgs = getArguments().getBundle("profile");
    else closeActivity();
  }
}
