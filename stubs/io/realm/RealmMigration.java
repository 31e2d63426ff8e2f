package io.realm;

/**
 * Stands for Realm's io.realm.RealmMigration (part of the file-backed Realm replacement in stubs/):
 * run when a Realm file was written with a lower schema version than the configuration's.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
