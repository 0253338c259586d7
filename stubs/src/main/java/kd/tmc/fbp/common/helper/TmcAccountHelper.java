// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * <p>TmcAccountHelper</p>
 */
public class TmcAccountHelper {
    /** The accounts of bd_accountbanks that belong to the org. */
    public static QFilter getAccountBankFilterByOrg(Long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
