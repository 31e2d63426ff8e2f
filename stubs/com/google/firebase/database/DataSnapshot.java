package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Stands for Firebase Realtime Database's com.google.firebase.database.DataSnapshot (part of the
 * local-file replacement in stubs/): one node of the JSON file.
 */
public class DataSnapshot {
    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null && !value.isJsonNull();
    }

    /** Maps the node onto the class's fields by name; null when the node is absent. */
    public <T> T getValue(Class<T> valueType) {
        return exists() ? new Gson().fromJson(value, valueType) : null;
    }
}
