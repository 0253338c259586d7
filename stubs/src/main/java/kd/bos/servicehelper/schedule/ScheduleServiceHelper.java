// Stand-in for the host platform: the scheduler. A job's task class is created by name and run at once in this JVM;
// the task's state stays queryable by its id.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    /** Runs the job's task and gives the id of the run. */
    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo(String.valueOf(IDS.incrementAndGet()), jobInfo);
        TASKS.put(taskInfo.getId(), taskInfo);
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskInfo(taskInfo);
            task.execute(RequestContext.get(), jobInfo.getParams());
            taskInfo.setProgress(100);
        } catch (Exception e) {
            taskInfo.setFailureReason(String.valueOf(e.getMessage()));
        }
        taskInfo.setTaskEnd(true);
        return taskInfo.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
