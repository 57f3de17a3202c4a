/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager. The login stand-in opens no
 * Facebook screen, so no activity result is ever Facebook's to handle: onActivityResult answers
 * false. It stays the handle a login callback is registered with (LoginManager.registerCallback).
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** True if the result was Facebook's and was handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
