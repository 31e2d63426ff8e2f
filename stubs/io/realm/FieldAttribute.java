package io.realm;

/**
 * Stands for Realm's io.realm.FieldAttribute (part of the file-backed Realm replacement in stubs/);
 * the migration passes none.
 */
public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
