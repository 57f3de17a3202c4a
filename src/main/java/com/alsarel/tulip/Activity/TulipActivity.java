/*
 * Shared base for the app's screens, handling lifecycle flags, analytics, the loading overlay and
 * toolbar setup. onCreate gets the TULIP application and Firebase Analytics, and registers the
 * application as an observer of this activity's lifecycle. onResume refreshes the logged-in user
 * on most screens; when the verified state has changed it moves the Firebase topic subscription
 * and may send the user to another screen. Subclasses call setContentView before a toolbar helper,
 * override loadContent and initViews, and call super.initViews first.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.util.Currency;

import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class TulipActivity extends AppCompatActivity {
  protected Toolbar toolbar;
  protected Button menuButton;
  protected Button backButton;

  public TULIP tulip;

  protected AppEventsLogger eventLogger;
  protected FirebaseAnalytics firebaseAnalytics;

  /**
   * getClass() gives the runtime subclass, so SuperChatActivity yields "SuperChat"; replace
   * removes every occurrence, so a name like "ActivityLogActivity" would yield "Log".
   */
  protected String screenName = getClass().getSimpleName().replace("Activity", "");
  /**
   * resumed is true between onResume and onPause, and stopped is true from onStop until the next
   * onCreate or onResume.
   */
  protected boolean resumed = false;
  protected boolean stopped = false;

  /**
   * Get the value of resumed. Not named isResumed, which is a final method of Activity in the
   * Android runtime that the tests run on.
   */
  public boolean isScreenResumed() {
    return resumed;
  }

  public void setLoading(boolean b) {
    // runOnUiThread runs at once on the UI thread and posts otherwise, so network callbacks can
    // call this from any thread.
    if (b ) {
      TulipUtils.hideKeyboard(this);
      runOnUiThread(new Runnable() {
        public void run() {
          TulipUtils.showLoadingOverlay(TulipActivity.this, getWindow().getDecorView());
        }
      });
    } else {
      runOnUiThread(new Runnable() {
        public void run() {
          TulipUtils.hideLoadingOverlay(getWindow().getDecorView());
        }
      });
    }
  }

  protected void logEvent(String action, String label) {
    logEventWithValue(action, label, -1);
  }

  protected void logEventWithValue(String action, String label, int count) {
    // The firebaseAnalytics field is passed as is, not through getFirebaseAnalytics, so it is set
    // only once onCreate has run.
    TulipUtils.sendAnalyticsEvent(null, getEventLogger(), action, label, AppPreferences.getUserGenderName(), count, firebaseAnalytics);
  }

  protected void logRevenue(float amount) {
    // BigDecimal.valueOf widens the float to double, so 1.1f is logged as 1.100000023841858; the
    // currency is always KRW.
    getEventLogger().logPurchase(java.math.BigDecimal.valueOf(amount), Currency.getInstance("KRW"));
  }

  private void refreshUser() {
    // should only be logged in if this executes

    final int previousUserState = AppPreferences.getUserVerified();
    if (AppPreferences.getUserMe() > 0 ) {
      TULIP.getReporter().getMyUser(new ResultCallback(){
        @Override public void onFail(TulipType body) {
          // A failure with a null body leaves the user logged in.
          if (body != null){
            TulipUtils.logoutUser(TulipActivity.this);
          }
        }
        @Override public void onSuccess(TulipType body) {
          // A null body logs out, but the code still goes on to the state comparison below.
          if (body == null) {
            Log.d("getMe", "null user return");
            TulipUtils.logoutUser(TulipActivity.this);
          }
          // new user state detected
          if (previousUserState != AppPreferences.getUserVerified()) {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Topic names are the verified values as strings, so going from 11 to 17 leaves topic
            // "11" and joins topic "17".
            messaging.unsubscribeFromTopic(String.valueOf(previousUserState));
            messaging.subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));
            // Only when the old state is in group9Ids does the screen change to the one for the
            // new state; any other change only moves the topic subscription.
            if (Constants.group9Ids.contains(previousUserState)){
              startActivity(TulipUtils.createIntentForState(AppPreferences.getUserVerified(), TulipActivity.this));
              finish();
            }
          }

        }
      });
    }
  }

  /**
   * Names must match exactly; these screens skip refreshUser in onResume.
   */
  private boolean isExemptScreen() {
    return (
        (screenName.contentEquals("Main")) ||
        (screenName.contentEquals("Welcome")) ||
        (screenName.contentEquals("BasicInfo")) ||
        (screenName.contentEquals("Blocked")) ||
        (screenName.contentEquals("Confirm")) ||
        (screenName.contentEquals("SMSSetting")) ||
        (screenName.contentEquals("Suspend")) ||
        (screenName.contentEquals("EditProfile")) ||
        (screenName.contentEquals("PhotoModify")) ||
        (screenName.contentEquals("AuthRequest")) ||
        (screenName.contentEquals("AuthSelect")) ||
        (screenName.contentEquals("EmailAuth")) ||
        (screenName.contentEquals("ProfileReport")) ||
        (screenName.contentEquals("SuperChat")) ||
        (screenName.contentEquals("BasicNotification")) ||
        (screenName.contentEquals("BasicLocation"))
    );
  }

  protected void initViews() {
    // The wrapper is optional; when a layout has one, tapping outside the inputs hides the
    // keyboard.
    View wrapper = (View) this.findViewById(R.id.layout_wrapper);
    if (wrapper != null) {
      wrapper.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          TulipUtils.hideKeyboard(TulipActivity.this);
        }
      });
    }
    TulipUtils.hideKeyboard(this);
  }
  protected void setToolbarTitle(String title) {
    setupToolbar(title, false, false);
  }
  protected void setToolbarWithButtons(String title, String backButtonText, String menuButtonText) {
    setupToolbar(title, true, true);
    // Clearing the background lets the text label show in place of any icon.
    backButton.setBackgroundResource(0);
    backButton.setText(backButtonText);
    menuButton.setBackgroundResource(0);
    menuButton.setText(menuButtonText);
  }
  protected void setToolbarWithBackButton(String title, String backButtonText, boolean isToolbarMenu) {
    setupToolbar(title, true, isToolbarMenu);
    backButton.setBackgroundResource(0);
    backButton.setText(backButtonText);
  }
  protected void setToolbar(String title, boolean hasBackButton) {
    setupToolbar(title, hasBackButton, false);
  }
  protected void setToolbarWithMenuIcon(String title, boolean hasBackButton, int resId) {
    setupToolbar(title, hasBackButton, true);
    menuButton.setBackgroundResource(resId);
  }
  protected void setToolbarWithMenuText(String title, boolean hasBackButton, String menuButtonText) {
    setupToolbar(title, hasBackButton, true);
    menuButton.setBackgroundResource(0);
    menuButton.setText(menuButtonText);
  }
  protected void setupToolbar(String title, boolean hasBackButton, boolean hasMenu) {
    // Without R.id.toolbar in the layout nothing here runs and backButton and menuButton stay
    // unassigned, so helpers such as setToolbarWithButtons need a toolbar.
    toolbar = (Toolbar) this.findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayShowTitleEnabled(false);

      ImageView titleImageView = (ImageView) toolbar.findViewById(R.id.toolbar_title_image);
      LinearLayout titleTextGroup = (LinearLayout) toolbar.findViewById(R.id.toolbar_title_group);
      TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);

      // Only the Main screen with an empty title shows the title image instead of text.
      if (TextUtils.isEmpty(title) && screenName.contentEquals("Main")) {
        titleImageView.setVisibility(View.VISIBLE);
        titleTextGroup.setVisibility(View.GONE);
      } else {
        titleTextView.setText(title);
        titleTextView.setSelected(true);
        titleTextGroup.setVisibility(View.VISIBLE);
        titleImageView.setVisibility(View.GONE);
      }

      if (hasBackButton) {
        backButton = (Button) toolbar.findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
          // Default back action; subclasses such as SuperChatActivity replace this listener after
          // the toolbar is set.
          @Override public void onClick(View v) { TulipActivity.this.onBackPressed(); }
        });

        RelativeLayout innerView = (RelativeLayout) this.findViewById(R.id.toolbar_back_button_wrapper);
        innerView.setOnClickListener(new View.OnClickListener() {
          // performClick reads backButton at click time, so taps on the wrapper reach whatever
          // listener the button holds then.
          @Override public void onClick(View v) { backButton.performClick(); }
        });

        innerView.setVisibility(View.VISIBLE);
      }

      if (hasMenu) {
        // No listener is attached to the menu button here; subclasses set it, and the wrapper
        // forwards taps to it.
        menuButton = (Button) toolbar.findViewById(R.id.toolbar_menu_button);
        RelativeLayout innerView = (RelativeLayout) toolbar.findViewById(R.id.toolbar_menu_button_wrapper);
        innerView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            menuButton.performClick();
          }
        });
        innerView.setVisibility(View.VISIBLE);
      }
    }
  }

  protected void setToolbarPostImage(int resource) {
    // Needs a toolbar set by an earlier setup call, as the toolbar field is used without a null
    // check.
    ImageView postImageView = (ImageView) toolbar.findViewById(R.id.toolbar_title_post_image);
    postImageView.setImageResource(resource);
    postImageView.setVisibility(View.VISIBLE);
  }

  protected void setupToolbarWithoutMenu(String title, boolean hasBackButton) {
    toolbar = (Toolbar) this.findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      // Unlike setupToolbar, this one also removes the action bar's elevation and never sets up a
      // menu button.
      getSupportActionBar().setElevation(0f);

      ImageView titleImageView = (ImageView) toolbar.findViewById(R.id.toolbar_title_image);
      LinearLayout titleTextGroup = (LinearLayout) toolbar.findViewById(R.id.toolbar_title_group);
      TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);

      if (TextUtils.isEmpty(title) && screenName.contentEquals("Main")) {
        titleImageView.setVisibility(View.VISIBLE);
        titleTextGroup.setVisibility(View.GONE);
      } else {
        titleTextView.setText(title);
        titleTextView.setSelected(true);
        titleTextGroup.setVisibility(View.VISIBLE);
        titleImageView.setVisibility(View.GONE);
      }

      if (hasBackButton) {
        backButton = (Button) toolbar.findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            TulipActivity.this.onBackPressed();
          }
        });

        RelativeLayout innerView = (RelativeLayout) this.findViewById(R.id.toolbar_back_button_wrapper);
        innerView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            backButton.performClick();
          }
        });
        innerView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The application class must be TULIP or this cast throws.
    tulip = (TULIP) getApplication();
    firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    stopped = false;
    String activity_name = getClass().getSimpleName();
    // Compares the full class name, so only InitialActivity and MainActivity call initOnce.
    if (activity_name.equals("InitialActivity") || activity_name.equals("MainActivity")) {
      TulipAmpli.initOnce(getApplicationContext());
    }
    // Every activity registers the same application object, which must be a LifecycleObserver.
    getLifecycle().addObserver(tulip);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d("test.lifecycle", this.getClass().getSimpleName() + " " + Integer.toHexString(System.identityHashCode(this)) + " " + "NEW_INTENT");
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The refresh runs before resumed is set to true.
    if (AppPreferences.getUserMe() > 0 && !isExemptScreen()) {
      refreshUser();
    }

    resumed = true;
    stopped = false;
  }

  /**
   * No-op default; subclasses that load data override it.
   */
  protected void loadContent() {}

  @Override
  protected void onStop() {
    super.onStop();
    stopped = true;
  }

  public AppEventsLogger getEventLogger() {
    // Created on first use and kept for this activity's lifetime.
    if (eventLogger == null) {
      eventLogger = AppEventsLogger.newLogger(this);
    }
    return eventLogger;
  }

  public FirebaseAnalytics getFirebaseAnalytics() {
    if (firebaseAnalytics == null) {
      firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    return firebaseAnalytics;
  }
}
