// Replacement for the treasury base library: the base of treasury edit plug-ins; it hears clicks as a ClickListener.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.ClickListener;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn implements ClickListener {
}
