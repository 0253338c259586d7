// Stand-in for the host platform: the base of a task that the scheduler runs; it reports its progress.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    /** Reports how far the task is, in percent. */
    public void feedbackProgress(int progress) {
        taskInfo.setProgress(progress);
    }
}
