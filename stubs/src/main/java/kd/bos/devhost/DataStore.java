// Stand-in for the host platform: the one in-memory store of the JVM behind the query, load, save and delete helpers.
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private DataStore() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        IDS.set(1_000_000L);
    }

    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    /** The entity's own stored record, else one of its sources' seen as the entity's ("sources" in its metadata). */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        DynamicObject own = table == null || pk == null ? null : table.get(normalizePk(pk));
        if (own != null) {
            return own;
        }
        for (String source : Metadata.form(entity).sources) {
            DynamicObject stored = find(source, pk);
            if (stored != null) {
                return view(entity, stored);
            }
        }
        return null;
    }

    /** The entity's own stored records, then those of its sources under other ids. */
    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>(TABLES.getOrDefault(entity, new LinkedHashMap<>()));
        Metadata.form(entity).sources.forEach(source -> all(source).forEach(r -> rows.putIfAbsent(normalizePk(r.getPkValue()), view(entity, r))));
        return new ArrayList<>(rows.values());
    }

    /** Saves the object: a new id where it has none, its values merged into the stored record. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        if (isEmptyPk(obj.getPkValue())) {
            obj.set("id", genLongId());
        }
        assignRowIds(obj);
        idsToReferences(obj);
        String entity = obj.getDataEntityType().getName();
        Map<Object, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        Object pk = normalizePk(obj.getPkValue());
        DynamicObject copy = copy(obj);
        DynamicObject stored = table.get(pk);
        if (stored == null) {
            table.put(pk, copy);
        } else {
            stored.getValues().putAll(copy.getValues());
        }
        return obj;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table != null && table.remove(normalizePk(pk)) != null;
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        if (stored == null) {
            return null;
        }
        DynamicObject loaded = copy(stored);
        loaded.getDataEntityState().setFromDatabase(true);
        return loaded;
    }

    /** A stored record of a view's source, seen as a record of the view ("sources" in the view's metadata). */
    private static DynamicObject view(String entity, DynamicObject stored) {
        DynamicObject row = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
        row.getValues().putAll(stored.getValues());
        return row;
    }

    public static Object normalizePk(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** A bare id set into a base data field (as the platform allows) is kept as a reference to that record. */
    private static void idsToReferences(DynamicObject obj) {
        for (Object o : obj.getDataEntityType().getProperties()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) o;
            Object v = obj.getValues().get(p.getName());
            if ("basedata".equals(p.getKind()) && v != null && !(v instanceof DynamicObject) && !isEmptyPk(v)) {
                obj.getValues().put(p.getName(), DynamicObject.reference(
                        kd.bos.entity.EntityMetadataCache.getDataEntityType(p.getRefEntity()), normalizePk(v)));
            }
        }
    }

    private static void assignRowIds(DynamicObject obj) {
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (isEmptyPk(row.getPkValue()) && !row.getValues().containsKey("fbasedataid")) {
                        row.set("id", genLongId());
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    /** A deep copy in which references keep only type and id, so reads see the stored record. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            target.getValues().put(e.getKey(), copyValue(e.getValue(), target));
        }
        return target;
    }

    private static Object copyValue(Object value, DynamicObject owner) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getPkValue() == null ? copy(ref) : DynamicObject.reference(ref.getDataEntityType(), ref.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                DynamicObject r = copy(row);
                copied.add(r);
            }
            return copied;
        }
        return value;
    }

}
