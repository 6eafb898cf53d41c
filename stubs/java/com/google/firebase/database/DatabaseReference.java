package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for a Firebase Realtime Database reference: a path in FirebaseDatabase's store.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Task comes back finished; Firebase completes it once the server commits the write.
     */
    public Task<Void> setValue(Object value) {
        if (value == null) {
            database.values.remove(path);
        } else {
            database.values.put(path, value);
        }
        return Tasks.forResult(null);
    }
}
