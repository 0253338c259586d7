// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

/**
 * <p>VisibleVirtualAcctHelper</p>
 */
public class VisibleVirtualAcctHelper {
}
