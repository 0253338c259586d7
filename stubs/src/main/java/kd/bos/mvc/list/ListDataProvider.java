// Stand-in for the host platform: reads the rows of a list page; a plug-in may replace it.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.devhost.Query;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;
    private QueryResult queryResult = new QueryResult();

    /** The list sets what the provider reads. */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters.toArray(new QFilter[0]);
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> records = Query.records(entityId, filters);
        Query.sort(records, orderBy);
        queryResult = new QueryResult();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            if ("decimal".equals(((DynamicProperty) p).getKind())) {
                queryResult.getSummaryResults().add(new SummaryResult(p.getName(),
                        records.stream().map(r -> r.getBigDecimal(p.getName())).reduce(BigDecimal.ZERO, BigDecimal::add)));
            }
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < records.size() && i < start + limit; i++) {
            page.add(records.get(i));
        }
        return page;
    }

    /** The totals of the decimal columns over all rows found by the last getData. */
    public QueryResult getQueryResult() {
        return queryResult;
    }
}
