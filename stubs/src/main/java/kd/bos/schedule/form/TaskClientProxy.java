// Stand-in for the host platform: the background jobs shown on the client, each with its view; a click on a job's
// progress bar is a user's action.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, Object[]> TASKS = new ConcurrentHashMap<>();

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new Object[]{view, jobFormInfo});
    }

    public static IFormView getView(String taskId) {
        return (IFormView) TASKS.get(taskId)[0];
    }

    public static JobFormInfo getJobFormInfo(String taskId) {
        return (JobFormInfo) TASKS.get(taskId)[1];
    }

    /** The ids of the background jobs that the view shows. */
    public static java.util.List<String> getTaskIds(IFormView view) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        TASKS.forEach((id, t) -> {
            if (t[0] == view) {
                ids.add(id);
            }
        });
        return ids;
    }

    /** The user clicks the job's progress bar: its click class is created by name and called. */
    public static void click(String taskId) {
        try {
            TaskClickListener listener = (TaskClickListener) Class.forName(getJobFormInfo(taskId).getClickClassName())
                    .getDeclaredConstructor().newInstance();
            listener.click(getView(taskId), getJobFormInfo(taskId), taskId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
