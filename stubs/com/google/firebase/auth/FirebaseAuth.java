// Stand-in for the Firebase Auth client and a plain stand-in of the phone sign-in service:
// any non-blank code is accepted, no SMS is sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;
    private final Map<String, Long> createdAt = new HashMap<>(); // uid -> first sign-in time

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns a completed Task. A blank verification id or code fails it with a
     * FirebaseAuthException; otherwise the user for that verification id becomes the current user
     * (the uid is "uid_" plus the id's ASCII letters and digits).
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!(credential instanceof PhoneAuthCredential phone)) {
            return Tasks.forException(new FirebaseAuthException(
                    "ERROR_INVALID_CREDENTIAL", "Only phone credentials are supported."));
        }
        if (phone.verificationId == null || phone.verificationId.isBlank()) {
            return Tasks.forException(new FirebaseAuthException(
                    "ERROR_INVALID_VERIFICATION_ID", "The verification ID is missing."));
        }
        if (phone.smsCode == null || phone.smsCode.isBlank()) {
            return Tasks.forException(new FirebaseAuthException(
                    "ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid."));
        }
        String uid = "uid_" + phone.verificationId.replaceAll("[^A-Za-z0-9]", "");
        long created = createdAt.computeIfAbsent(uid, u -> System.currentTimeMillis());
        currentUser = new FirebaseUser(uid, new FirebaseUserMetadata(created));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** Signs out and forgets all users. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.currentUser = null;
            INSTANCE.createdAt.clear();
        }
    }
}
