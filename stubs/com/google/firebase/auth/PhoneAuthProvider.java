// Stand-in for the Firebase Auth client: makes phone credentials.
package com.google.firebase.auth;

public class PhoneAuthProvider {
    private PhoneAuthProvider() {}

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }
}
