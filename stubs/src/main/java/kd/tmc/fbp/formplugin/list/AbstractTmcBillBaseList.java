// Replacement for the treasury base library: the base of treasury list plug-ins.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {
    /** The entity the list shows. */
    protected String getDataEntityName() {
        return ((IListView) getView()).getBillFormId();
    }
}
