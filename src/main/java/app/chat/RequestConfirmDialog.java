/*
 * Shows a centered confirmation dialog with OK and Cancel buttons. OK calls
 * ConfirmListener.onConfirm and then closes the dialog, while Cancel only closes it. The listener
 * comes either from the constructor or, in onAttach, from a host context that implements
 * ConfirmListener. It is cleared again in onDetach.
 */
package app.chat;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.alsarel.tulip.R;

public class RequestConfirmDialog extends TulipBaseFragment {

  private RequestConfirmDialog.ConfirmListener listener;

  /**
   * The listener is kept only in a field. An instance created through the no-arg constructor gets
   * one only through onAttach.
   */
  public RequestConfirmDialog(ConfirmListener listener) {
    this.listener = listener;
  }

  public RequestConfirmDialog() {
  }

  public interface ConfirmListener {
    void onConfirm();
  }

  public static RequestConfirmDialog newInstance(ConfirmListener listener) {
    return new RequestConfirmDialog(listener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_faq2_request_confirm_dialog, container, false);
    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host context that implements the interface replaces any listener passed to the
    // constructor.
    if (context instanceof ConfirmListener) {
      listener = (ConfirmListener) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onResume() {
    // Sizes the dialog window to 80% of the display width before resuming. For example, a
    // 1080-pixel-wide display gives 864 pixels.
    Window window = getDialog().getWindow();
    Point size = new Point();
    Display display = window.getWindowManager().getDefaultDisplay();
    display.getSize(size);
    int width = (int) (size.x * 0.8);
    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setGravity(android.view.Gravity.CENTER);
    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    super.onResume();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
    Button okButton = (Button) view.findViewById(R.id.ok_button);

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        RequestConfirmDialog.this.dismiss();
      }
    });

    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The check matters because the listener is null when neither the constructor nor the host
        // supplied one.
        if (listener != null) {
          listener.onConfirm();
        }
        RequestConfirmDialog.this.dismiss();
      }
    });

    // Only the buttons close the dialog; tapping outside it does not.
    getDialog().setCanceledOnTouchOutside(false);
  }
}
