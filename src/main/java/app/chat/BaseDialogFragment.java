/*
 * A dialog base class that keeps the host as a TulipActivity from onAttach, builds a Glide request
 * manager bound to it, and looks up the application object in onCreate. Subclasses then use
 * helpers that all go through that activity: analytics events sent through its event logger and
 * Firebase instance, finishing it, and a loading state with an overlay drawn over the dialog's own
 * window. Helpers that reach activity without a null check need onAttach to have run first.
 * onResume and onStop write lifecycle lines under the "test.lifecycle" tag.
 */
package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.bumptech.glide.RequestManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alsarel.tulip.Activity.TulipActivity;
import com.alsarel.tulip.TULIP;
import app.util.AppPreferences;
import app.util.TulipUtils;

public class BaseDialogFragment extends DialogFragment {


  protected View view;
  protected TulipActivity activity;
  protected TULIP app;

  /** current screen name
   *  generated from child class name
   *  like SearchResultFragment -> SearchResult */

  protected String screenName = getClass().getSimpleName().replace("Fragment", "");

  /**
   * Assigned in onAttach, so it is null until the fragment is attached.
   */
  protected RequestManager glideManager;


  @Override
  public void onResume () {
    Log.d ("test.lifecycle", String.format("[x] %s resumed.", getClass().getSimpleName()));
    super.onResume();
  }

  @Override
  public void onStop () {
    Log.d ("test.lifecycle", String.format("[ ] %s stopped.", getClass().getSimpleName()));
    super.onStop();
  }

  /**
   * Does nothing before attach or after detach, so it can be called at any point without finishing
   * a host that is gone.
   */
  protected void closeActivity () {
    if (activity != null && isAdded()) {
      activity.finish();
    }
  }

  /**
   * Reads activity with no null check, so calling this or getAnalytics before onAttach throws a
   * NullPointerException.
   */
  protected AppEventsLogger getEventLogger () {
    return activity.getEventLogger();
  }

  protected FirebaseAnalytics getAnalytics () {
    return activity.getFirebaseAnalytics();
  }

  /**
   * Besides the activity's loading flag, this shows or hides an overlay on the dialog's decor
   * view, so the overlay covers the dialog window and not just the activity behind it.
   */
  protected void setFullscreen (boolean on) {

    if (isAdded()) {
      TulipUtils.hideKeyboard(activity);
      activity.setLoading(on);

      if (on) {
        // getDialog() is read when the posted Runnable runs, not when it is posted.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run () {
            TulipUtils.showLoadingOverlay(activity, getDialog().getWindow().getDecorView());
          }
        });
      } else {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run () {
            TulipUtils.hideLoadingOverlay(getDialog().getWindow().getDecorView());
          }
        });
      }
    }
  }


  /**
   * Passes -1 as the numeric argument of logEvent.
   */
  protected void trackEvent (String category, String action) {
    logEvent(category,action,-1);
  }

  /**
   * The first argument is null, and the user gender name from AppPreferences goes with every
   * event.
   */
  protected void logEvent (String category, String action, int i) {
    TulipUtils.sendAnalyticsEvent(null, getEventLogger(), category,action, AppPreferences.getUserGenderName(), i, getAnalytics());
  }

  @Override
  public void onAttach (Context context) {
    super.onAttach(context);
    // A host that is not a TulipActivity makes this cast throw ClassCastException.
    activity = (TulipActivity) context;
    glideManager = Glide.with(activity);
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Only looks up the application when app is still unset, so a value that already exists is
    // kept.
    if (app == null) {
      app = (TULIP) activity.getApplication();
    }
  }
}
