// Replacement for the treasury base library.
package kd.tmc.fbp.common.util;

/**
 * <p>DateUtils</p>
 */
public class DateUtils {
}
