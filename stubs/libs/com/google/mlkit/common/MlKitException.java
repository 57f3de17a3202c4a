/*
 * Stand-in for ML Kit's com.google.mlkit.common.MlKitException (ML Kit common): the error that
 * the ML Kit stand-in classes report, with a numeric error code (3 = invalid argument).
 */
package com.google.mlkit.common;

/**
 * Unlike ML Kit's class, this has no named error-code constants.
 */
public class MlKitException extends Exception {

    private final int errorCode;

    public MlKitException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
