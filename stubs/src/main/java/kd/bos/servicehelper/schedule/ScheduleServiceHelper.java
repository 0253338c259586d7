// Stand-in for the host platform: the scheduler. A job's task class is created by name and run at once in this JVM;
// the task's state stays queryable by its id.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.devhost.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** Runs the job's task and gives the id of the run. */
    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo(String.valueOf(DataStore.genLongId()), jobInfo);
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
