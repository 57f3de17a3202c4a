/*
 * Confirms leaving the multiple-choice profile editor: on click it ignores which button fired and
 * calls the stored activity's onBackPressed.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;

class BackConfirmListener implements DialogInterface.OnClickListener {
    final ProfileModifyMultipleActivity activity;

    BackConfirmListener(ProfileModifyMultipleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.onBackPressed();
    }
}
