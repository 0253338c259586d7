// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

/**
 * <p>TmcDataServiceHelper</p>
 */
public class TmcDataServiceHelper {
}
