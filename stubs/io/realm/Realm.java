package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for Realm's io.realm.Realm (part of the file-backed Realm replacement in stubs/; Realm's
 * native library does not load on the JVM). Each instance is a handle on the shared objects of its
 * file (RealmStore); a commit writes the file and tells the listening RealmResults.
 */
public class Realm {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm(RealmStore.open(defaultConfiguration));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, () -> (List<E>) new ArrayList<>(store.rows(clazz)));
    }

    public void beginTransaction() {
        store.beginTransaction();
    }

    public void commitTransaction() {
        store.commitTransaction();
    }

    public void cancelTransaction() {
        store.cancelTransaction();
    }

    /** Commits what the transaction did, or undoes it all when it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(store.add(object));
        }
        return managed;
    }

    /** A detached copy, holding the stored fields only. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return store.copy(realmObject);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(store.copy(object));
        }
        return copies;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (!closed) {
            closed = true;
            RealmStore.close(store);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
