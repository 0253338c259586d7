// Stand-in for the host platform: the state of one run of a job: progress, end, and the reason when it failed.
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;
    private final JobInfo jobInfo;
    private volatile int progress;
    private volatile boolean taskEnd;
    private volatile String failureReason;

    public TaskInfo(String id, JobInfo jobInfo) {
        this.id = id;
        this.jobInfo = jobInfo;
    }

    public String getId() {
        return id;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** Null unless the task failed. */
    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
