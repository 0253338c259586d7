/*
 * Drives the sign-deal edit form and the pay deal edit form and checks what each shows and saves.
 * setUp records org 10, user 1, a currency, receivable 77 and deal 1, whose sourceid points at 77.
 * Each test opens a form, then clicks a toolbar item or runs an operation. Where a dialog appears,
 * the test answers it with returnDataToParent and closes it, because closing is what fires the
 * parent's callback. The test then checks form text, model values or records reloaded from
 * DataStore.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EleDraftBillHandleEditTest {
    /**
     * Entity id of the sign deal, which most tests open; the pay, receive and change entities are
     * named inline in the single tests that use them.
     */
    private static final String DEAL = "cdm_electronic_sign_deal";

    @BeforeEach
    void setUp() {
        // Reset comes first so each test builds its records on a fresh host rather than on rows
        // saved by an earlier test.
        Host.reset();
        Host.record("bos_org", "id", 10L);
        Host.record("bos_user", "id", 1L);
        Host.record("bd_currency", "id", 1L, "name", "人民币", "sign", "¥");
        // The parameter is off for company 10, so rejecting does not depend on signopinion;
        // onlineRejectRecordsOpinionAndRunsReceive turns it on.
        Host.appParameter("cdm", 10L, "checksignnotice", false);
        // Deal 1 reaches this receivable through sourceid 77, so an offline reject of deal 1
        // writes its status here.
        Host.record("cdm_receivablebill", "id", 77L, "draftbillstatus", "recite");
        Host.record(DEAL, "id", 1L, "company", 10L, "amount", "1234.5", "currency", 1L, "notestatus", "CS01",
                "cirstatus", "TF0302", "subrange", "1-100", "ticketstatus", "recite", "sourceid", 77L, "signopinion", "reject");
    }

    /**
     * Records a further deal from alternating name/value pairs and opens its form by the new key.
     * Fields that are not passed stay unset, so deal("amount", "8") has no currency and no status
     * codes.
     */
    private static FormView deal(Object... nameValues) {
        return Host.open(DEAL, Host.record(DEAL, nameValues).getPkValue());
    }

    @Test
    void entryRowsSortByEndorseDate() {
        DynamicObject bill = DataStore.load(DEAL, 1L);
        // The rows are added out of order and saved before opening, so the form loads them
        // unsorted and the sort clicks are what put them in order.
        for (String day : new String[]{"2024-02-01", "2024-01-01", "2024-03-01"}) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("endorsedate", java.sql.Date.valueOf(day));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormView form = Host.open(DEAL, 1L);
        // orderasc and orderdesc reorder the entry rows in the model itself, which days reads
        // back.
        form.clickItem("orderasc", null);
        assertEquals(Arrays.asList("2024-01-01", "2024-02-01", "2024-03-01"), days(form));
        form.clickItem("orderdesc", null);
        assertEquals(Arrays.asList("2024-03-01", "2024-02-01", "2024-01-01"), days(form));
    }

    /**
     * Turns each row's endorsedate into its ISO text, so the expected order can be compared as a
     * list of strings.
     */
    private static List<String> days(FormView form) {
        return form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getDate("endorsedate").toString()).collect(Collectors.toList());
    }

    @Test
    void openingShowsAmountDigitsAndStatus() {
        FormView form = Host.open(DEAL, 1L);
        // The capital-numeral form of the stored amount 1234.5.
        assertEquals("壹仟贰佰叁拾肆元伍角整", form.getText("labelamount"));
        assertEquals("人民币", form.getModel().getValue("currencytext"));
        String[] labels = {"centLabel", "tenCentLabel", "unitLabel", "tenLabel", "hundredLabel", "thousandLabel", "tenThousandLabel"};
        // The digit labels run from cents upward. For 1234.5 the cent label holds 0 and the
        // tenCent label holds 5, then the labels hold 4, 3, 2 and 1, and the first label above the
        // highest digit holds the currency sign.
        assertEquals("0,5,4,3,2,1,¥", Arrays.stream(labels).map(form::getText).collect(Collectors.joining(",")));
        assertEquals("已出票-已锁定", form.getText("notecirstatuslabel"));
        assertEquals("1-100", form.getText("subrangelabel"));

        // When ticketstatus is acceptance, the status label gets a different text even though no
        // notestatus or cirstatus is set.
        form = deal("amount", "8", "currency", 1L, "ticketstatus", "acceptance");
        assertEquals("提示承兑待签收", form.getText("notecirstatuslabel"));
        // With no currency the capital text is still written, but the digit labels stay null.
        form = deal("amount", "8");
        assertEquals("捌元整", form.getText("labelamount"));
        assertNull(form.getText("unitLabel"));
        // For ten integer digits the tenBillion label holds the leading 1 and the cent label holds
        // the last decimal, 2.
        form = deal("amount", "1234567890.12", "currency", 1L);
        assertEquals("1,2", form.getText("tenBillionLabel") + "," + form.getText("centLabel"));
    }

    @Test
    void payDealShowsItsAmountSortsCancelsAndRejectsOffline() {
        // The pay deal is read through the same amount, sort and offline-reject path as the sign
        // deal.
        Object pk = Host.record("cdm_electronic_pay_deal", "company", 10L, "amount", "8", "currency", 1L).getPkValue();
        FormView form = Host.open("cdm_electronic_pay_deal", pk);
        assertEquals("捌元整", form.getText("labelamount"));
        form.clickItem("orderasc", null);
        // The pay deal has no status codes, and remitcancle returns null for it just as it does
        // for the refused sign deals below.
        assertNull(form.runOperation("remitcancle"));
        form.runOperation("offlinereject");
        // The opinion only reaches the record once the dialog closes, which is why close follows
        // returnDataToParent.
        form.lastShownForm().returnDataToParent(Collections.singletonMap("rejectOpinion", "no"));
        form.lastShownForm().close();
        assertEquals("BANK_FAIL", DataStore.load("cdm_electronic_pay_deal", pk).getString("ebstatus"));
    }

    @Test
    void viewContractOpensTheBillsContract() {
        FormView form = Host.open(DEAL, 1L);
        form.runOperation("viewcontract");
        assertEquals("cdm_electcontract", form.lastShownForm().getFormShowParameter().getFormId());
        // eleBillId carries the primary key of the open deal.
        assertEquals(1L, (Object) form.lastShownForm().getFormShowParameter().getCustomParam("eleBillId"));
    }

    @Test
    void remitCancelOnlyWhileWaitingToBeSigned() {
        // Deal 1 passes with notestatus CS01 and cirstatus TF0302. The same cirstatus with CS03 is
        // refused with a message. ticketstatus acceptance passes on its own, while recite alone is
        // refused.
        assertNotNull(Host.open(DEAL, 1L).runOperation("remitcancle"));
        FormView form = deal("notestatus", "CS03", "cirstatus", "TF0302");
        assertNull(form.runOperation("remitcancle"));
        assertEquals("只有提示承兑待签收、提示收票待签收可以取消操作，其他票据状态不能发起取消操作。", form.lastMessage());
        assertNotNull(deal("ticketstatus", "acceptance").runOperation("remitcancle"));
        assertNull(deal("ticketstatus", "recite").runOperation("remitcancle"));
    }

    @Test
    void onlineRejectRecordsOpinionAndRunsReceive() {
        // With the parameter on, a deal whose signopinion is sign is refused and no dialog opens.
        // Deal 1, whose opinion is reject, goes on to the dialog.
        Host.appParameter("cdm", 10L, "checksignnotice", true);
        FormView form = deal("company", 10L, "signopinion", "sign");
        form.runOperation("notesigninreject");
        assertEquals("系统参数控制只有在签收通知单据拒收时才能拒收票据。", form.lastMessage());
        assertTrue(form.getShownForms().isEmpty());

        form = Host.open(DEAL, 1L);
        form.runOperation("notesigninreject");
        FormView dialog = form.lastShownForm();
        assertEquals("cdm_electronic_reject", dialog.getFormShowParameter().getFormId());
        dialog.returnDataToParent(Collections.singletonMap("rejectOpinion", "wrong payee"));
        dialog.close();
        // The online path writes the opinion into the form model's remark; the offline test below
        // checks the stored record.
        assertEquals("wrong payee", form.getModel().getValue("remark"));
        assertEquals("操作成功", form.lastMessage());
    }

    @Test
    void offlineRejectMarksBillFailedAndWritesBackReceivable() {
        FormView form = Host.open(DEAL, 1L);
        form.runOperation("offlinereject");
        FormView dialog = form.lastShownForm();
        dialog.returnDataToParent(Collections.singletonMap("rejectOpinion", "no"));
        dialog.close();
        // The record is reloaded to show that offline reject saves the change instead of leaving
        // it only in the form.
        DynamicObject saved = DataStore.load(DEAL, 1L);
        assertEquals("no", saved.getString("remark"));
        assertEquals("notesigninreject", saved.getString("tradetype"));
        assertEquals("BANK_FAIL", saved.getString("ebstatus"));
        assertEquals("admin 离线拒收", saved.getString("bankmsg"));
        // The operator field gets the current user, the only bos_user recorded, with id 1.
        assertEquals(1L, saved.getLong("signalorrefuseoper.id"));
        DynamicObject receivable = DataStore.load("cdm_receivablebill", 77L);
        // Receivable 77 goes from draftbillstatus recite to registered, and its transfer status is
        // set to failing.
        assertEquals("failing", receivable.getString("draftbilltranstatus"));
        assertEquals("registered", receivable.getString("draftbillstatus"));
        // This success text ends with a full stop, unlike the one shown by online reject.
        assertEquals("操作成功。", form.lastMessage());
    }

    @Test
    void statusChangeBillAndItsRecords() {
        FormView form = Host.open(DEAL, 1L);
        // modifyebstatus opens a new change bill that receives the deal's key list and, as
        // sourcetype, the entity of the form it came from. The receive deal below shows that
        // sourcetype follows the entity.
        form.runOperation("modifyebstatus");
        FormView bill = form.lastShownForm();
        assertEquals("cdm_ebstatuschange", bill.getEntityId());
        assertEquals(Collections.singletonList(1L), bill.getFormShowParameter().getCustomParam("sourceIdList"));
        assertEquals(DEAL, bill.getFormShowParameter().getCustomParam("sourcetype"));
        FormView recDeal = Host.open("cdm_electronic_rec_deal", Host.record("cdm_electronic_rec_deal").getPkValue());
        recDeal.runOperation("modifyebstatus");
        assertEquals("cdm_electronic_rec_deal", recDeal.lastShownForm().getFormShowParameter().getCustomParam("sourcetype"));

        // No change row refers to deal 1 yet. After a change whose entry billsourceid is 1 is
        // saved, the list offers exactly that change.
        form.runOperation("viewmodifyrecord");
        assertEquals("没有修改记录", form.lastMessage());
        DynamicObject change = Host.record("cdm_ebstatuschange");
        change.getDynamicObjectCollection("entryentity").addNew().set("billsourceid", 1L);
        SaveServiceHelper.save(new DynamicObject[]{change});
        form.runOperation("viewmodifyrecord");
        ListShowParameter list = (ListShowParameter) form.lastShownForm().getFormShowParameter();
        assertEquals(Collections.singletonList(change.getPkValue()), FormView.offered(list));
    }

    @Test
    void backInfoOpensWithTheBill() {
        FormView form = Host.open(DEAL, 1L);
        // backinfo passes the bill key in the same way viewcontract does.
        form.runOperation("backinfo");
        assertEquals("cdm_electronic_backinfo", form.lastShownForm().getFormShowParameter().getFormId());
        assertEquals(1L, (Object) form.lastShownForm().getFormShowParameter().getCustomParam("eleBillId"));
    }
}
