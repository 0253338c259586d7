/*
 * Shows the progress of a scheduled draft query task and lists its query requests as entry rows.
 * The task id comes from the form's custom params, or from the page cache when the param is
 * absent. Rows are first filled when new data is created, and more are added on each progress-bar
 * tick until the task ends. Each row is linked to the first bank log of its request, and that link
 * decides whether the row's operation column is usable and whether querybanklog opens the bank
 * log.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class QueryEleDraftDetailProgressEdit extends AbstractFormPlugin implements ProgresssListener {

    /**
     * One key serves for both the custom param and the page-cache lookup in getTaskId.
     */
    private static final String CACHEKEY_TASKID = "taskid";

    @Override
    public void registerListener(EventObject e) {
        // Without registering this plugin as the bar's listener, onProgress is never called and no
        // rows arrive after the first fill.
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
        addClickListeners(new String[]{"btncancel"});
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("entry");
        // 没有银行流水的行锁定操作列
        entryGrid.addPackageDataListener(pkEvent -> {
            Object bankLogId = pkEvent.getRowData().get("banklogid");
            if (pkEvent.getSource() instanceof OperationColumn && EmptyUtil.isEmpty(bankLogId) && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    operationColItem.setLocked(true);
                }
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the rows once at creation; with no task id the grid stays empty and onProgress
        // also does nothing.
        String taskId = getTaskId();
        if (EmptyUtil.isNoEmpty(taskId)) {
            updateQueryResult(taskId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getControl("progressbarap");
        // Starting the bar after binding is what begins the onProgress polling.
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String taskId = getTaskId();
        if (EmptyUtil.isEmpty(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // For example, a task at 40 appends any new rows and reports 40. The tick that first
        // reaches 100 still goes through the else branch, so the final requests are added; a task
        // that ended below 100, by failure or stop, reports 100 there too. Only a tick that
        // arrives with 100 on an ended task stops querying.
        if (progressEvent.getProgress() == 100 && taskInfo.isTaskEnd()) {
            progressEvent.setProgress(100);
        } else {
            updateQueryResult(taskId);
            progressEvent.setProgress(taskInfo.isTaskEnd() ? 100 : taskInfo.getProgress());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("btncancel".equals(c.getKey())) {
            getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 查询流水
        if ("querybanklog".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entry");
            // The focused row is taken as the row whose operation was clicked.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
            DynamicObject row = entryEntity.get(focusRow);
            long bankLogId = row.getLong("banklogid");
            // The bank log opens in a modal only when the row's banklogid is not empty.
            if (EmptyUtil.isNoEmpty(bankLogId)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("bei_banklog");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setPkId(bankLogId);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Adds rows only for requests of the task that are not already in the grid, matched by
     * requestid, so repeated calls from onProgress never duplicate rows. New rows are added in the
     * order accountbank, currency, begindate.
     */
    private void updateQueryResult(String taskId) {
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entry");
        List<Long> existRequests = entryEntity.stream().map(r -> r.getLong("requestid")).collect(Collectors.toList());
        // The creator field is read under the alias "queryer". A task id that is not numeric
        // throws NumberFormatException.
        DynamicObjectCollection queryRequestRecords = QueryServiceHelper.query("cdm_queryrequest", "id,accountbank,currency,begindate,enddate,status,exception,publishtime,creator queryer,querydrafttype,interfacetype,trantype,drafttype",
                new QFilter[]{new QFilter("task", "=", Long.valueOf(taskId)).and("id", "not in", existRequests)}, "accountbank,currency,begindate");
        // With no new requests the method returns without touching the view.
        if (EmptyUtil.isEmpty(queryRequestRecords)) {
            return;
        }
        // 查询请求流水
        List<Object> requestIds = queryRequestRecords.stream().map(r -> r.get("id")).distinct().collect(Collectors.toList());
        DynamicObjectCollection banklogs = QueryServiceHelper.query("bei_banklog", "id,requestid", new QFilter[]{new QFilter("requestid", "in", requestIds)});
        // Groups bank logs by request. When one request has several logs, only the first in the
        // query result is linked to the row.
        Map<Long, List<DynamicObject>> banklogMap = banklogs.stream().collect(Collectors.groupingBy(b -> b.getLong("requestid")));

        // The creator of the first new request is shown as the queryer on every row added in this
        // call.
        Long queryerId = queryRequestRecords.get(0).getLong("queryer");
        // Accounts and currencies are loaded once for all distinct ids and looked up per row by
        // id.
        Map<Object, DynamicObject> accountMap = TmcDataServiceHelper.loadFromCache(queryRequestRecords.stream().map(r -> r.getLong("accountbank")).distinct().toArray(), "am_accountbank");
        Map<Object, DynamicObject> currencyMap = TmcDataServiceHelper.loadFromCache(queryRequestRecords.stream().map(r -> r.getLong("currency")).distinct().toArray(), "bd_currency");
        Map<Object, DynamicObject> queryerMap = TmcDataServiceHelper.loadFromCache(new Object[]{queryerId}, "bos_user");
        for (DynamicObject record : queryRequestRecords) {
            Long accountId = record.getLong("accountbank");
            Long currencyId = record.getLong("currency");
            Long requestId = record.getLong("id");
            String status = record.getString("status");
            Date startDate = record.getDate("begindate");
            Date endDate = record.getDate("enddate");
            int newEntryRow = getModel().createNewEntryRow("entry");
            model.setValue("accountbank", accountMap.get(accountId), newEntryRow);
            model.setValue("currency", currencyMap.get(currencyId), newEntryRow);
            model.setValue("begindate", startDate, newEntryRow);
            model.setValue("enddate", endDate, newEntryRow);
            model.setValue("requestid", requestId, newEntryRow);
            model.setValue("queryer", queryerMap.get(queryerId), newEntryRow);
            model.setValue("querytime", record.getDate("publishtime"), newEntryRow);
            model.setValue("status", status, newEntryRow);
            model.setValue("resultinfo", record.getString("exception"), newEntryRow);
            model.setValue("querydrafttype", record.getString("querydrafttype"), newEntryRow);
            model.setValue("interfacetype", record.getString("interfacetype"), newEntryRow);
            model.setValue("trantype", record.getString("trantype"), newEntryRow);
            model.setValue("drafttype", record.getString("drafttype"), newEntryRow);
            if (banklogMap.containsKey(requestId)) {
                model.setValue("banklogid", (banklogMap.get(requestId).get(0).getLong("id")), newEntryRow);
            }
        }
        // Redraws the grid so the rows added above become visible.
        getView().updateView("entry");
    }

    /**
     * Returns null when neither the custom params nor the page cache hold a task id, and callers
     * treat that as "nothing to query".
     */
    private String getTaskId() {

        if (getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        } else {
            return getPageCache().get(CACHEKEY_TASKID);
        }
    }
}
