// Replacement for the treasury base library: the end of a background job started from a page: a failed job shows
// its reason there, a finished one refreshes the list it was started from.
package kd.tmc.fbp.common.progress;

import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.schedule.api.TaskInfo;

public class TmcProgressCallBack extends AbstractFormPlugin {
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        TaskInfo taskInfo = (TaskInfo) ((Map<?, ?>) evt.getReturnData()).get("taskinfo");
        if (taskInfo.getFailureReason() != null) {
            getView().showErrorNotification(taskInfo.getFailureReason());
        } else if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        }
    }
}
