// Stand-in for the host platform: runs a query over the store and gives flat rows whose properties are the selected names.
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored records of the entity that meet every filter, as copies. */
    public static List<DynamicObject> records(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : DataStore.all(entity)) {
            if (QFilter.testAll(filters, record)) {
                result.add(DataStore.copy(record));
            }
        }
        return result;
    }

    public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] fields = selectFields == null || selectFields.trim().isEmpty() ? new String[]{"id"} : selectFields.split(",");
        String[] paths = new String[fields.length];
        String[] aliases = new String[fields.length];
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entity);
        String entry = null;
        for (int i = 0; i < fields.length; i++) {
            String f = fields[i].trim();
            String[] parts = f.split("(?i)\\s+as\\s+");
            if (parts.length == 1 && parts[0].trim().contains(" ")) {
                parts = parts[0].trim().split("\\s+");
            }
            paths[i] = parts[0].trim();
            aliases[i] = parts.length > 1 ? parts[1].trim() : paths[i];
            int dot = paths[i].indexOf('.');
            DynamicProperty head = entityType.getProperty(dot < 0 ? paths[i] : paths[i].substring(0, dot));
            if (entry == null && dot > 0 && head != null && head.isEntry()) {
                entry = head.getName();
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : records(entity, filters)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < paths.length; i++) {
                    Object value;
                    if (entry != null && paths[i].startsWith(entry + ".")) {
                        value = entryRow == null ? null : value(entryRow, paths[i].substring(entry.length() + 1));
                    } else {
                        value = value(record, paths[i]);
                    }
                    row.getValues().put(aliases[i], value);
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /** The value at a dotted path; a reference gives its primary key. */
    public static Object value(DynamicObject obj, String path) {
        Object v = obj.get(path);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String name = words[0];
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(name), b.get(name));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        rows.sort(comparator);
    }
}
