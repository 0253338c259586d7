// Stand-in for the host platform: data entity helpers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.devhost.DataStore;

public class OrmUtils {
    /**
     * Type and onlyDbProperty are ignored here; the platform clones into the given type,
     * optionally copying only stored properties.
     */
    public static Object clone(DynamicObject source, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = DataStore.copy(source);
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        return copy;
    }
}
