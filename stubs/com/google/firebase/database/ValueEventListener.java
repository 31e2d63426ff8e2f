package com.google.firebase.database;

/**
 * Stands for Firebase Realtime Database's com.google.firebase.database.ValueEventListener (part of
 * the local-file replacement in stubs/).
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
