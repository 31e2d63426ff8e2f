package io.realm;

/**
 * Stands for Realm's io.realm.OrderedRealmCollectionChangeListener (part of the file-backed Realm
 * replacement in stubs/): told on its thread's looper what a commit changed in a RealmResults.
 */
public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
