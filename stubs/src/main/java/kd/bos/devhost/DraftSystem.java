// Stand-in for an outside system: the electronic-draft system behind the bank direct-connect accounts. The tests and the
// start tell it which accounts are open and which drafts wait to be signed ("reply") or are held ("hold") on each.
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class DraftSystem {
    private static final Map<Long, List<Map<String, Object>>> DRAFTS = new HashMap<>();

    private DraftSystem() {
    }

    public static synchronized void reset() {
        DRAFTS.clear();
    }

    public static synchronized void open(long accountId) {
        DRAFTS.computeIfAbsent(accountId, k -> new ArrayList<>());
    }

    /** A draft on the account: kind, billno, drafttype, trantype (transaction or status code), ticketstatus, amount. */
    public static synchronized void add(long accountId, Map<String, Object> draft) {
        open(accountId);
        DRAFTS.get(accountId).add(draft);
    }

    /** The drafts of the kind, draft type and codes on the account; an account not open for drafts is refused. */
    public static synchronized List<Map<String, Object>> query(long accountId, String kind, String interfaceType,
                                                               List<?> codes, String draftType, Date start, Date end) {
        if (!DRAFTS.containsKey(accountId)) {
            throw new IllegalStateException("账户未开通电子票据服务");
        }
        return DRAFTS.get(accountId).stream().filter(d -> kind.equals(d.get("kind")) && draftType.equals(d.get("drafttype"))
                && codes.contains(d.get("trantype"))).collect(Collectors.toList());
    }
}
