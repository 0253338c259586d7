// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

/**
 * <p>TmcAccountHelper</p>
 */
public class TmcAccountHelper {
}
