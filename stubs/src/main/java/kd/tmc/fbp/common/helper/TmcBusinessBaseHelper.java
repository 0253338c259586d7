// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;

/**
 * <p>TmcBusinessBaseHelper</p>
 */
public class TmcBusinessBaseHelper {
    /** The org's base currency (bos_org.basecurrency), or null. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject org = DataStore.load("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
