// Stand-in for the host platform: the app parameters per org (app id, org id, key to value) that the start and the tests fill.
package kd.bos.devhost;

import java.util.HashMap;
import java.util.Map;

public final class AppParameters {
    private static final Map<String, Object> TABLE = new HashMap<>();

    private AppParameters() {
    }

    public static synchronized void reset() {
        TABLE.clear();
    }

    public static synchronized void set(String appId, long orgId, String key, Object value) {
        TABLE.put(appId + "|" + orgId + "|" + key, value);
    }

    public static synchronized Object get(String appId, long orgId, String key) {
        return TABLE.get(appId + "|" + orgId + "|" + key);
    }
}
