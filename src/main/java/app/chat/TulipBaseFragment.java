package app.chat;

/**
 * Base for the app's action dialogs: everything BaseDialogFragment keeps, plus a way for the
 * dialog to close itself once its action has finished.
 */
public class TulipBaseFragment extends BaseDialogFragment {

  /** Closes this dialog; skipped once it is no longer attached (a late network callback). */
  protected void dismissFragment () {
    // isAdded() is false both before the dialog is shown and after it is gone.
    if (isAdded()) {
      dismiss();
    }
  }
}
