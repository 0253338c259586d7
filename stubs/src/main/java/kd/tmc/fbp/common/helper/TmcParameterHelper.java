// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

/**
 * <p>TmcParameterHelper</p>
 */
public class TmcParameterHelper {
}
