// Stand-in for the Firebase Auth client: base of the sign-in credentials (only phone exists here).
package com.google.firebase.auth;

public abstract class AuthCredential {
    AuthCredential() {}
}
