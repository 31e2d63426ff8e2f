package tv.renlera.fxconverter.ad;

import androidx.collection.SimpleArrayMap;

import io.realm.RealmModel;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Takes a list's changes by position (changed, inserted and removed items) or a whole new list.
 */
public interface DataBindable<T extends RealmModel> {
    void changeItems(SimpleArrayMap<Integer, T> changedMap);
    void insertItems(LinkedHashMap<Integer, T> insertedMap);
    void removeItems(List<Integer> indexList);
    void resetItems(List<T> items);
}
