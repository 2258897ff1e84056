// Stand-in for the Firebase callable Functions client: a reference to one callable by name.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /**
     * Runs the handler served under this name on the calling thread and returns a completed Task:
     * its result, or a FirebaseFunctionsException (NOT_FOUND without a handler, INTERNAL when the
     * handler throws anything else).
     */
    public Task<HttpsCallableResult> call(Object data) {
        FirebaseFunctions.Handler handler = FirebaseFunctions.handler(name);
        if (handler == null) {
            return Tasks.forException(new FirebaseFunctionsException(
                    "NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null));
        }
        try {
            return Tasks.forResult(new HttpsCallableResult(handler.handle(data)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "INTERNAL";
            FirebaseFunctionsException internal = new FirebaseFunctionsException(
                    message, FirebaseFunctionsException.Code.INTERNAL, null);
            internal.initCause(e);
            return Tasks.forException(internal);
        }
    }
}
