// Stand-in for the host platform: reads the rows of a list page; a plug-in may replace it.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.Query;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** The list sets what the provider reads. */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters.toArray(new QFilter[0]);
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> records = Query.records(entityId, filters);
        Query.sort(records, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < records.size() && i < start + limit; i++) {
            page.add(records.get(i));
        }
        return page;
    }
}
