// Stand-in for the host platform: the app parameters per org that the start and the tests fill.
package kd.bos.devhost;

import java.util.HashMap;
import java.util.Map;

public final class AppParameters {
    private static final Map<String, Object> VALUES = new HashMap<>();

    private AppParameters() {
    }

    public static synchronized void reset() {
        VALUES.clear();
    }

    public static synchronized void set(String appId, long orgId, String key, Object value) {
        VALUES.put(appId + "/" + orgId + "/" + key, value);
    }

    public static synchronized Object get(String appId, long orgId, String key) {
        return VALUES.get(appId + "/" + orgId + "/" + key);
    }
}
