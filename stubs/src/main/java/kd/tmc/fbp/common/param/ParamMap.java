// Replacement for the treasury base library: a map of named parameters that a form hands back.
package kd.tmc.fbp.common.param;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
