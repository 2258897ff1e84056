// Stand-in for the Firebase Realtime Database client: a read of one path, optionally limited.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final int limitToLast; // 0 = no limit

    Query(FirebaseDatabase database, List<String> path, int limitToLast) {
        this.database = database;
        this.path = List.copyOf(path);
        this.limitToLast = limitToLast;
    }

    /** Delivers the current value now and again after every write at, above or below this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    /** A completed Task holding the current snapshot. */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(database.snapshot(this));
    }
}
