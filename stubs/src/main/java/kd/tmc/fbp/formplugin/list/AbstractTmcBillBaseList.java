// Replacement for the treasury base library: the base of treasury list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {
    /** The primary keys of the selected rows, as Long. */
    protected List<Long> getSelectedIdList() {
        return ((IListView) this.getView()).getSelectedRows().stream()
                .map(row -> Long.valueOf(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
    }

    /** The entity the list shows. */
    protected String getDataEntityName() {
        return ((IListView) getView()).getBillFormId();
    }

    /** The list's filters as cached under "qfilters" (a JSON array of serialized filters); none when nothing is cached. */
    protected java.util.List<kd.bos.orm.query.QFilter> getQFilterFromPagCache() {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        String cached = getPageCache().get("qfilters");
        if (cached != null) {
            for (Object text : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(cached, java.util.List.class)) {
                filters.add(kd.bos.orm.query.QFilter.fromSerializedString((String) text));
            }
        }
        return filters;
    }
}
