package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for Realm's io.realm.RealmObjectSchema (part of the file-backed Realm replacement in
 * stubs/), working on the stored rows of one class.
 */
public class RealmObjectSchema {
    private final JsonArray rows;
    private final Map<String, Class<?>> addedTypes = new HashMap<>();

    RealmObjectSchema(JsonArray rows) {
        this.rows = rows;
    }

    /** Existing rows get null in the new field. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        addedTypes.put(fieldName, fieldType);
        for (JsonElement row : rows) {
            if (!row.getAsJsonObject().has(fieldName)) {
                row.getAsJsonObject().add(fieldName, null);
            }
        }
        return this;
    }

    /** Making a field required turns its nulls into the type's default: false, 0 or "". */
    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        if (!nullable) {
            Class<?> type = addedTypes.get(fieldName);
            JsonPrimitive empty = type == Boolean.class ? new JsonPrimitive(false)
                    : type == String.class ? new JsonPrimitive("") : new JsonPrimitive(0);
            for (JsonElement row : rows) {
                JsonElement value = row.getAsJsonObject().get(fieldName);
                if (value == null || value.isJsonNull()) {
                    row.getAsJsonObject().add(fieldName, empty);
                }
            }
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (JsonElement row : rows) {
            function.apply(new DynamicRealmObject((JsonObject) row));
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
