package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Realtime Database (a cloud service that can't be had here): values written
 * through a DatabaseReference are kept in memory under their path ("A/B/C"), where a run reads them
 * back.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    public final Map<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
