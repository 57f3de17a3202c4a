/*
 * Dialog that asks whether a university is attended or graduated from and hands the answer to a
 * SelectionListener. The two factory methods choose the form: newInstanceWithTitle sets
 * universityName, which hides the text field and routes the answer to onOptionSelected with the
 * stored position; newInstance leaves it null, so the text field shows and a non-empty trimmed
 * entry goes to onInputSubmitted. Either answer button calls submit with the graduated flag, and
 * submit dismisses the dialog after reporting, while Cancel dismisses it without telling the
 * listener.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alsarel.tulip.R;

/**
 * Asks whether a university is attended or graduated from. Opened with a university name it
 * answers for that list position; opened without one it first takes the name as typed text.
 */
public class UniversitySelectDialog extends BaseDialogFragment {

  public interface SelectionListener {
    void onOptionSelected(int targetPosition, boolean isGraduate);

    /**
     * Called only from the free-text form; the text arrives trimmed and never empty.
     */
    void onInputSubmitted(String text, boolean isGraduated);
  }

  private SelectionListener listener;
  private String universityName;
  /**
   * Stays -1 in the free-text form, where it is never sent.
   */
  private int targetPosition = -1;

  private EditText inputText;

  /** Free-text form: the name is typed in the dialog. A null listener falls back to the host. */
  public static UniversitySelectDialog newInstance(SelectionListener listener) {
    UniversitySelectDialog dialog = new UniversitySelectDialog();
    dialog.listener = listener;
    return dialog;
  }

  /** Form for a name picked from a list; the position comes back with the answer. */
  public static UniversitySelectDialog newInstanceWithTitle(SelectionListener listener, String universityName, int targetPosition) {
    UniversitySelectDialog dialog = newInstance(listener);
    dialog.universityName = universityName;
    dialog.targetPosition = targetPosition;
    return dialog;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A listener given to the factory takes precedence; the host is used only when none was given
    // and it implements the interface.
    if (listener == null && context instanceof SelectionListener) {
      listener = (SelectionListener) context;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_university_select_dialog, container, false);
  }

  @Override
  public void onResume() {
    Window window = getDialog().getWindow();
    Point size = new Point();
    Display display = window.getWindowManager().getDefaultDisplay();
    display.getSize(size);
    // The dialog takes 80% of the display width, e.g. 864 px on a 1080 px wide display, and its
    // height follows its content.
    window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
    window.setGravity(Gravity.CENTER);
    // A transparent window background means only the inflated layout's own background is drawn
    // around the content.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    super.onResume();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    TextView titleText = (TextView) view.findViewById(R.id.university_select_dialog_title);
    inputText = (EditText) view.findViewById(R.id.university_select_dialog_input);
    Button enrolledButton = (Button) view.findViewById(R.id.university_select_dialog_enrolled_button);
    Button graduatedButton = (Button) view.findViewById(R.id.university_select_dialog_graduated_button);
    Button cancelButton = (Button) view.findViewById(R.id.cancel_button);

    if (universityName != null) {
      titleText.setText(universityName);
      inputText.setVisibility(View.GONE);
    } else {
      titleText.setText(getString(R.string.university_select_dialog_input_title));
      inputText.setVisibility(View.VISIBLE);
    }

    // Enrolled answers false and Graduated answers true for the graduated flag of both callbacks.
    enrolledButton.setOnClickListener(v -> submit(false));
    graduatedButton.setOnClickListener(v -> submit(true));
    cancelButton.setOnClickListener(v -> dismiss());
  }

  private void submit(boolean isGraduated) {
    if (universityName != null) {
      // With no listener the answer is dropped, but the dialog still closes.
      if (listener != null) {
        listener.onOptionSelected(targetPosition, isGraduated);
      }
    } else {
      // Trimmed, so an entry of only spaces counts as empty.
      String text = inputText.getText().toString().trim();
      // An empty name is not an answer; the dialog stays open for the input.
      if (TextUtils.isEmpty(text)) {
        inputText.setError(getString(R.string.university_select_dialog_input_hint));
        return;
      }
      if (listener != null) {
        listener.onInputSubmitted(text, isGraduated);
      }
    }
    dismiss();
  }
}
