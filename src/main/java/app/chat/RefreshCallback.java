package app.chat;

import app.util.Callback;

/**
 * After the permission request, runs the fragment's onResume again, which reloads data and redraws.
 */
class RefreshCallback implements Callback {

    final ProfileFragment fragment;

    RefreshCallback(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete() {
        fragment.onResume();
    }
}
