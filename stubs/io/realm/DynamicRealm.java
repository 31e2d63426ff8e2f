package io.realm;

import com.google.gson.JsonObject;

/**
 * Stands for Realm's io.realm.DynamicRealm (part of the file-backed Realm replacement in stubs/): the
 * stored rows as read from the file, by class name, handed to a migration.
 */
public class DynamicRealm {
    private final JsonObject tables;

    DynamicRealm(JsonObject tables) {
        this.tables = tables;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(tables);
    }
}
