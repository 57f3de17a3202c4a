/*
 * Stand-in for Firebase Installations' com.google.firebase.installations.FirebaseInstallations
 * (not served; its server can't be reached): the app installation's id, made once per process.
 * Deleting it drops the id, so the next id (and the messaging token made for it) is new.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstallations {

    private static final FirebaseInstallations instance = new FirebaseInstallations();

    private String id;

    private FirebaseInstallations() {}

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    /** 22 characters, as Firebase installation ids are. */
    public synchronized Task<String> getId() {
        if (id == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        // Already complete here; the real task may finish later.
        return Tasks.forResult(id);
    }

    public synchronized Task<Void> delete() {
        id = null;
        return Tasks.forResult(null);
    }
}
