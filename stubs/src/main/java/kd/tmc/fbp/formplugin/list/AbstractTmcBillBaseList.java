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
}
