package com.google.firebase.database;

/**
 * Stands for Firebase Realtime Database's com.google.firebase.database.DatabaseError (part of the
 * local-file replacement in stubs/, which reports none).
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
