/*
 * Click handler for the reply/hold detail query task. It opens the progress form as a modal dialog
 * and passes the clicked task's id so that form can show that task's progress.
 */
package kd.tmc.cdm.business.task.elecdraft;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClickListener;

/**
 * <p>点击待签收/在手票据明细查询的进度条：打开该任务的查询进度页面</p>
 */
public class QueryReplyAndHoldDetailProgressClick implements TaskClickListener {

    @Override
    public void click(IFormView view, JobFormInfo jobFormInfo, String taskId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId("cdm");
        parameter.setFormId("cdm_queryeledraftprogress");
        parameter.setCustomParam("taskid", taskId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
