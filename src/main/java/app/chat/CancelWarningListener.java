/*
 * Dialog button handler: sets result code 5556 on the fragment's activity, then closes it through
 * the fragment, whichever button was pressed.
 */
package app.chat;

import android.content.DialogInterface;

class CancelWarningListener implements DialogInterface.OnClickListener {
    final TargetCardFragment fragment;

    CancelWarningListener(TargetCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.activity.setResult(5556);
        fragment.closeActivity();
    }
}
