/*
 * Reads are cached per store version, and listeners compare the last delivered snapshot with a
 * fresh query.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Stands for Realm's io.realm.RealmResults (part of the file-backed Realm replacement in stubs/): a
 * live list that runs its query again after each change of the Realm. Listeners are called on the
 * looper of the thread that added them, after a commit that changed the list, with the change set
 * since the last call.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    private final Supplier<List<E>> query;
    private List<E> rows;
    private int rowsVersion = -1;

    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners =
            new CopyOnWriteArrayList<>();
    private Handler handler;
    private List<E> shown;
    private List<Object[]> shownValues;

    RealmResults(Realm realm, Supplier<List<E>> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        synchronized (realm.store) {
            // A commit from any thread is seen here at once, whereas Realm shows another thread's
            // commits only after this thread's Realm refreshes.
            if (rowsVersion != realm.store.version) {
                rows = query.get();
                rowsVersion = realm.store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over a snapshot, so changing the objects while iterating moves nothing. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, () -> new ArrayList<>(rows()));
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, () -> RealmQuery.sort(realm, new ArrayList<>(rows()),
                new String[]{fieldName}, new Sort[]{sortOrder}));
    }

    /**
     * No write transaction is required here, unlike Realm, which throws IllegalStateException
     * outside one.
     */
    public boolean deleteAllFromRealm() {
        for (E object : new ArrayList<>(rows())) {
            ((RealmObject) object).deleteFromRealm();
        }
        return true;
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (handler == null) {
            handler = new Handler(Looper.myLooper());
            shown = new ArrayList<>(rows());
            shownValues = values(shown);
            synchronized (realm.store) {
                realm.store.listening.add(this);
            }
        }
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        synchronized (realm.store) {
            realm.store.listening.remove(this);
        }
        handler = null;
    }

    void postChanges() {
        Handler target = handler;
        if (target != null) {
            target.post(this::deliverChanges);
        }
    }

    private void deliverChanges() {
        if (listeners.isEmpty() || realm.isClosed()) {
            return;
        }
        List<E> now = new ArrayList<>(rows());
        List<Object[]> nowValues = values(now);
        OrderedCollectionChangeSet changeSet =
                OrderedCollectionChangeSet.between(shown, shownValues, now, nowValues);
        shown = now;
        shownValues = nowValues;
        if (changeSet.isEmpty()) {
            return;
        }
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this, changeSet);
        }
    }

    private List<Object[]> values(List<E> objects) {
        List<Object[]> values = new ArrayList<>();
        for (E object : objects) {
            values.add(realm.store.values(object));
        }
        return values;
    }
}
