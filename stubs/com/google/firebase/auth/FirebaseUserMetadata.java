// Stand-in for the Firebase Auth client: when a user was created.
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long creationTimestamp;

    FirebaseUserMetadata(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /** Milliseconds since the epoch of the user's first sign-in. */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }
}
