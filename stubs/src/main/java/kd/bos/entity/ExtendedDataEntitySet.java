// Stand-in for the host platform: the bills of one entity handed to conversion plug-ins, found by entity or entry key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
    private final String entityName;
    private final List<DynamicObject> bills;

    public ExtendedDataEntitySet(String entityName, List<DynamicObject> bills) {
        this.entityName = entityName;
        this.bills = bills;
    }

    /** The bills for the main entity's name, else the rows of the entry of that name in every bill. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (entityKey.equals(entityName)) {
                found.add(new ExtendedDataEntity(bill));
            } else if (bill.getDataEntityType().getProperty(entityKey) != null) {
                bill.getDynamicObjectCollection(entityKey).forEach(row -> found.add(new ExtendedDataEntity(row)));
            }
        }
        return found.toArray(new ExtendedDataEntity[0]);
    }
}
