/*
 * A base class for ordinary fragments with the same activity-bound helpers as the dialog base: it
 * keeps the host TulipActivity, a Glide manager and the application object. It adds readiness
 * checks and registers the application as an observer of this fragment's lifecycle. Subclasses are
 * expected to assign rootView in onCreateView, which isViewReady depends on.
 */
package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.bumptech.glide.RequestManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alsarel.tulip.Activity.TulipActivity;
import com.alsarel.tulip.TULIP;
import app.util.AppPreferences;
import app.util.TulipUtils;

public class BaseFragment extends Fragment {


  /**
   * Left null here; subclasses set it when they inflate their view.
   */
  protected View rootView;
  protected TulipActivity activity;
  protected TULIP app;

  /** current screen name
   *  generated from child class name
   *  like SearchResultFragment -> SearchResult */

  protected String screenName = getClass().getSimpleName().replace("Fragment", "");

  protected RequestManager glideManager;


  protected void closeActivity () {
    if (activity != null && isAdded()) {
      activity.finish();
    }
  }

  protected AppEventsLogger getEventLogger () {
    return activity.getEventLogger();
  }

  protected FirebaseAnalytics getAnalytics () {
    return activity.getFirebaseAnalytics();
  }


  /**
   * Either condition is enough, so this can be true after detach when app was set earlier.
   */
  public boolean isAppReady () {
    return app != null || getActivity() != null;
  }

  /**
   * Needs both attachment and an assigned rootView, so it stays false until the subclass inflates
   * its view.
   */
  public boolean isViewReady () {
    return isAdded() && rootView != null;
  }

  /**
   * Unlike the dialog version, this only hides the keyboard and sets the activity's loading flag;
   * no overlay is drawn.
   */
  protected void setFullscreen (boolean on) {

    if (isAdded()) {
      TulipUtils.hideKeyboard(activity);
      activity.setLoading(on);
    }
  }


  protected void trackEvent (String category, String action) {
    logEvent(category,action,-1);
  }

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

    if (app == null) {
      app = (TULIP) activity.getApplication();
    }

    // The application is added as an observer on each onCreate, so it receives this fragment's
    // lifecycle events.
    getLifecycle().addObserver(app);
  }


}
