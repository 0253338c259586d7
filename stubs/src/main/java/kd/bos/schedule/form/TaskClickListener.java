// Stand-in for the host platform: what a job's click class does when the user clicks the job's progress bar.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public interface TaskClickListener {
    void click(IFormView view, JobFormInfo jobFormInfo, String taskId);
}
