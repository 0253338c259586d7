/*
 * Tests the cdm_guarantee_discount edit form, which adds drafts as entry rows under a biz type of
 * guarantee, accepterguarantee or unguarantee. Setup stores two currencies, orgs 100 and 101 with
 * base currencies 7 and 8, guarantor org 200, two credit types, credit limit 5, financial org 45,
 * three draft types (one disabled), guarantee bill 901, and receivable drafts 31–34 that differ in
 * company, type, amount and expiry. Tests open the form directly or with custom parameters, pick
 * drafts through selectdraft, set fields, and check defaults, visibility, refused edits and
 * recalculated totals.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

class GuaranteeEditTest {
    private static final String F = "cdm_guarantee_discount";
    private FormView form;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bd_currency", "id", 7L);
        Host.record("bd_currency", "id", 8L);
        Host.record("bos_org", "id", 100L, "name", "org100", "basecurrency", 7L);
        Host.record("bos_org", "id", 101L, "name", "org101", "basecurrency", 8L);
        Host.record("bos_org", "id", 200L, "name", "Guarantor Co");
        Host.record("cfm_credittype", "id", 61L);
        Host.record("cfm_credittype", "id", 62L);
        Host.record("cfm_creditlimit", "id", 5L, "number", "CL-5");
        Host.record("bd_finorginfo", "id", 45L, "name", "Bank 45");
        Host.record("cdm_billtype", "id", 21L, "number", "01", "name", "Bank draft", "settlementtype", "bank", "credittype", 62L);
        // Type 23 has the lowest number, 00, but enable is 0. A new bill defaults to 22, so the
        // disabled type is passed over.
        Host.record("cdm_billtype", "id", 23L, "number", "00", "settlementtype", "business", "enable", "0");
        Host.record("cdm_billtype", "id", 22L, "number", "02", "name", "Trade draft", "settlementtype", "business", "credittype", 61L);
        // Bill 901 supplies guarantor org 200, discount org 45, credit limit 5 and bizdate
        // 2024-01-10; the cancellation test reads these back as entry texts.
        Host.record(F, "id", 901L, "biztype", "guarantee", "guaranteetype", "bos_org", "guarantor", 200L, "discountorg", 45L,
                "creditlimit", 5L, "bizdate", "2024-01-10");
        // Drafts 31 and 32 share company 100 and business type 22 (amounts 1000 and 2000, expiring
        // June and August). Draft 33 belongs to company 101, and draft 34 is bank type 21.
        draft(31L, 100L, 22L, "1000", "2024-06-30");
        draft(32L, 100L, 22L, "2000", "2024-08-31");
        draft(33L, 101L, 22L, "500", "2024-06-30");
        draft(34L, 100L, 21L, "800", "2024-06-30");
    }

    /** A draft, stored as a receivable bill. */
    private static void draft(long id, long company, long type, String amount, String expiry, Object... more) {
        // Defaults for a receivebill draft: availableamount starts equal to amount,
        // acceptercompany is 100, and the subbill range 1-9 with quantity 9 is what
        // savedBillRefreshesDraftDetails expects back.
        Object[] values = {"id", id, "company", company, "acceptercompany", 100L, "currency", 7L, "draftbilltype", type,
                "rptype", "receivebill", "amount", amount, "availableamount", amount, "draftbillexpiredate", expiry,
                "subbillrange", "1-9", "subbillquantity", 9L};
        // Extra key-value pairs are appended after the defaults in one flat array.
        Object[] all = Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        Host.record("cdm_receivablebill", all);
    }

    /** A guarantee line on a draft: held by the given bill, with its transfer amount, success and cancelling bill. */
    private static void line(long draft, long guarantee, String billAmt, boolean success, Long unGuarantee) {
        // Loads the stored draft, adds one guarantinfo row, and saves it. The credit amount is set
        // equal to the transfer amount.
        DynamicObject d = BusinessDataServiceHelper.loadSingle(draft, "cdm_receivablebill");
        DynamicObject row = d.getDynamicObjectCollection("guarantinfo").addNew();
        row.set("g_guaranteeid", BusinessDataServiceHelper.loadSingle(guarantee, F));
        row.set("g_billamt", new BigDecimal(billAmt));
        row.set("g_guarantcreditamount", new BigDecimal(billAmt));
        row.set("g_guarantsuccess", success);
        // Null leaves the line uncancelled; a line with a cancelling bill is not offered for
        // cancellation again.
        row.set("g_unguaranteeid", unGuarantee == null ? null : BusinessDataServiceHelper.loadSingle(unGuarantee, F));
        SaveServiceHelper.save(new DynamicObject[]{d});
    }

    /**
     * Reference fields come back as DynamicObject; returning the key lets assertions compare with
     * plain ids such as 7L.
     */
    private Object val(String key) {
        Object v = form.getModel().getValue(key);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private Object val(String key, int row) {
        Object v = form.getModel().getValue(key, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * compareTo ignores scale, so 600 equals 600.00. The actual value is the failure text, and a
     * value that is not a BigDecimal fails with a cast error.
     */
    private static void eq(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "" + actual);
    }

    private int rows() {
        return form.getModel().getEntryRowCount("billentries");
    }

    /** Runs selectdraft and picks the given drafts in the draft list it shows. */
    private FormView pick(Object... ids) {
        // Hands the keys back from the shown draft list and closes it, as a confirmed selection
        // does. Callers read the resulting rows on form and get the picker back to inspect how it
        // was shown.
        form.runOperation("selectdraft");
        FormView picker = form.lastShownForm();
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (Object id : ids) {
            picked.add(new ListSelectedRow(id));
        }
        picker.returnDataToParent(picked);
        picker.close();
        return picker;
    }

    /**
     * Setting biztype after opening lets the form react to the field change, as a user edit would.
     */
    private FormView openNew(String bizType) {
        form = Host.open(F);
        form.setValue("biztype", bizType);
        return form;
    }

    @Test
    void newBillTakesBaseCurrencyLowestBusinessTypeAndItsCreditType() {
        form = Host.open(F);
        // Currency 7 is org 100's base currency; draft type 22 brings credit type 61.
        assertEquals(7L, val("currency"));
        assertEquals(22L, val("drafttype"));
        assertEquals(61L, val("credittype"));
    }

    @Test
    void draftsPassedByPayablePageAreImportedWithAccepterAndReceiverDefaults() {
        // Draft 35 is a pay-side draft of company 101 in currency 8, bank type 21, amount 3000,
        // and its payable record names org 200 as receiver.
        draft(35L, 101L, 21L, "3000", "2024-06-30", "rptype", "paybill", "currency", 8L);
        Host.record("cdm_payablebill", "id", 35L, "draftbilltype", 21L, "payeetype", "bos_org", "receiver", 200L);
        // An open, successful line of 1000 leaves 3000 − 1000 = 2000 free, which becomes both the
        // row's billamt and the header amount.
        line(35L, 901L, "1000", true, null);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(F);
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("billIds", Arrays.asList(35L));
        p.setCustomParam("biztype", "accepterguarantee");
        p.setCustomParam("sourceBillId", 77L);
        form = Host.open(p, null);
        assertEquals(1, rows());
        eq("2000", val("billamt", 0));
        eq("2000", val("amount"));
        // Company is 100, the draft's acceptercompany, not its company 101. Currency 8 and type 21
        // come from the draft, credit type 62 from type 21, and the bank-draft switch is on for
        // this bank-type draft.
        assertEquals(100L, val("company"));
        assertEquals(8L, val("currency"));
        assertEquals(21L, val("drafttype"));
        assertEquals(62L, val("credittype"));
        assertEquals(true, val("supportbankdraft"));
        assertEquals("paybill", val("rptype"));
        assertEquals(77L, val("sourcebillid"));
        // The guarantor comes from the payable record's payee type and receiver, and its text is
        // org 200's name.
        assertEquals("bos_org", val("guaranteetype"));
        assertEquals(200L, val("guarantor"));
        assertEquals("Guarantor Co", val("guarantortext"));
    }

    @Test
    void receivableDraftTakesGuarantorFromItsEndorsement() {
        // A successful, unsplit, undeleted endorsement log entry for draft 32 points at a trade
        // bill whose payee type is other. The guarantor type and text are taken from that trade
        // bill.
        long trade = (Long) Host.record("cdm_drafttradebill", "payeetypetext", "other", "beendorsortext", "Outside Co").getPkValue();
        Host.record("cdm_draftbill_log", "draftid", 32L, "issplit", "0", "biztype", "endorse", "bizstatus", "success",
                "deleteflag", "0", "updatebizbillid", trade);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(F);
        p.setCustomParam("billIds", Arrays.asList(32L));
        p.setCustomParam("biztype", "guarantee");
        form = Host.open(p, null);
        assertEquals("other", val("guaranteetype"));
        assertEquals("Outside Co", val("guarantortext"));
        assertEquals(100L, val("company"));
        assertEquals("receivebill", val("rptype"));
    }

    @Test
    void draftsPassedWithoutAnyFillableRowOpenAnEmptyBill() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(F);
        // Drafts 31 and 33 belong to companies 100 and 101, so the form reports mismatched funding
        // orgs and opens with no rows, keeping default currency 7.
        p.setCustomParam("billIds", Arrays.asList(31L, 33L));
        p.setCustomParam("biztype", "guarantee");
        form = Host.open(p, null);
        assertEquals("所选票据资金组织不一致，请重新选择。", form.lastMessage());
        assertEquals(0, rows());
        assertEquals(7L, val("currency"));

        p.setCustomParam("billIds", Arrays.asList(31L));
        // Draft 31 has no guarantee line yet, so there is nothing to cancel and no row is added.
        p.setCustomParam("biztype", "unguarantee");
        form = Host.open(p, null);
        assertEquals(0, rows());
    }

    @Test
    void screenFollowsBizTypeAndGuaranteeType() {
        // Cancellation shows the entry credit amount and hides the header credit limit. Switching
        // to accepterguarantee forces rptype to paybill, locks it, and hides the entry credit
        // amount.
        openNew("unguarantee");
        assertTrue(form.isVisible("entrycreditamount"));
        assertFalse(form.isVisible("creditlimit"));
        form.setValue("biztype", "accepterguarantee");
        assertEquals("paybill", val("rptype"));
        assertFalse(form.isEnabled("rptype"));
        assertFalse(form.isVisible("entrycreditamount"));
        // A guarantor of type other is free text, and guaranteebasetype is an empty string;
        // bos_org copies into guaranteebasetype and shows the guarantor picker.
        form.setValue("guaranteetype", "other");
        assertTrue(form.isVisible("guarantortext"));
        assertFalse(form.isVisible("guarantor"));
        assertEquals("", val("guaranteebasetype"));
        form.setValue("guaranteetype", "bos_org");
        assertEquals("bos_org", val("guaranteebasetype"));
        assertTrue(form.isVisible("guarantor"));
    }

    @Test
    void savedBillRefreshesDraftDetails() {
        // The entry is saved with a billamountfield of 1, yet the opened bill shows draft 31's
        // face amount 1000 and its subbill range.
        DynamicObject bill = Host.record(F, "biztype", "guarantee");
        DynamicObject row = bill.getDynamicObjectCollection("billentries").addNew();
        row.set("draftbill", BusinessDataServiceHelper.loadSingle(31L, "cdm_draftbillf7"));
        row.set("billamountfield", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        form = Host.open(F, bill.getPkValue());
        eq("1000", val("billamountfield", 0));
        assertEquals("1-9", val("subbillrangefield", 0));
    }

    @Test
    void selectDraftsChecksHeaderOffersMatchingDraftsAndFillsFreeAmounts() {
        openNew("guarantee");
        // Without a currency, selectdraft only reports it and shows no list.
        form.setValue("currency", null);
        form.runOperation("selectdraft");
        assertEquals("请先选择币种。", form.lastMessage());
        assertNull(form.lastShownForm());

        form.setValue("currency", 7L);
        // Two open successful lines (300 and 100) on draft 31 leave 1000 − 400 = 600 free, while
        // draft 32 keeps its full 2000. Rows: billamt 600 with creditamount following it and face
        // amount 1000. Header: 600 + 2000 = 2600 in amount and in credit total, count 2.
        line(31L, 901L, "300", true, null);
        line(31L, 901L, "100", true, null);
        FormView picker = pick(31L, 32L);
        // The list offers only 31 and 32, leaving out 33 (company 101) and 34 (bank type 21).
        assertEquals("开票登记", picker.getFormShowParameter().getCaption());
        assertEquals(Arrays.asList(31L, 32L), FormView.offered((ListShowParameter) picker.getFormShowParameter()));
        assertEquals(2, rows());
        eq("600", val("billamt", 0));
        eq("600", val("creditamount", 0));
        eq("1000", val("billamountfield", 0));
        eq("2600", val("amount"));
        assertEquals(2, val("count"));
        eq("2600", val("credittotalamount"));

        // Mixing companies is refused, and the two rows already picked stay.
        pick(31L, 33L);
        assertEquals("所选票据资金组织不一致，请重新选择。", form.lastMessage());
        assertEquals(2, rows());
    }

    @Test
    void cancellationTakesOneRowPerSuccessfulOpenGuaranteeLine() {
        Host.record(F, "id", 902L, "biztype", "accepterguarantee", "guaranteetype", "other", "guarantortext", "Free text",
                "discountorg", 45L, "creditlimit", 5L);
        Host.record(F, "id", 903L, "biztype", "unguarantee");
        // Draft 31 gets four lines: 300 successful and open from 901, 200 failed, 100 cancelled by
        // 903, and 400 open from accepter bill 902. Only the 300 line yields a row.
        line(31L, 901L, "300", true, null);
        line(31L, 901L, "200", false, null);
        line(31L, 901L, "100", true, 903L);
        line(31L, 902L, "400", true, null);
        openNew("unguarantee");
        assertEquals(Arrays.asList(31L), FormView.offered(form.openF7("draftbill")));
        pick(31L);
        assertEquals(1, rows());
        eq("300", val("billamt", 0));
        eq("300", val("entrycreditamount", 0));
        // Entry texts come from bill 901: the name of financial org 45, the number of credit limit
        // 5, the name of org 200, and its bizdate as a java.sql.Date. The header credit total
        // stays 0 for a cancellation.
        assertEquals("Bank 45", val("entrycreditlimitorg", 0));
        assertEquals("CL-5", val("entrycreditlimit", 0));
        assertEquals("Guarantor Co", val("entryguarantortext", 0));
        assertEquals(Date.valueOf("2024-01-10"), val("entrybizdate", 0));
        assertEquals(901L, val("guaranteeid", 0));
        eq("0", val("credittotalamount"));
    }

    @Test
    void headerEditsClearDraftsAndCreditWhileRowDeletionKeepsCredit() {
        openNew("guarantee");
        pick(31L, 32L);
        // The discount org is copied into creditlimitorg.
        form.setValue("discountorg", 45L);
        assertEquals(45L, val("creditlimitorg"));
        ((EntryGrid) form.getControl("billentries")).selectRows(new int[]{1});
        // Deleting row 1 (draft 32, 2000) leaves amount 1000, count 1 and credit total 1000, and
        // keeps creditlimitorg.
        form.runOperation("deleteentry");
        eq("1000", val("amount"));
        assertEquals(1, val("count"));
        eq("1000", val("credittotalamount"));
        assertEquals(45L, val("creditlimitorg"));
        // Putting draft 33 of company 101 into row 0 leaves the amount at 1000 but clears
        // creditlimitorg.
        form.setValue("draftbill", 33L, 0);
        eq("1000", val("amount"));
        assertNull(val("creditlimitorg"));

        form.setValue("discountorg", 45L);
        // Setting the guarantor fills its text, but it also clears every row, the amount, discount
        // org, credit-limit org and credit type.
        form.setValue("guarantor", 200L);
        assertEquals("Guarantor Co", val("guarantortext"));
        assertEquals(0, rows());
        eq("0", val("amount"));
        assertNull(val("creditlimitorg"));
        assertNull(val("discountorg"));
        assertNull(val("credittype"));
    }

    @Test
    void bankDraftSwitchIsRefusedForAccepterTypesAndUntickingResetsBankDraftType() {
        // Under accepterguarantee, ticking bank-draft support is refused and the switch falls back
        // to false.
        openNew("accepterguarantee");
        form.setValue("supportbankdraft", true);
        assertEquals("业务分类为承兑人相关的保贴类型不支持保贴银票。", form.lastMessage());
        assertEquals(false, val("supportbankdraft"));

        // With support on, bank draft 34 can be picked under type 21. Unticking resets the type to
        // 22 and drops the bank-draft row.
        openNew("guarantee");
        form.setValue("supportbankdraft", true);
        form.setValue("drafttype", 21L);
        pick(34L);
        assertEquals(1, rows());
        form.setValue("supportbankdraft", false);
        assertEquals(22L, val("drafttype"));
        assertEquals(0, rows());
    }

    @Test
    void pickersAreFilteredByGuarantorTypeAndBankDraftSupport() {
        openNew("guarantee");
        // An org guarantor picker gets the orgFuncId custom param and a first filter on
        // fisbankroll, while a customer guarantor picker gets no filters.
        form.setValue("guaranteetype", "bos_org");
        ListShowParameter guarantor = form.openF7("guarantor");
        assertEquals("08", guarantor.getCustomParam("orgFuncId"));
        assertEquals("fisbankroll", guarantor.getListFilterParameter().getQFilters().get(0).getProperty());
        form.setValue("guaranteetype", "bd_customer");
        assertTrue(form.openF7("guarantor").getListFilterParameter().getQFilters().isEmpty());

        // The draft-type picker offers 22 only, adds bank type 21 once support is on, and leaves
        // out the disabled type 23 in both cases.
        assertEquals(Arrays.asList(22L), FormView.offered(form.openF7("drafttype")));
        form.setValue("supportbankdraft", true);
        assertEquals(Arrays.asList(21L, 22L), FormView.offered(form.openF7("drafttype")));
    }

    @Test
    void creditLimitPickerChecksTheBillSendsTheUseAndTakesTheLimitBack() {
        openNew("guarantee");
        // The picker checks drafts, then discount org, then credit type, and returns null with a
        // message at the first one missing.
        assertNull(form.openF7("creditlimit"));
        assertEquals("请先选择票据。", form.lastMessage());
        pick(31L, 32L);
        assertNull(form.openF7("creditlimit"));
        assertEquals("请选择贴现机构或授信机构。", form.lastMessage());
        form.setValue("discountorg", 45L);
        assertNull(form.openF7("creditlimit"));
        assertEquals("请选择授信类别。", form.lastMessage());
        form.setValue("credittype", 61L);
        form.setValue("bizdate", "2024-02-01");

        ListShowParameter picker = form.openF7("creditlimit");
        // The use passed to the picker carries the form's key and entity, financial org 45, credit
        // type 61, draft type 22's name, the total 1000 + 2000 = 3000, and the latest expiry of
        // the two drafts, 2024-08-31.
        CreditLimitUseBean use = picker.getCustomParam("KEY_F7PARAM");
        assertEquals(form.getModel().getDataEntity().getPkValue(), use.getPkId());
        assertEquals(F, use.getEntityName());
        assertEquals(45L, (long) use.getFinOrgId());
        assertEquals(61L, (long) use.getCreditTypeId());
        assertEquals("Trade draft", use.getCreditVariety());
        eq("3000", use.getBizAmt());
        assertEquals(Date.valueOf("2024-08-31"), use.getEndDate());

        // A returned realBizAmt of 2900 differs from the 3000 total: the limit id is still taken,
        // but the actual amount stays 0. Returning 3000 fills the actual amount.
        FormView shown = Host.open(picker, form);
        shown.returnDataToParent("{\"creditLimitId\":5,\"targetCurrencyId\":7,\"realBizAmt\":2900}");
        shown.close();
        assertEquals("实际占用授信金额必须和占用授信额度合计相同，请重新占用授信。", form.lastMessage());
        assertEquals(5L, val("creditlimit"));
        eq("0", val("creditactualamount"));
        shown = Host.open(form.openF7("creditlimit"), form);
        shown.returnDataToParent("{\"creditLimitId\":5,\"targetCurrencyId\":7,\"realBizAmt\":3000}");
        shown.close();
        eq("3000", val("creditactualamount"));
    }

    @Test
    void rowAmountsAreRangeCheckedAndKeepTotalsInStep() {
        // An open line of 400 leaves 600 free on draft 31, which bounds the row's transfer amount,
        // so 700 is refused and 600 kept.
        line(31L, 901L, "400", true, null);
        openNew("guarantee");
        pick(31L, 32L);
        form.setValue("billamt", "700", 0);
        assertEquals("该行“转让金额”的修改范围在[0.01,600]。", form.lastMessage());
        eq("600", val("billamt", 0));
        // A valid transfer amount also sets the row's credit amount, and header totals become 500
        // + 2000 = 2500.
        form.setValue("billamt", "500", 0);
        eq("500", val("creditamount", 0));
        eq("2500", val("amount"));
        eq("2500", val("credittotalamount"));

        // Setting 0 is refused with the range message and 500 kept. 450 is accepted and lowers the
        // credit total to 450 + 2000 = 2450.
        form.setValue("creditamount", "0", 0);
        assertEquals("该行占用授信金额修改范围在[0,500]。", form.lastMessage());
        eq("500", val("creditamount", 0));
        form.setValue("creditamount", "450", 0);
        eq("2450", val("credittotalamount"));
    }
}
