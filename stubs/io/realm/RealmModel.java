package io.realm;

/**
 * Stands for Realm's io.realm.RealmModel (part of the file-backed Realm replacement in stubs/): the
 * marker of the classes a Realm stores.
 */
public interface RealmModel {
}
