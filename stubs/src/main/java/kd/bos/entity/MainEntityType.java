// Stand-in for the host platform: the type of a main entity (bill, base data or form), built from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The alias (table name) of the entity. */
    public String getAlias() {
        return "t_" + getName();
    }

    public String getAppId() {
        return kd.bos.devhost.Metadata.form(getName()).appId;
    }
}
