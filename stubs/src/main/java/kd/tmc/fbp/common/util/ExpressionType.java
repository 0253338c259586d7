// Replacement for the treasury base library: the kind of expression an expression dialog builds.
package kd.tmc.fbp.common.util;

public enum ExpressionType {
    Condition,
    ;
}
