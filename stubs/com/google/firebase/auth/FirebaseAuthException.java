// Stand-in for the Firebase Auth client: a refused sign-in, with an error code such as
// "ERROR_INVALID_VERIFICATION_CODE".
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
