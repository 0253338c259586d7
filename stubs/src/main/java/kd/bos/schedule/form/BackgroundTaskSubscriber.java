// Stand-in for the host platform: follows a background job and, once it has ended, hands its end to the job's close
// callback class (created by name) on the view that started it.
package kd.bos.schedule.form;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (taskInfo == null || !taskInfo.isTaskEnd() || callBack == null || callBack.getClassName() == null) {
            return;
        }
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(callBack.getClassName()).getDeclaredConstructor().newInstance();
            plugin.setView(TaskClientProxy.getView(taskId));
            plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), callBack.getActionId(),
                    Collections.singletonMap("taskinfo", taskInfo)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
