package io.realm.internal;

/**
 * Stands for Realm's io.realm.internal.RealmObjectProxy, the interface of Realm's generated proxy
 * classes (part of the file-backed Realm replacement in stubs/, which makes no proxies).
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
