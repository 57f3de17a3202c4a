package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import analytics.EventLogger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alsarel.tulip.Activity.TulipActivity;
import com.alsarel.tulip.TULIP;
import util.AppState;
import util.Utils;

/**
 * Shared base for dialog fragments: keeps the host activity, application, Glide manager and
 * analytics helpers.
 */
public class BaseDialogFragment extends DialogFragment {


  protected View view;
  protected TulipActivity activity;
  protected TULIP app;

  /** current screen name
   *  generated from child class name
   *  like SearchResultFragment -> SearchResult */

  protected String screenName = getClass().getSimpleName().replace("Fragment", "");

  protected RequestManager glideManager;


  @Override
  public void R0 () {
    Log.d ("test.lifecycle", String.format("[x] %s resumed.", getClass().getSimpleName()));
    super.R0();
  }

  @Override
  public void U0 () {
    Log.d ("test.lifecycle", String.format("[ ] %s stopped.", getClass().getSimpleName()));
    super.U0();
  }

  protected void closeActivity () {
    // The finish is skipped once the fragment is no longer attached or before onAttach has set the
    // activity.
    if (activity != null && h0()) {
      activity.finish();
    }
  }

  protected EventLogger getSettings () {
    return activity.getEventLogger();
  }

  protected FirebaseAnalytics getAnalytics () {
    return activity.getFirebaseAnalytics();
  }

  protected void setFullscreen (boolean on) {

    if (h0()) {
      Utils.prepareForLoading(activity);
      activity.setLoading(on);

      if (on) {
        // Overlay changes touch the dialog window's views, so they are posted to the UI thread
        // whatever thread calls this.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run () {
            Utils.showLoadingOverlay(activity, Y1().getWindow().getDecorView());
          }
        });
      } else {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run () {
            Utils.hideLoadingOverlay(Y1().getWindow().getDecorView());
          }
        });
      }
    }
  }


  protected void trackEvent (String category, String action) {
    // -1 marks an event without a numeric value.
    logEvent(category,action,-1);
  }

  protected void logEvent (String category, String action, int i) {
    app.getDelegate();
    Utils.sendEvent(null, getSettings(), category,action, AppState.current(), i, getAnalytics());
  }

  @Override
  public void onAttach (Context context) {
    super.onAttach(context);
    // The host must be a TulipActivity; any other context throws ClassCastException.
    activity = (TulipActivity) context;
    glideManager = Glide.with(activity);
  }

  @Override
  public void w0 (Bundle savedInstanceState) {

    super.w0(savedInstanceState);

    // The application is looked up once, after onAttach has set activity.
    if (app == null) {
      app = (TULIP) activity.getApplication();
    }

    app.getDelegate();
  }
}
