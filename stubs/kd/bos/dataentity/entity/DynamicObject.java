// Stand-in for the platform's DynamicObject: a record of a named entity holding its properties.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** Reads a property; a dotted key walks through the referenced records, and a missing link gives null. */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return values.get(key);
        }
        DynamicObject ref = getDynamicObject(key.substring(0, dot));
        return ref == null ? null : ref.get(key.substring(dot + 1));
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** A missing collection reads as an empty one, kept on its record so that rows can be added to it. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (key.indexOf('.') < 0) {
            values.put(key, rows);
        }
        return rows;
    }

    /** A deep copy, as the stand-in store keeps and hands out records. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((key, value) -> copy.values.put(key, copyOf(value)));
        return copy;
    }

    private static Object copyOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        return value;
    }
}
