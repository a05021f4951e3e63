// Stand-in for the platform's database: records kept in memory per entity name, stored and handed out as copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new HashMap<>();
    private static long lastId = 1_000_000L;

    /** Stores each record, replacing the one with the same id; a record without an id gets a new one. */
    public static synchronized void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (record.getLong("id") == 0L) {
                record.set("id", ++lastId);
            }
            ENTITIES.computeIfAbsent(record.getEntityName(), name -> new LinkedHashMap<>())
                    .put(record.getLong("id"), record.copy());
        }
    }

    /** The stored records of the entity that meet every filter. */
    public static synchronized List<DynamicObject> query(String entityName, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : ENTITIES.getOrDefault(entityName, Map.of()).values()) {
            boolean meets = true;
            for (QFilter filter : filters) {
                meets &= filter.test(record);
            }
            if (meets) {
                found.add(record.copy());
            }
        }
        return found;
    }

    public static synchronized void clear() {
        ENTITIES.clear();
    }
}
