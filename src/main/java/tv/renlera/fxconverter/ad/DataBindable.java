package tv.renlera.fxconverter.ad;

import androidx.collection.SimpleArrayMap;

import io.realm.RealmModel;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Accepts adapter data in several shapes, keyed or listed by integer ids.
 */
public interface DataBindable<T extends RealmModel> {
    void setItems(SimpleArrayMap<Integer, T> items);
    void setItemMap(LinkedHashMap<Integer, T> map);
    void setItemIds(List<Integer> ids);
    void addItems(List<T> items);
}
