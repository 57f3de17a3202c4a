/*
 * Builds the profile tab. On each resume it asks the reporter from TULIP for the profile photo and
 * the album photo list, stores the photo URL and selfie flag in AppPreferences, and redraws the
 * whole tab through updateViews. updateViews reads what it shows from AppPreferences and the
 * albumPhotos field. It rebinds every menu click listener on each run and sets the progress,
 * status and notification-prompt rows from the verification and status numbers, then ends with
 * updateBadges for counters and dot badges. The two fetches may return in either order, and each
 * success callback redraws only while isViewReady() holds. Logout goes through a confirm dialog
 * and a server call; on success it clears messaging, analytics and badge state and restarts at
 * InitialActivity.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.alsarel.tulip.Activity.AccountActivity;
import com.alsarel.tulip.Activity.EditProfileActivity;
import com.alsarel.tulip.Activity.EmailAuthMainActivity;
import com.alsarel.tulip.Activity.FAQ2MainActivity;
import com.alsarel.tulip.Activity.FriendsInvitationActivity;
import com.alsarel.tulip.Activity.InitialActivity;
import com.alsarel.tulip.Activity.MyMannerActivity;
import com.alsarel.tulip.Activity.NoticeActivity;
import com.alsarel.tulip.Activity.NotificationActivity;
import com.alsarel.tulip.Activity.PhoneBlockActivity;
import com.alsarel.tulip.Activity.PolicyListActivity;
import com.alsarel.tulip.Activity.SMSSettingActivity;
import com.alsarel.tulip.Activity.SearchSettingActivity;
import com.alsarel.tulip.Activity.ValueCompareActivity;
import com.alsarel.tulip.Activity.ValueModifyActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.AlbumPhoto;
import com.alsarel.tulip.Type.AlbumPhotos;
import com.alsarel.tulip.Type.Photo;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import app.adapter.AlbumAdapter;
import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class ProfileFragment extends BaseFragment {

    /**
     * Last Photo returned by the reporter. updateViews never reads this field, because the
     * callback copies the URL and selfie flag into AppPreferences and the redraw reads them back
     * from there.
     */
    Photo photo;
    /**
     * Stays null until the first album fetch succeeds, and keeps its value across later resumes.
     * While it is null, updateViews gives the album list no adapter or layout manager.
     */
    ArrayList<AlbumPhoto> albumPhotos;

    /**
     * When non-null, used instead of the gender-based drawable as the placeholder while the
     * profile photo loads.
     */
    Drawable placeholderDrawable;

    /**
     * Starts both fetches without waiting, then draws at once from stored preferences so the tab
     * is not blank meanwhile. Each successful fetch triggers another full redraw, so one call can
     * draw the tab up to three times.
     */
    private void loadData() {
        TULIP.getReporter().getProfilePhoto(new ResultCallback() {
            // A failed photo fetch changes nothing, and the tab keeps showing the URL and selfie
            // flag already held in AppPreferences.
            @Override
            public void onFail(TulipType type) {
                // pass
            }

            @Override
            public void onSuccess(TulipType type) {
                // Exact class match, so a subclass of Photo is ignored. Like the album callback,
                // the redraw is skipped when the view is gone.
                if (type.getClass() == Photo.class) {
                    photo = (Photo) type;
                    // The URL and selfie flag are stored before the redraw, because updateViews
                    // and the auth-mark check read them from AppPreferences rather than from the
                    // photo field.
                    AppPreferences.setProfilePhotoUrl(photo.smallPhoto1);
                    AppPreferences.setSelfie(photo.is_selfie);
                    if (isViewReady()) {
                        updateViews();
                    }
                }
            }
        });

        // Runs alongside the photo fetch. The order in which the two finish does not matter,
        // because each redraw rebuilds the whole tab.
        TULIP.getReporter().getAlbumPhotoList("", new ResultCallback() {
            @Override
            public void onFail(TulipType type) {
                // pass
            }

            @Override
            public void onSuccess(TulipType type) {
                // Replaces the whole list, and the next updateViews builds a fresh AlbumAdapter
                // from it.
                albumPhotos = ((AlbumPhotos) type).albumPhotos;
                if (isViewReady()) {
                    updateViews();
                }
            }
        });
        // Draws from what AppPreferences already holds, together with any album list kept from an
        // earlier resume.
        updateViews();
    }

    /**
     * Bound to the policy row in updateViews. It logs the entry to both TulipAmpli and trackEvent
     * before opening PolicyListActivity.
     */
    private void onPolicyMenuClick(View v) {
        TulipAmpli.track("settings: policy menu entered");
        trackEvent("Setting", "setting_policy_menu");
        Intent intent = new Intent(activity, PolicyListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * On completion RefreshCallback runs onResume again, which fetches everything once more and redraws,
     * so the notification prompt hides once permission is granted.
     */
    private void onNotificationPromptClick(View v) {
        // A new RefreshCallback holding this fragment is made on each tap and passed with request
        // code 8004.
        TulipUtils.requestNotificationPermission(activity, 8004, new RefreshCallback(this));
    }

    /**
     * Sets an empty arguments Bundle, so what the tab shows comes from AppPreferences and the
     * fetches in loadData.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the name is in place before the view is created or resumed.
        screenName = ("PROFILE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept so that updateViews and updateBadges can look up child views.
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means that coming back from any screen opened from this tab
        // refetches the photo and album and redraws.
        loadData();
    }

    /**
     * Redraws from the current preferences and fields without fetching anything, and does nothing
     * while the view is not ready.
     */
    public void refresh() {
        if (isViewReady()) {
            updateViews();
        }
    }

    /**
     * Looks up the views again and replaces every listener on each run, so repeated calls do not
     * stack handlers. It needs rootView and activity to be set.
     */
    private void updateViews() {
        // Status values come from AppPreferences, not from the fetched Photo, so the tab shows
        // whatever was last saved there.
        int userVerified = AppPreferences.getUserVerified();
        int essayStatus = AppPreferences.getEssayStatus();
        int photoStatus = AppPreferences.getPhotoStatus();
        int infoStatus = AppPreferences.getInfoStatus();
        String profilePhotoUrl = AppPreferences.getProfilePhotoUrl();

        // Signup Menu
        LinearLayout signupButtonWrapper = (LinearLayout) rootView.findViewById(R.id.profile_signup_button_wrapper);

        // Normal Menu
        LinearLayout profileMenu = (LinearLayout) rootView.findViewById(R.id.profile_profile_menu);

        LinearLayout emailAuthMenu = (LinearLayout) rootView.findViewById(R.id.profile_email_auth_menu);

        LinearLayout invitationMenu = (LinearLayout) rootView.findViewById(R.id.profile_invitation_menu);

        LinearLayout valueMenu = (LinearLayout) rootView.findViewById(R.id.profile_value_menu);

        LinearLayout searchSettingMenu = (LinearLayout) rootView.findViewById(R.id.profile_search_setting_menu);

        LinearLayout phoneBlockMenu = (LinearLayout) rootView.findViewById(R.id.profile_phone_block_menu);

        LinearLayout pushSettingMenu = (LinearLayout) rootView.findViewById(R.id.profile_push_setting_menu);

        LinearLayout accountMenu = (LinearLayout) rootView.findViewById(R.id.profile_account_menu);

        LinearLayout mannerMenu = (LinearLayout) rootView.findViewById(R.id.profile_manner_menu);

        LinearLayout faqMenu = (LinearLayout) rootView.findViewById(R.id.profile_faq_menu);

        LinearLayout policyMenu = (LinearLayout) rootView.findViewById(R.id.profile_policy_menu);

        LinearLayout logoutMenu = (LinearLayout) rootView.findViewById(R.id.profile_logout_menu);

        ImageView profilePhoto = (ImageView) rootView.findViewById(R.id.profile_photo);
        ImageView profilePhotoAuthMark = (ImageView) rootView.findViewById(R.id.profile_photo_auth_mark);

        RecyclerView albumList = (RecyclerView) rootView.findViewById(R.id.profile_album_list);

        // A new adapter and horizontal layout manager are set on each run, so the list reflects
        // the latest albumPhotos. While the field is null, the list is left as it was.
        if (albumPhotos != null) {
            AlbumAdapter adapter = new AlbumAdapter(albumPhotos, false, true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            albumList.setLayoutManager(linearLayoutManager);
            albumList.setAdapter(adapter);
        }

        // The photo, the signup button and the profile row all open EditProfileActivity. Only the
        // profile row also calls trackEvent.
        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: profile settings opened");
                Intent intent = new Intent(activity, EditProfileActivity.class);
                activity.startActivity(intent);
            }
        });

        signupButtonWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: profile settings opened");
                Intent intent = new Intent(activity, EditProfileActivity.class);
                activity.startActivity(intent);
            }
        });

        profileMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: profile settings opened");
                trackEvent("Setting", "setting_edit_profile_menu");
                Intent intent = new Intent(activity, EditProfileActivity.class);
                activity.startActivity(intent);
            }
        });

        // The email, search and phone-block rows each clear their own notification flag (1, 2 or
        // 3) before opening their screen.
        emailAuthMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: email authentication menu entered");
                AppPreferences.hideNotification(1);
                trackEvent("Setting", "setting_email_auth_menu");
                Intent intent = new Intent(activity, EmailAuthMainActivity.class);
                activity.startActivity(intent);
            }
        });

        valueMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: my value answer menu entered");
                trackEvent("Setting", "setting_value_menu");
                Intent intent = new Intent(activity, ValueModifyActivity.class);
                activity.startActivity(intent);
            }
        });

        mannerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: manner feedback menu entered");
                trackEvent("Setting", "setting_manner_menu");
                Intent intent = new Intent(activity, MyMannerActivity.class);
                activity.startActivity(intent);
            }
        });

        searchSettingMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: search criteria menu entered");
                AppPreferences.hideNotification(2);
                trackEvent("Setting", "setting_search_setting_menu");
                Intent intent = new Intent(activity, SearchSettingActivity.class);
                activity.startActivity(intent);
            }
        });

        phoneBlockMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: connection limit menu entered");
                AppPreferences.hideNotification(3);
                trackEvent("Setting", "setting_phone_block_menu");
                Intent intent = new Intent(activity, PhoneBlockActivity.class);
                activity.startActivity(intent);
            }
        });

        pushSettingMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: alert settings menu entered");
                trackEvent("Setting", "setting_noti_menu");
                Intent intent = new Intent(activity, SMSSettingActivity.class);
                activity.startActivity(intent);
            }
        });

        faqMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: faq menu entered");
                trackEvent("Setting", "setting_faq_menu");
                Intent intent = new Intent(activity, FAQ2MainActivity.class);
                activity.startActivity(intent);
            }
        });

        // Notice and notification pushes (group 4) open this tab; these rows lead on to them.
        rootView.findViewById(R.id.profile_notice_menu).setOnClickListener(
                v -> activity.startActivity(new Intent(activity, NoticeActivity.class)));
        rootView.findViewById(R.id.profile_notification_menu).setOnClickListener(
                v -> activity.startActivity(new Intent(activity, NotificationActivity.class)));

        // Like the notice rows above, the value-compare row opens its screen with no tracking
        // call.
        rootView.findViewById(R.id.profile_value_compare_menu).setOnClickListener(
                v -> activity.startActivity(new Intent(activity, ValueCompareActivity.class)));

        // Visibility is decided on every redraw, but the listener is set either way, so the row
        // works whenever it is shown.
        if (AppPreferences.isShowPolicyMenu()) {
            policyMenu.setVisibility(View.VISIBLE);
        } else {
            policyMenu.setVisibility(View.GONE);
        }
        policyMenu.setOnClickListener(v -> onPolicyMenuClick(v));

        // Logout takes two steps, a confirm dialog and then the server call. Nothing local is
        // cleared unless the server reports success.
        logoutMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipUtils.showConfirmDialog(activity, activity.getString(R.string.confirm_logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JsonHttpResponseHandler callback = new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // The topic name is the user-verified value written as text; for
                                // example, a status of 10 gives topic "10".
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(AppPreferences.getUserVerified()));
                                AppPreferences.clearKeepGcmToken();

                                TulipAmpli.reset();

                                // Sets the launcher badge count to zero through ShortcutBadger.
                                ShortcutBadger.applyCount(activity, 0);

                                TulipUtils.showToast(activity, activity.getString(R.string.logout_success));

                                // Starts InitialActivity with FLAG_ACTIVITY_CLEAR_TASK after
                                // saving setPassCheckIn(true), then closeActivity ends the current
                                // screen.
                                Intent intent = new Intent(activity, InitialActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                AppPreferences.setPassCheckIn(true);
                                startActivity(intent);

                                closeActivity();
                            }

                            // Each step in the chain is checked for null, so a response that
                            // arrives after the fragment loses its activity falls through to the
                            // next context instead of dereferencing a null one.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                                // Fallback order: activity, then app, then getContext().
                                if (activity != null) {
                                    TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                                } else if (app != null) {
                                    TulipUtils.showToast(app, getString(R.string.network_error_retry));
                                } else if (getContext() != null) {
                                    TulipUtils.showToast(getContext(), getContext().getString(R.string.network_error_retry));
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // Same fallback chain as the other failure overload.
                                if (activity != null) {
                                    TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
                                } else if (app != null) {
                                    TulipUtils.showToast(app, getString(R.string.network_error_retry));
                                } else if (getContext() != null) {
                                    TulipUtils.showToast(getContext(), getContext().getString(R.string.network_error_retry));
                                }
                            }
                        };
                        // A fresh response handler is built for each confirmed tap and handed to
                        // appLogout, whose success or failure overloads do the rest.
                        TULIP.getReporter().appLogout(callback);
                    }
                });
            }
        });

        accountMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: my account menu entered");
                trackEvent("Setting", "setting_account_menu");
                Intent intent = new Intent(activity, AccountActivity.class);
                activity.startActivity(intent);
            }
        });

        invitationMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: tulip gift menu entered");
                trackEvent("Friend", "setting_invite_menu");

                Intent intent = new Intent(activity, FriendsInvitationActivity.class);
                activity.startActivity(intent);
            }
        });

        TextView profileName = (TextView) rootView.findViewById(R.id.profile_name);
        // An empty nickname hides the name view instead of showing blank text.
        if (AppPreferences.getUserNick().length() > 0) {
            profileName.setText(AppPreferences.getUserNick());
            profileName.setVisibility(View.VISIBLE);
        } else {
            profileName.setVisibility(View.GONE);
        }

        // Gender 0 picks photo_man and any other value picks photo_woman. This drawable is the
        // placeholder while a URL loads, and the whole image when there is no URL.
        int dummyPhotoId = (AppPreferences.getUserGender() == 0) ? R.drawable.photo_man : R.drawable.photo_woman;
        // An empty URL skips loading altogether, shows the gender drawable and hides the auth
        // mark.
        if (profilePhotoUrl.length() > 0) {
            if (placeholderDrawable != null) {
                // Both branches center-crop the image from TulipUtils.resolveImageUrl and differ
                // only in the placeholder.
                glideManager
                        .load(TulipUtils.resolveImageUrl(profilePhotoUrl))
                        .centerCrop()
                        .placeholder(placeholderDrawable)
                        .into(profilePhoto);
            } else {
                glideManager
                        .load(TulipUtils.resolveImageUrl(profilePhotoUrl))
                        .centerCrop()
                        .placeholder(dummyPhotoId)
                        .into(profilePhoto);
            }

            // The mark shows only when both the stored show-mark setting and the selfie flag saved
            // by the photo callback are true.
            if (AppPreferences.getShowPhotoAuthMark() && AppPreferences.isSelfie()) {
                profilePhotoAuthMark.setVisibility(View.VISIBLE);
            } else {
                profilePhotoAuthMark.setVisibility(View.GONE);
            }
        } else {
            profilePhoto.setImageResource(dummyPhotoId);
            profilePhotoAuthMark.setVisibility(View.GONE);
        }


        // Counts how many of the essay, photo and info statuses are below 2. For example, essay 2,
        // photo 1 and info 0 give 2 steps left.
        int remainingSteps = 0;
        if (essayStatus < 2) {
            remainingSteps++;
        }
        if (photoStatus < 2) {
            remainingSteps++;
        }
        if (infoStatus < 2) {
            remainingSteps++;
        }

        TextView progressMessage = (TextView) rootView.findViewById(R.id.profile_progress_message);
        TextView signupButtonTitle = (TextView) rootView.findViewById(R.id.profile_signup_button_title);
        ImageView progressBar = (ImageView) rootView.findViewById(R.id.profile_progress_bar);

        // The count can only be 0 to 3, and each value has its own message and bar image. Zero
        // uses the waiting button title, and every other count uses the bench title.
        if (remainingSteps == 0) {
            progressMessage.setText(activity.getString(R.string.profile_progress_message_0_step));
            signupButtonTitle.setText(activity.getString(R.string.profile_signup_button_title_waiting));
            progressBar.setImageResource(R.drawable.progress_bar_complete);
        } else if (remainingSteps == 1) {
            progressMessage.setText(activity.getString(R.string.profile_progress_message_1_step));
            signupButtonTitle.setText(activity.getString(R.string.profile_signup_button_title_bench));
            progressBar.setImageResource(R.drawable.progress_bar_1_step);
        } else if (remainingSteps == 2) {
            progressMessage.setText(activity.getString(R.string.profile_progress_message_2_step));
            signupButtonTitle.setText(activity.getString(R.string.profile_signup_button_title_bench));
            progressBar.setImageResource(R.drawable.progress_bar_2_step);
        } else if (remainingSteps == 3) {
            progressMessage.setText(activity.getString(R.string.profile_progress_message_3_step));
            signupButtonTitle.setText(activity.getString(R.string.profile_signup_button_title_bench));
            progressBar.setImageResource(R.drawable.progress_bar_3_step);
        }

        // 101 and 108 are the states in which the profile is still under review
        LinearLayout progressWrapper = (LinearLayout) rootView.findViewById(R.id.profile_progress_wrapper);
        // The progress block and the profile row swap places: whenever one is visible, the other
        // is gone.
        if (userVerified == 101 || userVerified == 108) {
            progressWrapper.setVisibility(View.VISIBLE);
            profileMenu.setVisibility(View.GONE);
        } else {
            progressWrapper.setVisibility(View.GONE);
            profileMenu.setVisibility(View.VISIBLE);
        }

        TextView infoText = (TextView) rootView.findViewById(R.id.profile_info_text);
        LinearLayout infoWrapper = (LinearLayout) rootView.findViewById(R.id.profile_info_wrapper);
        LinearLayout infoNotificationWrapper = (LinearLayout) rootView.findViewById(R.id.profile_info_notification_wrapper);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        // At most one of infoWrapper and infoNotificationWrapper is shown. Statuses 101, 108 and
        // 11 show info text, 10 and 13 show neither, and any other value shows only the
        // notification prompt, and only while notifications are off.
        if (userVerified == 101) {
            // A non-empty stored request title takes precedence over the default bench message.
            if (AppPreferences.getProfileRequestTitle().length() > 0) {
                infoText.setText(AppPreferences.getProfileRequestTitle());
            } else {
                infoText.setText(activity.getString(R.string.profile_info_message_bench));
            }
            infoWrapper.setVisibility(View.VISIBLE);
            infoNotificationWrapper.setVisibility(View.GONE);
        } else if (userVerified == 108) {
            infoText.setText(activity.getString(R.string.profile_info_message_waiting));
            infoWrapper.setVisibility(View.VISIBLE);
            infoNotificationWrapper.setVisibility(View.GONE);
        } else if (userVerified == 10 || userVerified == 13) {
            infoText.setText("");
            infoWrapper.setVisibility(View.GONE);
            infoNotificationWrapper.setVisibility(View.GONE);
        } else if (userVerified == 11) {
            infoText.setText(activity.getString(R.string.profile_info_message_suspend));
            infoWrapper.setVisibility(View.VISIBLE);
            infoNotificationWrapper.setVisibility(View.GONE);
        } else {
            infoText.setText("");
            infoWrapper.setVisibility(View.GONE);
            if (!notificationManager.areNotificationsEnabled()) {
                // The prompt's listener is set only in this branch, and the prompt is visible only
                // while areNotificationsEnabled() returns false.
                infoNotificationWrapper.setOnClickListener(v -> onNotificationPromptClick(v));
                infoNotificationWrapper.setVisibility(View.VISIBLE);
            } else {
                infoNotificationWrapper.setVisibility(View.GONE);
            }
        }

        updateBadges();
    }

    /**
     * Does nothing unless the view exists and isAdded() is true. Counts at zero or below set the text
     * to "0" and hide the badge; flags 1, 2 and 3 match the hideNotification calls in the menu
     * handlers.
     */
    private void updateBadges() {
        if (rootView != null && isAdded()) {
            // A count above zero is written as its decimal value and shown; for example, 12 shows
            // "12".
            if (AppPreferences.getNotAnsweredCount() > 0) {
                ((TextView) rootView.findViewById(R.id.profile_not_answered_count)).setText(String.valueOf(AppPreferences.getNotAnsweredCount()));
                rootView.findViewById(R.id.profile_not_answered_count).setVisibility(View.VISIBLE);
            } else {
                ((TextView) rootView.findViewById(R.id.profile_not_answered_count)).setText("0");
                rootView.findViewById(R.id.profile_not_answered_count).setVisibility(View.GONE);
            }

            if (AppPreferences.getNewCommentCount() > 0) {
                ((TextView) rootView.findViewById(R.id.profile_new_manner_count)).setText(String.valueOf(AppPreferences.getNewCommentCount()));
                rootView.findViewById(R.id.profile_new_manner_count).setVisibility(View.VISIBLE);
            } else {
                ((TextView) rootView.findViewById(R.id.profile_new_manner_count)).setText("0");
                rootView.findViewById(R.id.profile_new_manner_count).setVisibility(View.GONE);
            }

            // The three flag badges are dots with no text and are only shown or hidden.
            if (AppPreferences.shouldShowNotification(1)) {
                rootView.findViewById(R.id.profile_email_auth_badge).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.profile_email_auth_badge).setVisibility(View.GONE);
            }

            if (AppPreferences.shouldShowNotification(2)) {
                rootView.findViewById(R.id.profile_search_setting_badge).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.profile_search_setting_badge).setVisibility(View.GONE);
            }

            if (AppPreferences.shouldShowNotification(3)) {
                rootView.findViewById(R.id.profile_phone_block_badge).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.profile_phone_block_badge).setVisibility(View.GONE);
            }

            // The invitation count follows the same rule as the two counts above.
            if (AppPreferences.getInvitationCount() > 0) {
                ((TextView) rootView.findViewById(R.id.profile_invitation_count)).setText(String.valueOf(AppPreferences.getInvitationCount()));
                rootView.findViewById(R.id.profile_invitation_count).setVisibility(View.VISIBLE);
            } else {
                ((TextView) rootView.findViewById(R.id.profile_invitation_count)).setText("0");
                rootView.findViewById(R.id.profile_invitation_count).setVisibility(View.GONE);
            }
        }
    }
}
