package io.realm;

import com.google.gson.JsonObject;

/**
 * Stands for Realm's io.realm.RealmSchema (part of the file-backed Realm replacement in stubs/). A
 * class is in the schema once the file holds a table of it.
 */
public class RealmSchema {
    private final JsonObject tables;

    RealmSchema(JsonObject tables) {
        this.tables = tables;
    }

    public RealmObjectSchema get(String className) {
        return tables.has(className) ? new RealmObjectSchema(tables.getAsJsonArray(className)) : null;
    }
}
