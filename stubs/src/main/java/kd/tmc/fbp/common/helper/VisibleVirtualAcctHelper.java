// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * <p>VisibleVirtualAcctHelper</p>
 */
public class VisibleVirtualAcctHelper {
    /** Leaves out the virtual (internal) accounts of bd_accountbanks. */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "!=", "1");
    }
}
