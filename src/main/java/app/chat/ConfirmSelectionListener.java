/*
 * Dialog button handler that forwards any button press to the fragment's confirmSelectionAndOpen,
 * which starts the free-card open requests.
 */
package app.chat;

import android.content.DialogInterface;

class ConfirmSelectionListener implements DialogInterface.OnClickListener {
    final TargetCardFragment fragment;

    ConfirmSelectionListener(TargetCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.confirmSelectionAndOpen();
    }
}
