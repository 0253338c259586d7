// Stand-in for the host platform: an entity type, built from the metadata in src/main/resources.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty parentProperty;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The alias (table name) of the entity. */
    public String getAlias() {
        return "t_" + getName();
    }

    @Override
    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The entry property that holds rows of this type, null for a main entity. */
    public DynamicProperty getParentProperty() {
        return parentProperty;
    }

    public void setParentProperty(DynamicProperty parentProperty) {
        this.parentProperty = parentProperty;
    }

    /** Finds a property here or, depth first, in the types of the entries. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty own = properties.get(name);
        if (own != null) {
            return own;
        }
        for (DynamicProperty p : properties.values()) {
            if (p.isEntry() && p.getItemType() != null) {
                DynamicProperty found = p.getItemType().findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
