// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

/**
 * <p>TmcBusinessBaseHelper</p>
 */
public class TmcBusinessBaseHelper {
}
