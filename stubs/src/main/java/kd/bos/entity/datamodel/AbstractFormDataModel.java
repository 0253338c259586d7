// Stand-in for the host platform: the data model of a form over one data entity; setting a value fires propertyChanged on a change.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.FormView;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IBillModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored here, and the whole entity with its entry rows is
        // always returned. The platform's model loads entry rows only when includeEntry is true.
        return data;
    }

    /** The host hands in the data entity of the form. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty entry = (DynamicProperty) p;
            if (entry.isEntry() && entry.getDefaultValue() instanceof Number) { // "default": n new rows
                for (int i = 0; i < ((Number) entry.getDefaultValue()).intValue(); i++) {
                    data.getDynamicObjectCollection(entry.getName()).addNew();
                }
            }
        }
    }

    @Override
    public void load(Object pkValue) {
        DynamicObject loaded = DataStore.load(type.getName(), pkValue);
        setDataEntity(loaded == null ? new DynamicObject(type) : loaded);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    /** The entry whose rows hold the field, or null for a header field. */
    private String entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        DynamicProperty p = type.findProperty(name);
        DynamicObjectType owner = p == null ? null : p.getParent();
        return owner == null || owner.getParentProperty() == null ? null : owner.getParentProperty().getName();
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject rowData = getEntryRowEntity(entry, row);
        return rowData == null ? null : rowData.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        DynamicProperty property = type.findProperty(name);
        Object newValue = property == null ? value : convert(property, value);
        Object oldValue = target.get(name);
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(name, newValue);
        dataChanged = true;
        if (initDepth == 0 && property != null) {
            view.firePropertyChanged(new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(entry == null ? 0 : row, oldValue, newValue, target)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(DataStore.normalizePk(((DynamicObject) a).getPkValue()),
                    DataStore.normalizePk(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    /** Converts a value to the type of the field, as the platform does when a value is set. */
    public static Object convert(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case "basedata":
                return reference(property.getRefEntity(), value);
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), null);
                if (value instanceof Collection || value instanceof Object[]) {
                    Collection<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
                    for (Object item : items) {
                        Object id = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                                ? ((DynamicObject) item).get("fbasedataid") : item;
                        DynamicObject ref = reference(property.getRefEntity(), id);
                        if (ref != null) {
                            rows.addNew().set("fbasedataid", ref);
                        }
                    }
                }
                return rows;
            case "itemclass": // base data of one of several entities ("itemclass:bos_org,bd_supplier"), found by id
                if (value instanceof DynamicObject || value == null) {
                    return value;
                }
                for (String entity : property.getRefEntity().split(",")) {
                    DynamicObject ref = reference(entity.trim(), value);
                    if (ref != null) {
                        return ref;
                    }
                }
                return null;
            case "decimal":
                if (value == null || "".equals(value)) {
                    return BigDecimal.ZERO;
                }
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "int":
                return value == null || "".equals(value) ? 0 : Integer.valueOf(new BigDecimal(value.toString()).intValue());
            case "long":
                return value == null || "".equals(value) ? 0L : Long.valueOf(new BigDecimal(value.toString()).longValue());
            case "boolean":
                return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
            case "date":
                if (value instanceof String && !((String) value).isEmpty()) {
                    try {
                        return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                return value instanceof Date ? value : null;
            case "text":
            case "combo":
                return value == null ? "" : value.toString();
            default:
                return value;
        }
    }

    private static DynamicObject reference(String refEntity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (DataStore.isEmptyPk(value) || refEntity == null) {
            return null;
        }
        DynamicObject stored = DataStore.find(refEntity, value);
        return stored == null ? null : DynamicObject.reference(EntityMetadataCache.getDataEntityType(refEntity), stored.getPkValue());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        String parentEntry = entryOf(entryName);
        if (parentEntry == null) {
            return data.getDynamicObjectCollection(entryName);
        }
        DynamicObject parentRow = getEntryRowEntity(parentEntry, getEntryCurrentRowIndex(parentEntry));
        return parentRow == null ? new DynamicObjectCollection(type.findProperty(entryName).getItemType(), null)
                : parentRow.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        int size = getEntryRowCount(entryName);
        Integer row = currentRows.get(entryName);
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return batchCreateNewEntryRow(entryName, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        if (rowCount > 0) {
            currentRows.put(entryName, indexes[rowCount - 1]);
            view.fireAfterAddRow(new AfterAddRowEventArgs(type.findProperty(entryName), indexes));
        }
        return indexes;
    }

    /** Creates one entry row per row of the setter, its values converted to the fields' types. */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] indexes = new int[setter.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                DynamicProperty property = row.getDataEntityType().getProperty(setter.getFields().get(f));
                row.set(setter.getFields().get(f), property == null ? values[f] : convert(property, values[f]));
            }
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public int insertEntryRow(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObject newRow = new DynamicObject(type.findProperty(entryName).getItemType());
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, newRow);
        newRow.setParent(data);
        currentRows.put(entryName, index);
        view.fireAfterAddRow(new AfterAddRowEventArgs(type.findProperty(entryName), new int[]{index}));
        return index;
    }

    @Override
    public void deleteEntryRow(String entryName, int row) {
        deleteEntryRows(entryName, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryName);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(type.findProperty(entryName), rows));
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
