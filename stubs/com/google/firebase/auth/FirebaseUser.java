// Stand-in for the Firebase Auth client: the signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final FirebaseUserMetadata metadata;

    FirebaseUser(String uid, FirebaseUserMetadata metadata) {
        this.uid = uid;
        this.metadata = metadata;
    }

    public String getUid() {
        return uid;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }
}
