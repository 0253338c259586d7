// Stand-in for the host platform: base data as an org sees it: records without a creating org, or created by that org.
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.Query;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.isNull("createorg").or("createorg", "=", orgId);
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityName, long orgId, QFilter filter, String selectFields) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : Query.records(entityName, new QFilter[]{filter, getBaseDataFilter(entityName, orgId)})) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
