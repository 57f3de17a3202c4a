/*
 * Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth (not served): signs in with
 * a phone credential. Only the code "sent" for the credential's verification id is accepted
 * (see PhoneAuthProvider); anything else fails with FirebaseAuthInvalidCredentialsException.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Takes only a phone credential here; Firebase's signInWithCredential accepts any
     * AuthCredential and completes asynchronously.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber;
        try {
            phoneNumber = PhoneAuthProvider.getInstance().check(credential);
        } catch (FirebaseAuthInvalidCredentialsException e) {
            return Tasks.forException(e);
        }
        final FirebaseUser user = new FirebaseUser(phoneNumber);
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
