package io.realm;

/**
 * Stands for Realm's io.realm.RealmObject (part of the file-backed Realm replacement in stubs/). An
 * object is managed once a Realm holds it, i.e. it came from a query or from copyToRealm.
 */
public abstract class RealmObject implements RealmModel {
    transient RealmStore store;

    public boolean isManaged() {
        return store != null;
    }

    public void deleteFromRealm() {
        store.delete(this);
    }
}
