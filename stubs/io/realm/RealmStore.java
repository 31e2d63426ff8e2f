/*
 * One store is shared per file path and counted by open and close. Reads go through cached objects
 * built by reflection. beginTransaction takes a lock that commitTransaction or cancelTransaction
 * releases, and it snapshots the tables so that a cancel can roll back to them.
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Part of the file-backed Realm replacement in stubs/ (stands for Realm's storage engine): the objects
 * of one Realm file. They stay in memory while a Realm on the file is open, and the file is written
 * as JSON ({"schemaVersion": n, "tables": {class name: [rows]}}) at each commit, so they outlast a
 * restart. The stored fields of a model class are the realmGet$/realmSet$ pairs of its generated
 * *RealmProxyInterface.
 */
final class RealmStore {
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, Map<String, Method[]>> FIELDS = new HashMap<>();
    private static final Gson GSON = new Gson();

    private final File file;
    private final long schemaVersion;
    private JsonObject tables = new JsonObject();
    private final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private JsonObject beforeTransaction;
    private int openCount;
    /** Bumped whenever the stored objects may have changed; RealmResults query again after it. */
    int version;
    // By identity: RealmResults are lists, and two of them with equal rows are still two listeners.
    final Set<RealmResults<?>> listening = Collections.newSetFromMap(new IdentityHashMap<>());

    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = OPEN.get(config.file.getPath());
        if (store == null) {
            store = new RealmStore(config);
            OPEN.put(config.file.getPath(), store);
        }
        store.openCount++;
        return store;
    }

    static synchronized void close(RealmStore store) {
        if (--store.openCount == 0) {
            OPEN.remove(store.file.getPath());
        }
    }

    private RealmStore(RealmConfiguration config) {
        file = config.file;
        schemaVersion = config.schemaVersion;
        if (file.exists()) {
            try {
                JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                tables = root.getAsJsonObject("tables");
                long stored = root.get("schemaVersion").getAsLong();
                // A file whose stored version is higher than the configuration's opens here
                // without error, whereas Realm refuses to open with a schema version lower than
                // the file's.
                if (stored < schemaVersion && config.migration != null) {
                    config.migration.migrate(new DynamicRealm(tables), stored, schemaVersion);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        save();
    }

    synchronized List<RealmObject> rows(Class<?> clazz) {
        List<RealmObject> rows = objects.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            JsonArray stored = tables.getAsJsonArray(clazz.getSimpleName());
            if (stored != null) {
                for (JsonElement row : stored) {
                    RealmObject object = newInstance(clazz);
                    for (Map.Entry<String, Method[]> field : fields(clazz).entrySet()) {
                        JsonElement value = row.getAsJsonObject().get(field.getKey());
                        if (value != null && !value.isJsonNull()) {
                            invoke(field.getValue()[1], object,
                                    GSON.fromJson(value, field.getValue()[0].getReturnType()));
                        }
                    }
                    object.store = this;
                    rows.add(object);
                }
            }
            objects.put(clazz, rows);
        }
        return rows;
    }

    /**
     * No write transaction is checked here, while Realm's copyToRealm throws IllegalStateException
     * outside one.
     */
    synchronized <E extends RealmModel> E add(E object) {
        RealmObject copy = (RealmObject) copy(object);
        copy.store = this;
        rows(object.getClass()).add(copy);
        version++;
        return (E) copy;
    }

    synchronized void delete(RealmObject object) {
        List<RealmObject> rows = rows(object.getClass());
        for (int i = 0; i < rows.size(); i++) {
            // By identity: model classes define equals by their own keys.
            if (rows.get(i) == object) {
                rows.remove(i);
                break;
            }
        }
        // Clearing the store makes isManaged false, whereas in Realm a deleted object stays
        // managed and only isValid turns false.
        object.store = null;
        version++;
    }

    <E extends RealmModel> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        for (Method[] accessors : fields(object.getClass()).values()) {
            invoke(accessors[1], copy, invoke(accessors[0], object));
        }
        return copy;
    }

    /** The stored field values of an object, in field-name order. */
    Object[] values(Object object) {
        List<Object> values = new ArrayList<>();
        for (Method[] accessors : fields(object.getClass()).values()) {
            values.add(invoke(accessors[0], object));
        }
        return values.toArray();
    }

    Object get(Object object, String field) {
        return invoke(fields(object.getClass()).get(field)[0], object);
    }

    void beginTransaction() {
        writeLock.lock();
        beforeTransaction = toJson();
    }

    void commitTransaction() {
        List<RealmResults<?>> toNotify;
        synchronized (this) {
            save();
            version++;
            toNotify = new ArrayList<>(listening);
        }
        writeLock.unlock();
        for (RealmResults<?> results : toNotify) {
            results.postChanges();
        }
    }

    void cancelTransaction() {
        synchronized (this) {
            tables = beforeTransaction;
            objects.clear();
            version++;
        }
        writeLock.unlock();
    }

    private synchronized JsonObject toJson() {
        JsonObject json = tables.deepCopy();
        for (Map.Entry<Class<?>, List<RealmObject>> table : objects.entrySet()) {
            JsonArray rows = new JsonArray();
            for (RealmObject object : table.getValue()) {
                JsonObject row = new JsonObject();
                for (Map.Entry<String, Method[]> field : fields(table.getKey()).entrySet()) {
                    row.add(field.getKey(), GSON.toJsonTree(invoke(field.getValue()[0], object)));
                }
                rows.add(row);
            }
            json.add(table.getKey().getSimpleName(), rows);
        }
        return json;
    }

    private void save() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", schemaVersion);
        root.add("tables", toJson());
        try {
            Files.write(file.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Field name -> {getter, setter}, from the model's generated *RealmProxyInterface. */
    private static synchronized Map<String, Method[]> fields(Class<?> clazz) {
        Map<String, Method[]> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new TreeMap<>();
            for (Class<?> type : clazz.getInterfaces()) {
                if (type.getName().endsWith("RealmProxyInterface")) {
                    for (Method getter : type.getMethods()) {
                        if (getter.getName().startsWith("realmGet$")) {
                            String name = getter.getName().substring("realmGet$".length());
                            fields.put(name, new Method[]{getter,
                                    getMethod(type, "realmSet$" + name, getter.getReturnType())});
                        }
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    private static Method getMethod(Class<?> type, String name, Class<?> parameter) {
        try {
            return type.getMethod(name, parameter);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            return (RealmObject) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
