/*
 * A start dialog for search that sizes its window to 80 % of the display width, centers it and
 * gives it a transparent background. The OK button logs a tracking event and opens
 * FilterSelectActivity for a result. Touches outside the dialog do not dismiss it.
 */
package app.chat;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.alsarel.tulip.Activity.FilterSelectActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.TulipAmpli;

public class SearchStartDialogFragment extends BaseDialogFragment {

  public static SearchStartDialogFragment newInstance () {

    SearchStartDialogFragment f = new SearchStartDialogFragment();
    return f;
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search_start_dialog, container, false);
  }

  @Override
  public void onDestroy () {
    super.onDestroy();
  }

  /**
   * Window size is reapplied on every resume, before super. On a display 1080 px wide, 1080 × 0.80
   * gives a width of 864 px, with height following the content.
   */
  @Override
  public void onResume () {

    Window w = getDialog().getWindow();

    Point size = new Point();
    Display d = w.getWindowManager().getDefaultDisplay();
    d.getSize(size);

    int s1 = (int)(size.x*0.80);
    w.setLayout(s1, ViewGroup.LayoutParams.WRAP_CONTENT);
    w.setGravity (Gravity.CENTER);
    // Replaces the default dialog window background with a transparent one.
    w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    super.onResume();
  }

  @Override
  public void onViewCreated (View v, Bundle savedInstanceState) {

    super.onViewCreated(v, savedInstanceState);

    Button b = (Button) v.findViewById(R.id.ok_button);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View view) {

        TulipAmpli.track("search: edit filter started");
        // Started from the host activity and not the fragment, so the result goes to the
        // activity's onActivityResult.
        Intent i = new Intent(activity, FilterSelectActivity.class);
        // request code for the filter selection result
        activity.startActivityForResult(i, 1114);
      }
    });
    // This only covers touches outside the dialog; the back key still goes through normal dialog
    // cancel handling.
    getDialog().setCanceledOnTouchOutside(false);
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
