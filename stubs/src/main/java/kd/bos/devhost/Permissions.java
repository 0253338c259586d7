// Stand-in for the host platform: the permission table: user, app, entity and permission item to authorised org ids.
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Permissions {
    private static final Map<String, Set<Long>> TABLE = new HashMap<>();

    private Permissions() {
    }

    public static synchronized void reset() {
        TABLE.clear();
    }

    public static synchronized void grant(long userId, String appId, String entity, String permItem, Long... orgIds) {
        TABLE.computeIfAbsent(key(userId, appId, entity, permItem), k -> new LinkedHashSet<>()).addAll(Arrays.asList(orgIds));
    }

    public static synchronized List<Long> authorizedOrgs(long userId, String appId, String entity, String permItem) {
        return new ArrayList<>(TABLE.getOrDefault(key(userId, appId, entity, permItem), new LinkedHashSet<>()));
    }

    private static String key(long userId, String appId, String entity, String permItem) {
        return userId + "|" + appId + "|" + entity + "|" + permItem;
    }
}
