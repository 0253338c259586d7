// Stand-in for the host platform: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.devhost.DataStore;
import kd.bos.devhost.Query;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (Object pk : Query.records(entityName, filters).stream().map(r -> r.getPkValue()).toArray()) {
            count += DataStore.delete(entityName, pk) ? 1 : 0;
        }
        return count;
    }
}
