// Stand-in for the Firebase Realtime Database client: an in-memory tree, no server.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Listener calls are posted to the Android main looper, like the real client does. Without a main
 * looper (plain JVM) they run on the calling thread before the call returns, in the order they
 * were made, also when a listener itself writes.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final ThreadLocal<ArrayDeque<Runnable>> inlineQueue = new ThreadLocal<>();

    private Object root; // see Nodes: a tree that is copied, never changed, on write
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Nodes.split(path));
    }

    /** Clears the tree and drops all listeners, including deliveries already posted. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.root = null;
            for (Registration r : INSTANCE.registrations) r.active = false;
            INSTANCE.registrations.clear();
        }
    }

    synchronized DataSnapshot snapshot(Query query) {
        Object node = Nodes.get(root, query.path, 0);
        if (query.limitToLast > 0 && node instanceof TreeMap<?, ?> map && map.size() > query.limitToLast) {
            TreeMap<String, Object> last = new TreeMap<>(Nodes.KEY_ORDER);
            int skip = map.size() - query.limitToLast;
            for (var e : map.entrySet()) {
                if (skip-- <= 0) last.put((String) e.getKey(), e.getValue());
            }
            node = last;
        }
        String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
        return new DataSnapshot(key, node);
    }

    void write(List<String> path, Object value) {
        Object node = Nodes.normalize(value);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            root = Nodes.put(root, path, 0, node);
            for (Registration r : registrations) {
                if (Nodes.related(r.query.path, path)) events.add(r.delivery(snapshot(r.query)));
            }
        }
        deliver(events);
    }

    void addListener(Query query, ValueEventListener listener) {
        Runnable first;
        synchronized (this) {
            Registration r = new Registration(query, listener);
            registrations.add(r);
            first = r.delivery(snapshot(query));
        }
        deliver(List.of(first));
    }

    /** Removing through a query without a limit removes the listener from every query at that path. */
    synchronized void removeListener(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> {
            boolean match = r.listener.equals(listener) && r.query.path.equals(query.path)
                    && (query.limitToLast == 0 || query.limitToLast == r.query.limitToLast);
            if (match) r.active = false;
            return match;
        });
    }

    /** 9 base-36 digits of the time in ms, then 5 of a counter: later keys sort after earlier ones. */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            pushCount = 0;
        } else {
            pushCount++;
        }
        return pad(Long.toString(lastPushTime, 36), 9) + pad(Long.toString(pushCount, 36), 5);
    }

    private static String pad(String s, int width) {
        return "0".repeat(Math.max(0, width - s.length())) + s;
    }

    private static void deliver(List<Runnable> events) {
        Looper main = Looper.getMainLooper();
        if (main != null) {
            Handler handler = new Handler(main);
            for (Runnable event : events) handler.post(event);
            return;
        }
        ArrayDeque<Runnable> queue = inlineQueue.get();
        if (queue != null) { // a delivery further up this thread's stack runs these next
            queue.addAll(events);
            return;
        }
        queue = new ArrayDeque<>(events);
        inlineQueue.set(queue);
        try {
            while (!queue.isEmpty()) queue.poll().run();
        } finally {
            inlineQueue.remove();
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Calls the listener with snapshot, unless it was removed by then. */
        Runnable delivery(DataSnapshot snapshot) {
            return () -> {
                if (active) listener.onDataChange(snapshot);
            };
        }
    }
}
