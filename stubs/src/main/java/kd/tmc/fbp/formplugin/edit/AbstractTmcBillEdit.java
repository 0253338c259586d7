// Replacement for the treasury base library: the base of treasury edit plug-ins; it hears clicks as a ClickListener.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn implements ClickListener {
    /** Hands each posted value to verifyInput with its field key. */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        verifyInput(e.getKey(), e.getValue(), e);
    }

    /** Checks a value before it is taken into the model; cancel the event to refuse it. */
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
    }
}
