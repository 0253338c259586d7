/*
 * Drives the sign-deal list: selection checks, reject dialogs and the bank queries for waiting and
 * held drafts. setUp records orgs 10 to 12 with the sign-notice check off, plus accounts 20 and 21
 * of company 10. Both accounts are linked to company 10 through direct-connect settings, while
 * companies 11 and 12 have none. It also records deal 1, which has a reject opinion and a link to
 * receivable 77, and deal 2, which has a sign opinion. Query operations write one cdm_queryrequest
 * row per account they ask. The tests read those rows back, together with the drafts served per
 * account by DraftSystem.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.DraftSystem;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.devhost.Query;
import kd.bos.form.control.ProgressBar;
import kd.bos.schedule.form.TaskClientProxy;

class EleDraftBillHandleListTest {
    private static final String DEAL = "cdm_electronic_sign_deal";
    /**
     * Opened again in every setUp. resubmitOnlyFailedRowsOfThatOperationNotSentBack replaces it
     * with the receive-deal list.
     */
    private FormView list;

    @BeforeEach
    void setUp() {
        Host.reset();
        for (long org = 10; org <= 12; org++) {
            Host.record("bos_org", "id", org);
            Host.appParameter("cdm", org, "checksignnotice", false);
        }
        Host.record("bos_user", "id", 1L);
        Host.record("bd_currency", "id", 1L);
        // Account 20 has a default currency and account 21 does not. Both are tied to company 10
        // by the two settings that follow, so company queries run over both accounts.
        Host.record("am_accountbank", "id", 20L, "company", 10L, "defaultcurrency", 1L);
        Host.record("am_accountbank", "id", 21L, "company", 10L);
        Host.record("cdm_electicdirconset", "company", 10L, "defaultaccount", 20L);
        Host.record("cdm_electicdirconset", "company", 10L, "defaultaccount", 21L);
        Host.record("cdm_receivablebill", "id", 77L, "draftbillstatus", "recite");
        Host.record(DEAL, "id", 1L, "company", 10L, "signopinion", "reject", "sourceid", 77L, "rptype", "receivebill");
        Host.record(DEAL, "id", 2L, "company", 10L, "signopinion", "sign", "rptype", "receivebill");
        list = Host.openList(DEAL);
    }

    /**
     * Takes field and value pairs and splits each value on commas, so "company.id", "10,11"
     * becomes the list ["10", "11"]. LinkedHashMap keeps the fields in the order given, and an odd
     * number of arguments fails on i + 1.
     */
    private void search(Object... fieldValues) {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            values.put((String) fieldValues[i], Arrays.asList(((String) fieldValues[i + 1]).split(",")));
        }
        list.search(values);
    }

    private static List<DynamicObject> requests() {
        // Every query request row; the null filter returns them all.
        return Query.records("cdm_queryrequest", null);
    }

    private static String values(List<DynamicObject> rows, String field) {
        // Joins one field across rows with "|", so account ids 20 and 21 read "20|21".
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.joining("|"));
    }

    @Test
    void resubmitOnlyFailedRowsOfThatOperationNotSentBack() {
        // Row 5 is a failed endorse that was not sent back. Row 6 differs only by backflag, and
        // row 7 only by success.
        Host.record("cdm_electronic_rec_deal", "id", 5L, "ebstatus", "BANK_FAIL", "tradetype", "noteendorse");
        Host.record("cdm_electronic_rec_deal", "id", 6L, "ebstatus", "BANK_FAIL", "tradetype", "noteendorse", "backflag", true);
        Host.record("cdm_electronic_rec_deal", "id", 7L, "ebstatus", "BANK_SUCCESS", "tradetype", "noteendorse");
        list = Host.openList("cdm_electronic_rec_deal");
        list.selectRows(5L);
        assertNotNull(list.runOperation("noteendorse"));
        list.selectRows(5L);
        // The same failed row is refused for an operation other than the one it failed on.
        assertNull(list.runOperation("notediscount"));
        assertEquals("只有交易失败并未打回且操作类型与现在操作一致的才允许进行操作", list.lastMessage());
        // Adding row 6 or row 7 to row 5 refuses the whole selection.
        for (long other : new long[]{6L, 7L}) {
            list.selectRows(5L, other);
            assertNull(list.runOperation("noteendorse"));
        }
    }

    @Test
    void viewContractWantsExactlyOneRow() {
        // With nothing selected the operation gives a message; with two rows it is refused as
        // well.
        assertNull(list.runOperation("viewcontract"));
        assertEquals("请选择一条数据进行操作", list.lastMessage());
        list.selectRows(1L, 2L);
        assertNull(list.runOperation("viewcontract"));
        list.selectRows(2L);
        list.runOperation("viewcontract");
        assertEquals("cdm_electcontract", list.lastShownForm().getFormShowParameter().getFormId());
        assertEquals(2L, (Object) list.lastShownForm().getFormShowParameter().getCustomParam("eleBillId"));
        // entityId carries the list's entity alongside the chosen key.
        assertEquals(DEAL, list.lastShownForm().getFormShowParameter().getCustomParam("entityId"));
    }

    @Test
    void queryWaitingSignRunsTaskOverEachAccountAndShowsItsProgress() {
        Map<String, Object> draft = new HashMap<>();
        draft.put("kind", "reply");
        draft.put("billno", "E1");
        draft.put("drafttype", "AC01");
        draft.put("trantype", "10");
        draft.put("ticketstatus", "invoice");
        // The reply draft exists only on account 20. Account 21 is never opened in DraftSystem, so
        // its request fails with the not-opened message.
        DraftSystem.add(20L, draft);
        search("company.id", "10", "interfacetype", "1", "drafttype", "AC01");
        // The request stores the range from 00:00:00 on the first day to 23:59:59 on the last, as
        // the assertions below check.
        list.searchDates("bizdate", java.sql.Date.valueOf("2024-01-01"), java.sql.Date.valueOf("2024-01-31"));
        list.runOperation("querywaitingsign");

        List<DynamicObject> requests = requests();
        // There is one request per account, in account order; only 20 succeeds.
        assertEquals("20|21", values(requests, "accountbank"));
        assertEquals("success|fail", values(requests, "status"));
        assertEquals("账户未开通电子票据服务", requests.get(1).getString("exception"));
        // The search gave interfacetype 1, yet the request stores the whole list 10,18,19,20,21.
        assertEquals("10,18,19,20,21", requests.get(0).getString("trantype"));
        assertEquals("reply", requests.get(0).getString("querydrafttype"));
        assertEquals(Timestamp.valueOf("2024-01-01 00:00:00").getTime(), requests.get(0).getDate("begindate").getTime());
        assertEquals(Timestamp.valueOf("2024-01-31 23:59:59").getTime(), requests.get(0).getDate("enddate").getTime());
        // The returned draft E1 is saved as a sign deal that takes the account and company of its
        // request.
        DynamicObject signDeal = Query.records(DEAL, null).stream().filter(d -> "E1".equals(d.getString("billno"))).findFirst().get();
        assertEquals(20L, signDeal.getLong("draftaccount.id"));
        assertEquals(10L, signDeal.getLong("company.id"));

        // The query ran as a scheduled task. Clicking it shows the progress form with one entry
        // per request, and a single tick finishes it at 100 and stops the bar.
        String taskId = TaskClientProxy.getTaskIds(list).get(0);
        TaskClientProxy.click(taskId);
        FormView progress = list.lastShownForm();
        assertEquals(2, progress.getModel().getEntryRowCount("entry"));
        ProgressBar bar = progress.getControl("progressbarap");
        bar.tick();
        assertEquals(100, bar.getProgress());
        assertFalse(bar.isRunning());
    }

    @Test
    void queriesRefusedWithoutOneCompanyOrItsDirectConnectAccounts() {
        // Each refusal writes no request: no company filter, two companies (for querysigned too),
        // and company 12, which has no direct-connect setting.
        list.runOperation("querywaitingsign");
        assertEquals("请选择一个资金组织获取待签收数据。", list.lastMessage());
        search("company.id", "10,11");
        list.runOperation("querysigned");
        assertEquals("请选择一个资金组织获取待签收数据。", list.lastMessage());
        search("company.id", "12");
        list.runOperation("querywaitingsign");
        assertEquals("银企直连账号未维护", list.lastMessage());
        assertTrue(requests().isEmpty());
    }

    @Test
    void querySignedAsksEveryAccountForHeldDrafts() {
        Map<String, Object> draft = new HashMap<>();
        draft.put("kind", "hold");
        draft.put("billno", "H1");
        draft.put("drafttype", "AC02");
        draft.put("trantype", "100006");
        DraftSystem.add(20L, draft);
        // Account 21 is opened with no drafts, so its requests succeed and return nothing.
        DraftSystem.open(21L);
        // The search narrows to account 20, yet querysigned still asks account 21, as the contains
        // check shows.
        search("company.id", "10", "draftaccount.id", "20");
        list.runOperation("querysigned");
        List<DynamicObject> requests = requests();
        // The query writes eight requests, and the last one carries trantype 100006 with query
        // type hold.
        assertEquals(8, requests.size());
        assertEquals(Arrays.asList("100006", "hold", "success"), Arrays.asList(requests.get(7).getString("trantype"),
                requests.get(7).getString("querydrafttype"), requests.get(7).getString("status")));
        assertTrue(values(requests, "accountbank").contains("21"));
        // The held draft H1 is saved to the receive-query entity, not to the sign deal.
        assertEquals("H1", Query.records("cdm_electronic_rec_query", null).get(0).getString("billno"));
    }

    /**
     * Selects the rows, runs the operation and answers the dialog. It echoes back the selectData
     * the dialog received along with the opinion, closes the dialog to fire the callback, and
     * returns the dialog so its form id can be checked.
     */
    private FormView reject(String operation, Object... pks) {
        list.selectRows(pks);
        list.runOperation(operation);
        FormView dialog = list.lastShownForm();
        Map<String, Object> data = new HashMap<>();
        data.put("selectData", dialog.getFormShowParameter().getCustomParam("selectData"));
        data.put("rejectOpinion", "no");
        dialog.returnDataToParent(data);
        dialog.close();
        return dialog;
    }

    @Test
    void onlineRejectSavesOpinionOnChosenBills() {
        Host.appParameter("cdm", 10L, "checksignnotice", true);
        // Deal 2 carries the sign opinion, so this selection is refused as a whole and no dialog
        // opens.
        list.selectRows(2L, 1L);
        list.runOperation("notesigninreject");
        assertEquals("系统参数控制只有在签收通知单据拒收时才能拒收票据。", list.lastMessage());
        assertTrue(list.getShownForms().isEmpty());

        // Selecting 1 and then 2 opens the dialog, and both bills get the opinion as remark.
        assertEquals("cdm_electronic_reject", reject("notesigninreject", 1L, 2L).getFormShowParameter().getFormId());
        assertEquals("no", DataStore.load(DEAL, 2L).getString("remark"));
        assertEquals("no", DataStore.load(DEAL, 1L).getString("remark"));
        assertEquals("操作成功", list.lastMessage());
    }

    @Test
    void offlineRejectMarksBillsFailedAndWritesBackReceivable() {
        reject("offlinereject", 1L, 2L);
        for (long pk : new long[]{1L, 2L}) {
            DynamicObject bill = DataStore.load(DEAL, pk);
            // values on a one-item list gives that bill's ebstatus, which is then joined with the
            // other fields for a single comparison.
            assertEquals("BANK_FAIL|notesigninreject|admin 离线拒收|1", values(Collections.singletonList(bill), "ebstatus") + "|"
                    + bill.getString("tradetype") + "|" + bill.getString("bankmsg") + "|" + bill.getLong("signalorrefuseoper.id"));
        }
        // Only deal 1 links a receivable, so 77 is the one written back.
        DynamicObject receivable = DataStore.load("cdm_receivablebill", 77L);
        assertEquals("failing", receivable.getString("draftbilltranstatus"));
        assertEquals("registered", receivable.getString("draftbillstatus"));
        assertEquals("操作成功", list.lastMessage());
    }

    @Test
    void backInfoWantsOneRowAndListClearsSelection() {
        // Two rows give the message and also clear the list's selection.
        list.selectRows(1L, 2L);
        list.runOperation("backinfo");
        assertEquals("请选择一条记录进行背面信息查询操作", list.lastMessage());
        assertNull(list.getCurrentSelectedRowInfo());
        list.selectRows(2L);
        list.runOperation("backinfo");
        assertEquals("cdm_electronic_backinfo", list.lastShownForm().getFormShowParameter().getFormId());
        assertEquals(2L, (Object) list.lastShownForm().getFormShowParameter().getCustomParam("eleBillId"));
        list.selectRows(1L);
        // Once the selected record is deleted, backinfo opens nothing; the one shown form is the
        // earlier dialog.
        DataStore.delete(DEAL, 1L);
        list.runOperation("backinfo");
        assertEquals(1, list.getShownForms().size());
    }
}
