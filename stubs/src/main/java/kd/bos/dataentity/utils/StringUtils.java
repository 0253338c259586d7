// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    /** True for null and for a value whose text is blank. */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }
}
