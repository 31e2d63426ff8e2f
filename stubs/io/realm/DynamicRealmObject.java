package io.realm;

import com.google.gson.JsonObject;

/**
 * Stands for Realm's io.realm.DynamicRealmObject (part of the file-backed Realm replacement in
 * stubs/): one stored row, seen by field name during a migration.
 */
public class DynamicRealmObject {
    private final JsonObject row;

    DynamicRealmObject(JsonObject row) {
        this.row = row;
    }

    public void setBoolean(String fieldName, boolean value) {
        row.addProperty(fieldName, value);
    }
}
