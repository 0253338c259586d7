// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

import kd.bos.devhost.AppParameters;

/**
 * <p>TmcParameterHelper</p>
 */
public class TmcParameterHelper {
    /** The value of an app parameter for an org, from the host's parameter table; null when it is not set. */
    public static Object getAppParameter(String appId, long orgId, String key) {
        return AppParameters.get(appId, orgId, key);
    }
}
