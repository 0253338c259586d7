/*
 * Tests the receivable-bill list by seeding the host with an org, a currency, a business bill type
 * and three cdm_receivablebill records, then opening that list and driving it through row
 * selection, operations, toolbar clicks and message-box answers. Each test checks what the list
 * leaves behind: messages, the operation log, the forms it shows, and the records read back from
 * the data store. Setup resets the host before storing anything, so every test starts from the
 * same records.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReceivableBillListTest {
    /**
     * Prefix of the operation-log entry written when an operation pushes a trade bill; tests
     * append the expected trade type and a closing brace.
     */
    private static final String PUSH = "pushtradebill{tradeType=";
    /**
     * Keys of the two receivable drafts: r1 is registered and transferable, r2 is endorsed and not
     * transferable, and most tests turn on that difference.
     */
    private Object r1;
    private Object r2;
    private FormView list;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bos_org", "id", 10L, "name", "org10");
        Host.record("bd_currency", "id", 1L);
        Host.record("cdm_billtype", "id", 2L, "settlementtype", "business");
        r1 = draft("D1", "registered", true);
        r2 = draft("D2", "endorsed", false);
        // A pay-side record of the same entity; listsOnlyReceivableDrafts expects the grid to
        // leave it out and show only the two receivebill rows.
        Host.record("cdm_receivablebill", "rptype", "paybill", "draftbillno", "P1");
        // Opened after all records are stored; records added later need list.refresh(), as
        // matchByRuleLinksReceiptsAndCounts does for r3.
        list = Host.openList("cdm_receivablebill");
    }

    /**
     * Stores an audited (billstatus C) draft of org 10 with amount 100 and deliverer ACME, bill
     * number "R" plus the draft number, and returns its key. The amount and deliverer are what the
     * match-by-rule tests compare against a receipt.
     */
    private Object draft(String no, String status, boolean transfer) {
        return Host.record("cdm_receivablebill", "rptype", "receivebill", "billno", "R" + no, "draftbillno", no, "company", 10L,
                "billstatus", "C", "draftbillstatus", status, "amount", new BigDecimal("100"), "delivername", "ACME",
                "istransfer", transfer, "currency", 1L, "draftbilltype", 2L).getPkValue();
    }

    /**
     * Reads the record back from the data store, so assertions see what an operation saved.
     */
    private DynamicObject stored(Object pk) {
        return DataStore.load("cdm_receivablebill", pk);
    }

    @Test
    void listsOnlyReceivableDrafts() {
        BillList grid = list.getControl("billlistap");
        // The expected order is r1 then r2, the order setup stored them.
        assertEquals(Arrays.asList(r1, r2), grid.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void splitInvalidAndRefundRefuseSeveralRows() {
        // All three operations refuse a two-row selection with an error, yet each is still entered
        // in the operation log.
        list.selectRows(r1, r2);
        list.runOperation("billsplitsub");
        list.runOperation("invalid");
        list.runOperation("refund");
        assertEquals("[error: 票据拆分只能选择一张票据。, error: 作废只能单张操作。, error: 退票不支持批量操作。]", list.getMessages().toString());
        assertEquals(Arrays.asList("billsplitsub", "invalid", "refund"), list.getOperationLog());
    }

    @Test
    void refundRefusesDraftThatCannotBeRefunded() {
        list.selectRows(r2);
        list.runOperation("refund");
        // The endorsed r2 fails the refund condition. The log then holds refund, refund, and the
        // pushed trade bill for r1, which is why index 2 is checked.
        assertEquals("票据不满足退票条件，不能退票。", list.lastMessage());
        list.selectRows(r1);
        list.runOperation("refund");
        assertEquals(PUSH + "refund}", list.getOperationLog().get(2));
    }

    @Test
    void tradeOperationsPushTradeBillOfTheirType() {
        list.selectRows(r1);
        // Operation key paired with the trade type it pushes; several differ, e.g. mandator pushes
        // trusteeship and transer pushes endorse. Each run is checked against the newest log
        // entry.
        String[][] pairs = {{"pledge", "pledge"}, {"discount", "discount"}, {"mandator", "trusteeship"}, {"collect", "collect"},
                {"transer", "endorse"}, {"retrieve", "retrieve"}, {"payinterestdeal", "payinterest"}, {"rlspledge", "rlspledge"},
                {"billsplitsub", "billsplit"}};
        for (String[] pair : pairs) {
            list.runOperation(pair[0]);
            assertEquals(PUSH + pair[1] + "}", list.getOperationLog().get(list.getOperationLog().size() - 1));
        }
    }

    @Test
    void endorsementOnlyForTransferableDrafts() {
        list.selectRows(r1, r2);
        list.runOperation("transer");
        // One non-transferable row (r2) blocks the whole endorsement; the log holds only
        // "transer", with no pushed trade bill after it.
        assertEquals("“能否转让”为否的票据不允许进行背书转让操作。", list.lastMessage());
        assertEquals(Collections.singletonList("transer"), list.getOperationLog());
    }

    @Test
    void guaranteeIsCheckedThenOpensGuaranteeForm() {
        list.selectRows(r1);
        list.runOperation("guarantee");
        // Guarantee opens a cdm_guarantee_discount bill with biztype guarantee and the selected
        // keys, and its first entry row already holds r1.
        BillShowParameter shown = (BillShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("cdm_guarantee_discount", shown.getFormId());
        assertEquals("guarantee", shown.getCustomParams().get("biztype"));
        assertEquals(Collections.singletonList(r1), shown.getCustomParams().get("billIds"));
        assertEquals(r1, ((DynamicObject) list.lastShownForm().getModel().getValue("draftbill", 0)).getPkValue());

        // r1 has no successful guarantee line yet, so cancelling is refused with a message naming
        // its bill number RD1.
        list.runOperation("unguarantee");
        assertEquals("票据RD1没有可取消的保证，不能办理取消保证业务。", list.lastMessage());
        // Guarantee bill 9 needs a financial org and a credit limit record. r1's guarantinfo row
        // then points at it with g_guarantsuccess set, after which unguarantee opens a form with
        // one entry row.
        Host.record("cdm_guarantee_discount", "id", 9L, "biztype", "guarantee", "discountorg", Host.record("bd_finorginfo").getPkValue(),
                "creditlimit", Host.record("cfm_creditlimit").getPkValue());
        DynamicObject draft = stored(r1);
        draft.getDynamicObjectCollection("guarantinfo").addNew().set("g_guarantsuccess", true);
        draft.getDynamicObjectCollection("guarantinfo").get(0).set("g_guaranteeid", DataStore.load("cdm_guarantee_discount", 9L));
        SaveServiceHelper.save(new DynamicObject[]{draft});
        list.runOperation("unguarantee");
        assertEquals(1, list.lastShownForm().getModel().getEntryRowCount("billentries"));

        // Recording r1 again with billstatus A makes it unaudited; unguarantee is then refused,
        // and the count of 2 shows no third form was opened.
        Host.record("cdm_receivablebill", "id", r1, "billstatus", "A");
        list.runOperation("unguarantee");
        assertEquals("票据RD1未审核，不能办理保证业务。", list.lastMessage());
        assertEquals(2, list.getShownForms().size());
        // With no rows selected the list only reports that a row must be chosen, and the last
        // shown form is still the earlier unguarantee form.
        list.clearSelection();
        list.runOperation("unguarantee");
        assertEquals("请选择要操作的行。", list.lastMessage());
        assertEquals("unguarantee", list.lastShownForm().getFormShowParameter().getCustomParams().get("biztype"));
    }

    @Test
    void cashierBillsOpenOrAreReportedMissing() {
        list.selectRows(r1);
        // No receipt has r1 as its source yet, so the list only reports that no cashier bill
        // exists.
        list.clickItem("viewcasrecbill", null);
        assertEquals("下游不存在出纳单据。", list.lastMessage());
        Object rec = Host.record("cas_recbill", "sourcebilltype", "cdm_receivablebill", "sourcebillid", r1).getPkValue();
        // This receipt belongs to r2 and has no sourcebilltype; the list opened for r1 must
        // contain only rec.
        Host.record("cas_recbill", "sourcebillid", r2);
        list.clickItem("viewcasrecbill", null);
        BillList casList = list.lastShownForm().getControl("billlistap");
        assertEquals("cas_recbill", casList.getEntityId());
        assertEquals(Collections.singletonList(rec), casList.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // No pay bill exists for r1, and the shown-form count staying at 1 confirms nothing new
        // opened.
        list.clickItem("viewcaspaybill", null);
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void draftInfoEditRefusesSeveralRows() {
        list.selectRows(r1, r2);
        list.clickItem("tbldraftinfoedit", "draftinfoedit");
        assertEquals("不支持多选。", list.lastMessage());
        // The multi-select check fires before the operation runs, so nothing reaches the log.
        assertTrue(list.getOperationLog().isEmpty());
    }

    @Test
    void unauditAsksFirstForVoucheredBills() {
        // Only r1 carries a voucher, so the question names RD1 alone, followed by a semicolon and
        // CR LF, even though r2 is also selected.
        Host.record("cdm_receivablebill", "id", r1, "isvoucher", true);
        list.selectRows(r1, r2);
        list.clickItem("tblunaudit", "unaudit");
        assertEquals("单据“RD1;\r\n”已经生成凭证，是否继续反审核？", list.getConfirms().get(0).message);
        // Nothing changes while the question is open, and answering No leaves r1 audited.
        // Answering Yes to a second click unaudits both rows to A.
        assertEquals("C", stored(r1).getString("billstatus"));
        list.answer(MessageBoxResult.No);
        assertEquals("C", stored(r1).getString("billstatus"));
        list.clickItem("tblunaudit", "unaudit");
        list.answer(MessageBoxResult.Yes);
        assertEquals("A", stored(r1).getString("billstatus"));
        assertEquals("A", stored(r2).getString("billstatus"));

        // r2 is audited again but has no voucher, so unaudit runs without asking.
        list.selectRows(r2);
        Host.record("cdm_receivablebill", "id", r2, "billstatus", "C");
        list.clickItem("tblunaudit", "unaudit");
        assertEquals("A", stored(r2).getString("billstatus"));
    }

    @Test
    void modifyDataOpensFocusedBillInChangeMode() {
        // Rows are selected as r2 then r1, and modifydata opens r2, the first row of the
        // selection, with the modifydata custom param set to true.
        list.selectRows(r2, r1);
        list.runOperation("modifydata");
        BillShowParameter shown = (BillShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("cdm_receivablebill", shown.getFormId());
        assertEquals(r2, shown.getPkId());
        assertEquals(true, shown.getCustomParams().get("modifydata"));
        assertEquals("D2", list.lastShownForm().getModel().getValue("draftbillno"));
    }

    @Test
    void trackDownOpensSignDealOrSaysThereIsNone() {
        list.selectRows(r1);
        list.runOperation("relationtrackdown");
        assertEquals("没有联查数据。", list.lastMessage());
        // Once a sign deal has r1 as its source, track-down opens that deal in view status instead
        // of reporting that there is nothing to show.
        Object deal = Host.record("cdm_electronic_sign_deal", "sourceid", r1).getPkValue();
        list.runOperation("relationtrackdown");
        BillShowParameter shown = (BillShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("cdm_electronic_sign_deal", shown.getFormId());
        assertEquals(deal, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void draftInfoUpdateRefreshes() {
        list.selectRows(r1);
        list.runOperation("draftinfoupdate");
        // draftinfoupdate is followed in the log by a list refresh.
        assertEquals(Arrays.asList("draftinfoupdate", "refresh"), list.getOperationLog());
    }

    @Test
    void matchByRuleLinksReceiptsAndCounts() {
        // Draft statuses that org 10 allows for matching: registered and collocated. The endorsed
        // r2 is refused at the end of this test.
        Host.appParameter("cdm", 10L, "noticeclaimallowstatus", "registered,collocated");
        // An audited receipt of org 10 for 100 paid by ACME fits r1 (amount 100, deliverer ACME).
        // r3's deliverer is changed to Other, so it finds no receipt: 2 run, 1 matched, 1
        // unmatched.
        Object rec = Host.record("cas_recbill", "billstatus", "C", "org", 10L, "actrecamt", new BigDecimal("100"), "payername", "ACME").getPkValue();
        Object r3 = draft("D3", "collocated", true);
        Host.record("cdm_receivablebill", "id", r3, "delivername", "Other");
        // Required so the grid contains r3, which was stored after the list opened.
        list.refresh();
        list.selectRows(r1, r3);
        list.runOperation("matchrecbill");
        assertEquals("合计执行2条记录，其中已匹配1条，未匹配1条。", list.lastMessage());
        // A match sets rectype automatch on the draft and points the receipt's sourcebillid at it.
        // The log then holds matchrecbill followed by refresh.
        assertEquals("automatch", stored(r1).getString("rectype"));
        assertEquals(r1, DataStore.load("cas_recbill", rec).getLong("sourcebillid"));
        assertEquals("refresh", list.getOperationLog().get(1));

        // A draft already linked to a receipt is refused, and so is one with a claim-notice
        // number; each message names the draft number.
        list.runOperation("matchrecbill");
        assertEquals("票据“D1”已关联收款，不能操作“按规则匹配”。", list.lastMessage());
        Host.record("cdm_receivablebill", "id", r3, "claimnoticebillno", "C1");
        list.runOperation("matchrecbill");
        assertEquals("票据“D3”已发起“认领通知”，不能操作“按规则匹配”。", list.lastMessage());
        // The endorsed r2 is not among the allowed statuses.
        list.selectRows(r2);
        list.runOperation("matchrecbill");
        assertEquals("票据“D2”的票据状态不支持“按规则匹配”。", list.lastMessage());
    }

    @Test
    void matchByRuleWithoutMatchesDoesNotRefresh() {
        // Only registered is allowed and no receipt exists, so r1 stays unmatched and the list is
        // not refreshed.
        Host.appParameter("cdm", 10L, "noticeclaimallowstatus", "registered");
        list.selectRows(r1);
        list.runOperation("matchrecbill");
        assertEquals("合计执行1条记录，其中已匹配0条，未匹配1条。", list.lastMessage());
        assertFalse(list.getOperationLog().contains("refresh"));
    }
}
