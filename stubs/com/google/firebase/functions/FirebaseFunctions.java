// Stand-in for the Firebase callable Functions client, plus a plain stand-in of the app's server:
// each callable is answered in-process by a handler registered with serve().
package com.google.firebase.functions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFunctions {
    /** Answers one callable: returns its result or throws the error the caller should get. */
    @FunctionalInterface
    public interface Handler {
        Object handle(Object data) throws FirebaseFunctionsException;
    }

    private static final Map<String, FirebaseFunctions> instances = new ConcurrentHashMap<>();
    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    private FirebaseFunctions() {}

    /** One client per region; all regions share the same handlers. */
    public static FirebaseFunctions getInstance(String region) {
        return instances.computeIfAbsent(region, r -> new FirebaseFunctions());
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    /** Makes handler answer the callable called name (replacing any earlier one). */
    public static void serve(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** Removes all handlers. */
    public static void reset() {
        handlers.clear();
    }

    static Handler handler(String name) {
        return handlers.get(name);
    }
}
