/*
 * Checks the progress form of the reply-and-hold detail query task. setUp dispatches that task for
 * account 20 with draft types AC01 and AC02 and querySignal hold, then opens the form with the
 * task id. The form shows one entry row per query request of the task, with its account, currency,
 * queryer, status, draft type, query type and bank log id. Each progress tick adds requests saved
 * since the last tick, until the task ends.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DraftSystem;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.devhost.Query;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class QueryEleDraftDetailProgressEditTest {
    private String taskId;
    private FormView form;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bos_user", "id", 1L);
        Host.record("bd_currency", "id", 1L);
        Host.record("am_accountbank", "id", 20L, "defaultcurrency", 1L);
        // Account 20 is opened in DraftSystem with no drafts, so its requests succeed.
        DraftSystem.open(20L);
        JobInfo job = new JobInfo();
        job.setTaskClassname("kd.tmc.cdm.business.task.elecdraft.QueryReplyAndHoldDetailTask");
        Map<String, Object> params = new HashMap<>();
        // The account set is passed as a list, while the interface map and the draft types are
        // passed as JSON text.
        params.put("accountIdSet", Arrays.asList(20L));
        params.put("interfaceTypeMap", "{\"0\":[\"100006\"]}");
        params.put("draftTypeEnums", "[\"AC01\",\"AC02\"]");
        params.put("querySignal", "hold");
        job.setParams(params);
        taskId = ScheduleServiceHelper.dispatch(job);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cdm_queryeledraftprogress");
        parameter.setCustomParam("taskid", taskId);
        // Only the task id links the form to its requests; the form is opened without a record
        // key.
        form = Host.open(parameter, null);
    }

    private DynamicObject row(int index) {
        return form.getModel().getEntryRowEntity("entry", index);
    }

    @Test
    void listsTheTasksRequestsWithAccountQueryerAndBankLog() {
        // Two rows come from the single account, and row 0 is the AC01 request.
        assertEquals(2, form.getModel().getEntryRowCount("entry"));
        DynamicObject request = Query.records("cdm_queryrequest", null).get(0);
        assertEquals(request.getPkValue(), row(0).get("requestid"));
        assertEquals("20|1|1|success|AC01|hold", row(0).getLong("accountbank.id") + "|" + row(0).getLong("currency.id") + "|"
                + row(0).getLong("queryer.id") + "|" + row(0).getString("status") + "|" + row(0).getString("drafttype") + "|"
                + row(0).getString("querydrafttype"));
        DynamicObject log = Query.records("bei_banklog", null).get(0);
        // The bank log records which request it belongs to, and the row shows that log's key.
        assertEquals(request.getPkValue(), log.get("requestid"));
        assertEquals(log.getPkValue(), row(0).get("banklogid"));
    }

    @Test
    void ticksAppendNewRequestsUntilTaskEndsAndRowsWithoutLogLockTheirOperations() {
        ProgressBar bar = form.getControl("progressbarap");
        assertTrue(bar.isRunning());
        // An extra request is saved under the same task id with no bank log.
        Host.record("cdm_queryrequest", "task", Long.valueOf(taskId), "accountbank", 20L, "creator", 1L);
        bar.tick();
        // The tick appends it as a third row and ends the task, so the bar stops at 100.
        assertEquals(3, form.getModel().getEntryRowCount("entry"));
        assertEquals(100, bar.getProgress());
        assertFalse(bar.isRunning());
        EntryGrid grid = form.getControl("entry");
        // Row 0 has a bank log and its operation stays unlocked; the third row has none and is
        // locked.
        assertFalse(grid.packageOperationColumn("operationcolumnap", 0).get(0).isLocked());
        assertTrue(grid.packageOperationColumn("operationcolumnap", 2).get(0).isLocked());
    }

    @Test
    void queryBankLogOpensTheFocusedRowsLog() {
        ((EntryGrid) form.getControl("entry")).selectRows(1);
        form.runOperation("querybanklog");
        BillShowParameter shown = (BillShowParameter) form.lastShownForm().getFormShowParameter();
        assertEquals("bei_banklog", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(row(1).get("banklogid"), shown.getPkId());
    }

    @Test
    void cancelCloses() {
        form.click("btncancel");
        assertTrue(form.isClosed());
    }
}
