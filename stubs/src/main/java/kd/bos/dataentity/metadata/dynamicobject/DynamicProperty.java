// Stand-in for the host platform: a property of a DynamicObjectType, with the field type that the metadata gives it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    /** text, combo, boolean, int, long, decimal, date, basedata, mulbasedata, entry, multilang */
    private final String kind;
    private final String refEntity;
    private final Object defaultValue;
    private DynamicObjectType itemType;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String refEntity, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isReference() {
        return "basedata".equals(kind);
    }

    /** The value a new object holds before anything is set. */
    public Object newValue(DynamicObject owner) {
        if (isEntry() || "mulbasedata".equals(kind)) {
            return new DynamicObjectCollection(itemType, owner);
        }
        if (defaultValue instanceof Number && "basedata".equals(kind)) { // the id of the default record
            return DynamicObject.reference(kd.bos.entity.EntityMetadataCache.getDataEntityType(refEntity), ((Number) defaultValue).longValue());
        }
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
                return BigDecimal.ZERO;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }
}
