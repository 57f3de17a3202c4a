/*
 * Stand-in for Firebase Auth's com.google.firebase.auth.PhoneAuthProvider (not served). A
 * verification "sends" a 6-digit code by writing it to the log (tag FirebaseAuthStandIn, and
 * System.out) as the phone would show it, then answers onCodeSent with a new verification id.
 * Only that code signs in with that id; a new request for a number gives a new id and code.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final String TAG = "FirebaseAuthStandIn";
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    private final SecureRandom random = new SecureRandom();
    /** verification id -> {phone number, code} */
    private final Map<String, String[]> sent = new HashMap<>();

    private PhoneAuthProvider() {}

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    /** The app's answers to a verification request. */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Handed to onCodeSent. */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    /**
     * phoneNumber must be in E.164 form ("+" and country code). The timeout is how long the real
     * service waits for the SMS to arrive by itself; nothing arrives by itself here.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            final FirebaseAuthInvalidCredentialsException error = new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect. Please enter the phone number in E.164 format.");
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(error);
                }
            });
            return;
        }
        final String verificationId = "vid-" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (sent) {
            sent.put(verificationId, new String[] {phoneNumber, code});
        }
        String sms = "SMS to " + phoneNumber + ": " + code + " is your verification code.";
        Log.i(TAG, sms);
        System.out.println(TAG + ": " + sms);
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The phone number the credential proves; the id's code is used up by a correct try. */
    String check(PhoneAuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
        synchronized (sent) {
            String[] entry = sent.get(credential.getVerificationId());
            if (entry == null) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                        "The verification ID used to create the phone auth credential is invalid.");
            }
            if (!entry[1].equals(credential.getSmsCode())) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid.");
            }
            sent.remove(credential.getVerificationId());
            return entry[0];
        }
    }
}
