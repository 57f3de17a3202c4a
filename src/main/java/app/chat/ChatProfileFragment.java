/*
 * Shows a chat partner's profile screen. It asynchronously loads the basic profile, main photo and
 * super chat status (looked up by room), plus the partner's album and match authentication list,
 * and writes them into views found in onViewCreated. Profile, photo and super chat gate the main
 * render: each callback stores its value and calls bindProfile, which does nothing until all three
 * are non-null, so whichever arrives last renders. Album results can arrive later and re-run
 * bindProfile to fill the album strip, while match auth fills its own panel independently. A
 * failure of the profile, photo, super chat or album request shows a retry toast and closes the
 * activity, whereas a match auth failure only reveals the result panel.
 */
package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.Activity.ChatProfileActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.AlbumPhoto;
import com.alsarel.tulip.Type.AlbumPhotos;
import com.alsarel.tulip.Type.Photo;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserProfileValue;

import java.util.ArrayList;

import org.json.JSONArray;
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

public class ChatProfileFragment extends BaseFragment {

    /**
     * profile, mainPhoto and superChat stay null until their requests succeed; bindProfile checks
     * all three, so together they act as the readiness flags for the first render.
     */
    private UserProfileValue profile;
    private Photo mainPhoto;
    /**
     * Boxed so that null can mean the super chat response has not arrived yet, which a primitive
     * false could not express.
     */
    private Boolean superChat;
    private String message;
    private int senderId;
    /**
     * Null until the first album response; bindProfile only touches the album list when this is
     * non-null, and an empty list shows the no-album text instead.
     */
    private ArrayList<AlbumPhoto> albumPhotos;

    /**
     * Set directly by newInstance and used as the key for the profile, photo, album and match auth
     * requests; roomId is used only for the super chat request.
     */
    String matchId;
    String roomId;

    private LinearLayout container;

    private TextView responseEventText;
    private TextView timerText;

    private ImageView profileImage;
    private ImageView photoAuthMark;
    private TextView nickname;
    private TextView profileBasic;
    private TextView comment;

    private TextView profileRow1;
    private TextView profileRow2;
    private TextView profileRow3;
    private TextView profileRow4;
    private TextView profileRow5;

    private LinearLayout matchAuthComponent;
    private LinearLayout matchAuthList;
    private LinearLayout matchAuthResultPanel;
    private TextView matchAuthResultText;
    /**
     * Three parallel arrays of six views each, built in onViewCreated; loadMatchAuth indexes all
     * three with the same i bounded by matchAuthItems.length, so they must keep equal length.
     */
    private LinearLayout matchAuthItems[];
    private TextView matchAuthEmails[];
    private TextView matchAuthNames[];

    private LinearLayout detailEssayWrapper;
    private TextView detailEssay1;
    private LinearLayout detailEssay1CommentWrapper;
    private ImageView detailEssay1CommentEmoji;
    private TextView detailEssay1CommentText;
    private TextView detailEssay2;
    private LinearLayout detailEssay2CommentWrapper;
    private ImageView detailEssay2CommentEmoji;
    private TextView detailEssay2CommentText;
    private TextView detailEssay3;
    private LinearLayout detailEssay3CommentWrapper;
    private ImageView detailEssay3CommentEmoji;
    private TextView detailEssay3CommentText;

    private LinearLayout detailAlbumWrapper;
    private RecyclerView detailProfileAlbumList;
    private TextView detailProfileNoAlbumText;

    private void loadProfile() {
        // Turned on before the requests; the super chat callback, the match auth callback and the
        // end of bindProfile each turn it off, so whichever finishes first clears it.
        setFullscreen(true);

        // The five requests below run concurrently with no ordering; the three whose success calls
        // bindProfile may complete in any order, and only the call that finds all three stored
        // renders.
        TULIP.getReporter().getUserBasicProfiles(matchId, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                profile = (UserProfileValue) result;
                bindProfile();
            }

            @Override
            public void onFail(TulipType result) {
                // A failure among the required requests ends the screen instead of showing partial
                // data.
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                closeActivity();
            }
        });

        TULIP.getReporter().getUserPhoto(matchId, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                mainPhoto = (Photo) result;
                bindProfile();
            }

            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                closeActivity();
            }
        });

        RequestParams params = new RequestParams();
        params.put("room_id", roomId);
        TULIP.getReporter().postSuperChatMessage(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Cleared before the status check, so it is already off even when the response
                // then leads to closing.
                setFullscreen(false);
                try {
                    int status = response.getInt("status");
                    // Only status 0 counts as success; any other status, a missing key
                    // (JSONException) or an HTTP failure closes the activity.
                    if (status == 0) {
                        // superChat becomes non-null here, which releases bindProfile's wait once
                        // profile and photo are also stored.
                        superChat = response.getBoolean("isSuperChat");
                        message = response.getString("message");
                        senderId = response.getInt("sender_id");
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

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                closeActivity();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                closeActivity();
            }
        });

        // These two fill their own sections and do not gate the main render; loadAlbum also runs
        // again from onResume.
        loadMatchAuth();
        loadAlbum();
    }

    /**
     * Values go into plain fields rather than an arguments Bundle, so a fragment the system
     * re-creates through its no-arg constructor has both null, which onCreate answers by closing
     * the activity.
     */
    static public ChatProfileFragment newInstance(String matchId, String roomId) {
        ChatProfileFragment fragment = new ChatProfileFragment();

        fragment.matchId = matchId;
        fragment.roomId = roomId;

        return fragment;
    }

    private void bindProfile() {
        // Callbacks can return after the fragment is detached; without this guard the getString
        // calls below would throw.
        if (!isAdded()) return;

        // プロフィール・写真・チャット情報が揃うまで待つ
        if (mainPhoto == null || profile == null || superChat == null) {
            return;
        }

        // ヘッダー
        ((ChatProfileActivity) activity).setReportToolbar("");

        // プロフィールイメージ
        String Url = TulipUtils.resolveImageUrl(mainPhoto.smallPhoto1);
        glideManager.load(Url).centerCrop().into(profileImage);

        // フォトaccept認証マーク
        if (AppPreferences.getShowPhotoAuthMark()) {
            if (mainPhoto.is_selfie) {
                photoAuthMark.setVisibility(View.VISIBLE);
            }else{
                photoAuthMark.setVisibility(View.GONE);
            }
        }else{
            photoAuthMark.setVisibility(View.GONE);
        }

        // プロフィールデータ
        nickname.setText(profile.name);

        comment.setText(profile.comment);

        // For example, an age of 28 yields "28" followed by the age_unit string.
        String age = profile.age + getString(R.string.age_unit);
        String region = profile.regionText;

        // The profile_basic template has its age and region tokens replaced with these values and
        // its vertical_bar token drawn as the vertical_bar drawable; rows 1, 3 and 5 follow the
        // same pattern, while rows 2 and 4 carry a single value with no separator.
        TextSpanner.create(activity, profileBasic, getString(R.string.profile_basic))
                .replace(getString(R.string.age), age)
                .replace(getString(R.string.region), region)
                .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
                .display();


        // Prefers the name of the structured job entry and falls back to the free-text tempJob
        // when no entry is set; university and major below follow the same rule.
        String job = (profile.job != null) ? profile.job.name : profile.tempJob;
        String workplace = profile.placeOfWork;

        String education = TulipUtils.getEducationStatus(profile.educationLevel);

        String university = (profile.university != null) ? profile.university.name : profile.tempUniversity;
        String major = (profile.major != null) ? profile.major.name : profile.tempMajor;

        // The int cast drops any fractional part, so 172.9 would display as "172".
        String height = String.valueOf((int) profile.height);

        String religion = TulipUtils.getReligionName(profile.religion);
        String smoking = TulipUtils.getSmokingStatus(profile.smoking);

        TextSpanner.create(activity, profileRow1, getString(R.string.profile_row_1))
                .replace(getString(R.string.job), job)
                .replace(getString(R.string.work), workplace)
                .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
                .display();

        TextSpanner.create(activity, profileRow2, getString(R.string.profile_row_2))
                .replace(getString(R.string.education), education)
                .display();

        TextSpanner.create(activity, profileRow3, getString(R.string.profile_row_3))
                .replace(getString(R.string.school), university)
                .replace(getString(R.string.major), major)
                .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
                .display();

        TextSpanner.create(activity, profileRow4, getString(R.string.profile_row_4))
                .replace(getString(R.string.height), height)
                .display();

        TextSpanner.create(activity, profileRow5, getString(R.string.profile_row_5))
                .replace(getString(R.string.religion), religion)
                .replace(getString(R.string.smoking), smoking)
                .addImage(getString(R.string.vertical_bar), R.drawable.vertical_bar, 11, TextSpanner.ImageAlignment.BASELINE)
                .display();

        // 自己紹介エッセイ

        detailEssay1.setText(profile.question1);
        detailEssay2.setText(profile.question2);
        detailEssay3.setText(profile.question3);
        // The three essay comment sections are hidden on every bind regardless of the profile
        // data.
        detailEssay1CommentWrapper.setVisibility(View.GONE);
        detailEssay2CommentWrapper.setVisibility(View.GONE);
        detailEssay3CommentWrapper.setVisibility(View.GONE);

        // Skipped while the album has not arrived; once it has, each bind builds a fresh adapter
        // and layout manager for the list.
        if (albumPhotos != null)
        {
            AlbumAdapter profileAlbumAdapter = new AlbumAdapter(albumPhotos,false,false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

            detailProfileAlbumList.setLayoutManager(layoutManager);
            detailProfileAlbumList.setAdapter(profileAlbumAdapter);

            if (albumPhotos.size() > 0) {
                detailProfileAlbumList.setVisibility(View.VISIBLE);
                detailProfileNoAlbumText.setVisibility(View.GONE);
            }
            else {
                detailProfileAlbumList.setVisibility(View.GONE);
                detailProfileNoAlbumText.setVisibility(View.VISIBLE);
            }
        }


        // Reached only once the three required results exist, so the content appears in one step
        // rather than piece by piece.
        container.setVisibility(View.VISIBLE);
        setFullscreen(false);
    }

    private void loadAlbum(){
         // Stores the list and, when the view is ready, rebinds; if the required three are still
         // missing, bindProfile returns early and the later of them renders the album too.
         TULIP.getReporter().getAlbumPhotoList(matchId, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                albumPhotos = ((AlbumPhotos) result).albumPhotos;
                if (isViewReady()) {
                    bindProfile();
                }
            }

            @Override
            public void onFail(TulipType result) {
                // Unlike match auth, an album failure closes the screen, and since onResume
                // repeats this request, a failure on any resume closes it as well.
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                closeActivity();
            }
        });

    }

    /**
     * Fills up to six verification rows from the match's auth list; its failures only reveal the
     * result panel and never close the screen.
     */
    private void loadMatchAuth() {
        RequestParams params = new RequestParams();
        params.put("match", matchId);
        TULIP.getReporter().getMatchAuthList(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Also clears the full-screen state, whether or not the profile has rendered yet.
                setFullscreen(false);
                // The try also catches the IllegalStateException that getString throws if the
                // fragment is no longer attached when the response arrives; the response is then
                // ignored.
                try {
                    int status = response.getInt("status");
                    if (status == 0) {
                        JSONArray authList = response.getJSONArray("auth_list");
                        // Every row is hidden first so rows from an earlier response do not linger
                        // when the new list is shorter.
                        for (LinearLayout item : matchAuthItems) {
                            item.setVisibility(View.GONE);
                        }
                        if (authList.length() > 0) {
                            matchAuthResultPanel.setVisibility(View.GONE);
                            // Extra entries are dropped: with 8 entries only the first 6 are
                            // shown; with 2, rows 1 and 2 are filled and rows 3 to 6 stay hidden.
                            for (int i = 0; i < Math.min(authList.length(), matchAuthItems.length); ++i) {
                                JSONObject auth = authList.getJSONObject(i);
                                int type = auth.getInt("type");
                                String email = auth.getString("email");
                                String name = auth.getString("name");
                                // Type 0 gets the university prefix and type 1 the work prefix;
                                // any other type shows the bare name.
                                switch (type) {
                                    case 0:
                                        name = getString(R.string.chat_profile_match_auth_type_univ) + name;
                                        break;
                                    case 1:
                                        name = getString(R.string.chat_profile_match_auth_type_work) + name;
                                        break;
                                }

                                matchAuthEmails[i].setText(email);
                                matchAuthNames[i].setText(name);
                                matchAuthItems[i].setVisibility(View.VISIBLE);
                            }
                        } else {
                            matchAuthResultText.setText(getString(R.string.chat_profile_match_auth_result_empty));
                            matchAuthResultPanel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On a non-zero status the panel is shown with whatever text it already
                        // holds; only the empty-list case sets the empty message.
                        matchAuthResultPanel.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A parse error partway through the loop leaves rows already filled visible
                    // alongside the panel.
                    matchAuthResultPanel.setVisibility(View.VISIBLE);
                } catch (IllegalStateException e) { /* activity error */}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                matchAuthResultPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                matchAuthResultPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Here container is the parent parameter, which shadows the container field; attachToRoot
        // is false so the fragment manager attaches the view itself.
        rootView = inflater.inflate(R.layout.fragment_chat_profile, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onViewCreated, so the album is
        // requested twice at startup and refreshed each time the screen returns.
        loadAlbum();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lookups read rootView, the same view onCreateView returned and that arrives here as
        // view.
        container = (LinearLayout) rootView.findViewById(R.id.container);

        responseEventText = (TextView) rootView.findViewById(R.id.response_event_text);
        timerText = (TextView) rootView.findViewById(R.id.timer_text);

        profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        photoAuthMark = (ImageView) rootView.findViewById(R.id.photo_auth_mark);
        nickname = (TextView) rootView.findViewById(R.id.nickname);
        profileBasic = (TextView) rootView.findViewById(R.id.profile_basic);
        comment = (TextView) rootView.findViewById(R.id.comment);

        profileRow1 = (TextView) rootView.findViewById(R.id.profile_row_1);
        profileRow2 = (TextView) rootView.findViewById(R.id.profile_row_2);
        profileRow3 = (TextView) rootView.findViewById(R.id.profile_row_3);
        profileRow4 = (TextView) rootView.findViewById(R.id.profile_row_4);
        profileRow5 = (TextView) rootView.findViewById(R.id.profile_row_5);

        matchAuthComponent = (LinearLayout) rootView.findViewById(R.id.match_auth_component);
        matchAuthList = (LinearLayout) rootView.findViewById(R.id.match_auth_list);
        matchAuthResultPanel = (LinearLayout) rootView.findViewById(R.id.match_auth_result_panel);
        matchAuthResultText = (TextView) rootView.findViewById(R.id.match_auth_result_text);
        // The six entries map to item1 to item6 in the layout; adding a row means extending all
        // three arrays together.
        matchAuthItems = new LinearLayout[] {
                (LinearLayout) rootView.findViewById(R.id.match_auth_item1),
                (LinearLayout) rootView.findViewById(R.id.match_auth_item2),
                (LinearLayout) rootView.findViewById(R.id.match_auth_item3),
                (LinearLayout) rootView.findViewById(R.id.match_auth_item4),
                (LinearLayout) rootView.findViewById(R.id.match_auth_item5),
                (LinearLayout) rootView.findViewById(R.id.match_auth_item6),
        };
        matchAuthEmails = new TextView[] {
                (TextView) rootView.findViewById(R.id.match_auth_item_email1),
                (TextView) rootView.findViewById(R.id.match_auth_item_email2),
                (TextView) rootView.findViewById(R.id.match_auth_item_email3),
                (TextView) rootView.findViewById(R.id.match_auth_item_email4),
                (TextView) rootView.findViewById(R.id.match_auth_item_email5),
                (TextView) rootView.findViewById(R.id.match_auth_item_email6),
        };
        matchAuthNames = new TextView[] {
                (TextView) rootView.findViewById(R.id.match_auth_item_name1),
                (TextView) rootView.findViewById(R.id.match_auth_item_name2),
                (TextView) rootView.findViewById(R.id.match_auth_item_name3),
                (TextView) rootView.findViewById(R.id.match_auth_item_name4),
                (TextView) rootView.findViewById(R.id.match_auth_item_name5),
                (TextView) rootView.findViewById(R.id.match_auth_item_name6),
        };

        detailEssayWrapper = (LinearLayout) rootView.findViewById(R.id.detail_essay_wrapper);
        detailEssay1 = (TextView) rootView.findViewById(R.id.detail_essay_1);
        detailEssay1CommentWrapper = (LinearLayout) rootView.findViewById(R.id.detail_essay_1_comment_wrapper);
        detailEssay1CommentEmoji = (ImageView) rootView.findViewById(R.id.detail_essay_1_comment_emoji);
        detailEssay1CommentText = (TextView) rootView.findViewById(R.id.detail_essay_1_comment_text);
        detailEssay2 = (TextView) rootView.findViewById(R.id.detail_essay_2);
        detailEssay2CommentWrapper = (LinearLayout) rootView.findViewById(R.id.detail_essay_2_comment_wrapper);
        detailEssay2CommentEmoji = (ImageView) rootView.findViewById(R.id.detail_essay_2_comment_emoji);
        detailEssay2CommentText = (TextView) rootView.findViewById(R.id.detail_essay_2_comment_text);
        detailEssay3 = (TextView) rootView.findViewById(R.id.detail_essay_3);
        detailEssay3CommentWrapper = (LinearLayout) rootView.findViewById(R.id.detail_essay_3_comment_wrapper);
        detailEssay3CommentEmoji = (ImageView) rootView.findViewById(R.id.detail_essay_3_comment_emoji);
        detailEssay3CommentText = (TextView) rootView.findViewById(R.id.detail_essay_3_comment_text);

        detailAlbumWrapper = (LinearLayout) rootView.findViewById(R.id.detail_album_wrapper);
        detailProfileAlbumList = (RecyclerView) rootView.findViewById(R.id.detail_profile_album_list);
        detailProfileNoAlbumText = (TextView) rootView.findViewById(R.id.detail_profile_no_album_text);

        // Content stays hidden until bindProfile has the required data; the lookups above must
        // precede loadProfile because its callbacks write into these views.
        container.setVisibility(View.GONE);
        setFullscreen(true);

        loadProfile();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids come from newInstance; when either is missing, as after a system re-creation,
        // the activity is asked to close.
        if (matchId == null || roomId == null) {
            closeActivity();
        }
    }
}
