package io.realm;

/**
 * Stands for Realm's io.realm.Sort (part of the file-backed Realm replacement in stubs/).
 */
public enum Sort {
    ASCENDING, DESCENDING
}
