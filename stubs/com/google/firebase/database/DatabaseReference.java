package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands for Firebase Realtime Database's com.google.firebase.database.DatabaseReference (part of
 * the local-file replacement in stubs/): a value listener gets the node as the file holds it, on
 * the main thread, when it is added while the database is online.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;
    private final Set<ValueEventListener> listeners = ConcurrentHashMap.newKeySet();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listeners.add(listener);
        if (database.online) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listeners.contains(listener)) {
                    listener.onDataChange(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1),
                            database.read(path)));
                }
            });
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }
}
