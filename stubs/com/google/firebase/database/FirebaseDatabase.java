package com.google.firebase.database;

import android.app.ActivityThread;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands for Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase (a small
 * replacement in stubs/): the database is a local JSON file, at the path the system property
 * "firebase.database.file" gives, else "firebase-database.json" in the app's files directory.
 * A missing file is an empty database.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    volatile boolean online = true;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public void goOnline() {
        online = true;
    }

    public void goOffline() {
        online = false;
    }

    /** The node at the slash-separated path, or null. */
    JsonElement read(String path) {
        String property = System.getProperty("firebase.database.file");
        File file = property != null ? new File(property)
                : new File(ActivityThread.currentApplication().getFilesDir(), "firebase-database.json");
        if (!file.exists()) {
            return null;
        }
        try {
            JsonElement node = JsonParser.parseString(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String key : path.split("/")) {
                node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            }
            return node;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
