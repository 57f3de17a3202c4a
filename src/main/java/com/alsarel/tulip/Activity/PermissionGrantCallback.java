/*
 * Wraps a BasicNotificationActivity as a Callback whose completion runs finishSignup on that
 * activity.
 */
package com.alsarel.tulip.Activity;

import app.util.Callback;

class PermissionGrantCallback implements Callback {
    final BasicNotificationActivity activity;

    PermissionGrantCallback(BasicNotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete() {
        activity.finishSignup();
    }
}
