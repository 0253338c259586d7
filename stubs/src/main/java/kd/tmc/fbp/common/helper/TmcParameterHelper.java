// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

import kd.bos.devhost.AppParameters;

/**
 * <p>TmcParameterHelper</p>
 */
public class TmcParameterHelper {
    /** The app parameter of the org, from the host's parameter table; null when not set. */
    public static Object getAppParameter(String appId, long orgId, String key) {
        return AppParameters.get(appId, orgId, key);
    }
}
