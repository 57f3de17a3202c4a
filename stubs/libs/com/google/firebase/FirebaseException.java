/*
 * Stand-in for Firebase's com.google.firebase.FirebaseException (firebase-common; Firebase Auth
 * is not served): the error the Firebase stand-ins report.
 */
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
