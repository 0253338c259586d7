/*
 * Drives the manual payable-apply form "cdm_payablebill_ap_manual" through the in-memory host, one
 * user action at a time. setUp records currencies, two organisations, three draft bill types, a
 * bank and one drawer account, then opens a new bill into the shared fields form and m. Actions go
 * through setValue, click, openF7, runOperation and answer, and the tests read back field values,
 * visibility, required flags, messages, confirmations and stored records. newRequest separates
 * actions into request rounds. Helpers cover picking from a list, amount comparison, billing setup
 * and both import paths.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.devhost.Importer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;

class PayableApplyBillBatchEditTest {
    private static final String F = "cdm_payablebill_ap_manual";
    /**
     * Current form and its model; tests that reopen or copy a bill replace both, while the
     * standard-import tests replace only m.
     */
    private FormView form;
    private IDataModel m;

    @BeforeEach
    void setUp() {
        // Clears earlier records so ids such as 31, 41 and 51 are recorded fresh for each test.
        Host.reset();
        Host.record("bd_currency", "id", 1L);
        Host.record("bd_currency", "id", 2L);
        // HQ (100) uses currency 1 and Sub (11) currency 2; picking either as company or drawer
        // company brings in that base currency.
        Host.record("bos_org", "id", 100L, "name", "HQ", "basecurrency", 1L);
        Host.record("bos_org", "id", 11L, "name", "Sub", "basecurrency", 2L);
        // Type 21 is the draft type of a new bill, as answering No in a later test shows; its
        // 6-month default term drives proposed expiry dates.
        type(21L, "bank", "2", "month", 6);
        // Once type 22 is chosen, the form shows the accepter company instead of the accepter
        // bank.
        type(22L, "business", "1", "day", 30);
        type(23L, "check", "1", "day", 10);
        // Bank 51's union number U51 is what receiver-bank picks are expected to copy.
        Host.record("bd_bebank", "id", 51L, "name", "BE", "union_number", "U51");
        Host.record("bd_finorginfo", "id", 41L, "name", "Bank41", "union_number", "F41");
        // Account 31 is the one account of company 100 that is normal and not virtual, and its
        // bank 41 supplies "Bank41" and "F41" wherever a bank is filled from this account.
        Host.record("bd_accountbanks", "id", 31L, "name", "acct31", "number", "N31", "bankaccountnumber", "6201", "company", 100L,
                "openorg", 100L, "bank", 41L, "acctstatus", "normal", "isvirtual", "0");
        // Each test begins on a new, unsaved bill.
        open();
    }

    /**
     * Every type allows 12 months between issue and expiry; defaultTime and defaultUnit set the
     * proposed term.
     */
    private static void type(long id, String settlement, String medium, String defaultUnit, int defaultTime) {
        Host.record("cdm_billtype", "id", id, "name", settlement, "settlementtype", settlement, "billmedium", medium,
                "validitytime", 12, "unit", "month", "defaulttime", defaultTime, "defaultunit", defaultUnit);
    }

    private void open() {
        form = Host.open(F);
        m = form.getModel();
        // Begins a request round so the test's first action is handled apart from the form's
        // opening.
        form.newRequest();
    }

    private static Date d(String text) throws Exception {
        // Parsed at midnight in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Primary key of a header base-data field, or null when the field is empty.
     */
    private Object pk(String key) {
        Object v = m.getValue(key);
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    /**
     * Opens the picker as a child of form, returns one row with the given key and closes the list,
     * as a user's pick would.
     */
    private void pick(ListShowParameter picker, Object pk) {
        FormView list = Host.open(picker, form);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk));
        list.returnDataToParent(rows);
        list.close();
    }

    /**
     * Going through toString lets ints, strings and BigDecimals all be compared by value.
     */
    private static BigDecimal n(Object v) {
        return new BigDecimal(v.toString());
    }

    /**
     * A negative row reads a header field, otherwise the entry value at that row; compareTo makes
     * 1000 and 1000.00 equal, and the field key labels a failure.
     */
    private void assertAmount(Object expected, String key, int row) {
        assertEquals(0, n(expected).compareTo((BigDecimal) (row < 0 ? m.getValue(key) : m.getValue(key, row))), key);
    }

    @Test
    void newBillTakesCompanyCurrencyAndBankDefaults() {
        // A new bill takes currency 1, the base currency of company 100.
        assertEquals(1L, pk("currency"));
        assertEquals("0", m.getValue("accepteraccount"));
        assertTrue(form.isMustInput("receiver"));
        assertTrue(form.isVisible("acceptdate"));
        assertFalse((Boolean) m.getValue("payable", 0));
        // The guarantee code list of a new bill holds only the "," separator.
        assertEquals(",", m.getValue("guarantee"));
    }

    @Test
    void layoutFollowsDraftTypeAndStatusOnOpen() {
        // With default type 21 the accepter is a bank, so the accepter company field is hidden.
        assertFalse(form.isVisible("acceptercompany"));
        assertTrue(form.isVisible("accepterfinorg"));
        assertTrue(form.isMustInput("receiveraccount"));

        Host.record("cfm_creditlimit", "id", 5L);
        // A stored business-type bill in status D with a credit limit and four billing types, plus
        // an unreleased credit use of 300 in currency 2 that points back at it.
        Object pk = Host.record(F, "draftbilltype", 22L, "billstatus", "D", "creditlimit", 5L,
                "billingtype", "credit,guarantee,assure,pledge").getPkValue();
        Host.record("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "currency", 2L, "realamt", 300);
        form = Host.open(F, pk);
        m = form.getModel();
        assertTrue(form.isVisible("acceptercompany"));
        assertFalse(form.isVisible("accepterfinorg"));
        assertTrue(form.isMustInput("payeetype"));
        // Status D hides the save button.
        assertFalse(form.isVisible("bar_save"));
        // Credit currency and amount are filled from the unreleased credit use on opening.
        assertEquals(2L, pk("creditcurrency"));
        assertAmount(300, "amountofcredit", -1);
        assertTrue(form.isEnabled("advconap_surety"));
        assertTrue(form.isEnabled("advconap_gcuse"));
        // The four billing types are encoded as ",2,5,", a code list wrapped in commas.
        assertEquals(",2,5,", m.getValue("guarantee"));
    }

    @Test
    void changingDraftTypeAsksAndYesResetsAmounts() {
        // Two rows of 1000 and 500 give a total of 1500 before the type change.
        form.setValue("amount", 1000, 0);
        form.newRequest();
        form.runOperation("newentry");
        form.setValue("amount", 500, 1);
        assertAmount(1500, "amounttotal", -1);
        form.newRequest();
        // Changing the draft type with amounts entered asks one confirmation before anything is
        // reset.
        form.setValue("draftbilltype", 22L);
        assertEquals(1, form.getConfirms().size());
        form.newRequest();
        // Yes keeps type 22, refills the accepter side from company 100 (name HQ, empty account),
        // sets the drawer company on rows including the new row 1, and zeroes each row amount and
        // the total.
        form.answer(MessageBoxResult.Yes);
        assertEquals(22L, pk("draftbilltype"));
        assertTrue(form.isVisible("acceptercompany"));
        assertEquals(100L, ((DynamicObject) m.getValue("drawercompany", 1)).getPkValue());
        assertEquals(100L, pk("acceptercompany"));
        assertEquals("HQ", m.getValue("acceptername"));
        assertEquals("", m.getValue("accepteraccount"));
        assertAmount(0, "amount", 0);
        assertAmount(0, "amount", 1);
        assertAmount(0, "amounttotal", -1);
    }

    @Test
    void changingDraftTypeResetsSuretyAlsoWithAnEmptyLastRow() {
        // A 20% promise rate under a guarantee billing type gives a surety share, so suretymoney
        // is nonzero before the change.
        billing("credit,guarantee", 20);
        form.setValue("amount", 1000, 0);
        // The new row stays empty; the reset must still zero the surety total.
        form.runOperation("newentry");
        form.setValue("draftbilltype", 22L);
        form.newRequest();
        form.answer(MessageBoxResult.Yes);
        assertAmount(0, "amounttotal", -1);
        assertAmount(0, "suretymoney", -1);
    }

    @Test
    void answeringNoRestoresTheOldDraftType() {
        // No puts back type 21 and leaves no pending confirmation.
        form.setValue("draftbilltype", 23L);
        form.newRequest();
        form.answer(MessageBoxResult.No);
        assertEquals(21L, pk("draftbilltype"));
        assertTrue(form.getConfirms().isEmpty());
        form.newRequest();
        // A refused change does not suppress the next one; trying again raises a new confirmation.
        form.setValue("draftbilltype", 23L);
        assertEquals(1, form.getConfirms().size());
    }

    @Test
    void issueDateProposesExpiryAndExpiryIsChecked() throws Exception {
        // 2024-08-31 plus type 21's 6-month default gives 2025-02-28, the last day of February.
        form.setValue("issuedate", d("2024-08-31"), 0);
        assertEquals(d("2025-02-28"), m.getValue("draftbillexpiredate", 0));
        // 2025-12-31 lies beyond the 12-month validity, so an error is shown and the expiry is
        // reset to issue date plus 12 months, 2025-08-31.
        form.setValue("draftbillexpiredate", d("2025-12-31"), 0);
        assertEquals(d("2025-08-31"), m.getValue("draftbillexpiredate", 0));
        assertEquals("error", form.getMessages().get(0).kind);
        // An expiry before the issue date is also refused and reset to 2025-08-31; without a new
        // request the two error messages accumulate.
        form.setValue("draftbillexpiredate", d("2024-08-30"), 0);
        assertEquals(d("2025-08-31"), m.getValue("draftbillexpiredate", 0));
        assertEquals(2, form.getMessages().size());
    }

    @Test
    void expiryIsCheckedAgainstTheEditedRowsIssueDate() throws Exception {
        // The check uses row 1's own issue date 2024-06-01: 2024-03-01 would pass against row 0's
        // 2024-01-10 but fails here, and the reset value 2025-06-01 is row 1's issue date plus 12
        // months.
        form.setValue("issuedate", d("2024-01-10"), 0);
        form.runOperation("newentry");
        form.setValue("issuedate", d("2024-06-01"), 1);
        form.setValue("draftbillexpiredate", d("2024-03-01"), 1);
        assertEquals("error", form.getMessages().get(0).kind);
        assertEquals(d("2025-06-01"), m.getValue("draftbillexpiredate", 1));
    }

    @Test
    void drawerCompanyPickerIsLimitedAndPickSetsCurrency() {
        // The drawer-company picker is limited to the organisations user 1 is granted on this
        // form, in grant order.
        Host.grant(1L, "cdm", F, "47150e89000000ac", 100L, 11L);
        ListShowParameter picker = form.openF7("drawercompany", 0);
        assertEquals(Arrays.asList(100L, 11L), picker.getCustomParam("range"));
        // Picking Sub sets its base currency 2 and clears the accepter company.
        pick(picker, 11L);
        assertEquals(11L, ((DynamicObject) m.getValue("drawercompany", 0)).getPkValue());
        assertEquals(2L, pk("currency"));
        assertNull(m.getValue("acceptercompany"));
    }

    @Test
    void drawerAccountPickerAndPickFillBankAndDraftNumber() {
        // Accounts 32 (virtual), 33 (other company) and 34 (closed) are each expected to be
        // filtered out of the drawer-account picker.
        Host.record("bd_accountbanks", "id", 32L, "company", 100L, "acctstatus", "normal", "isvirtual", "1");
        Host.record("bd_accountbanks", "id", 33L, "company", 11L, "acctstatus", "normal", "isvirtual", "0");
        Host.record("bd_accountbanks", "id", 34L, "company", 100L, "acctstatus", "closed", "isvirtual", "0");
        // Two unused cheque books on account 31 in currency 1; 62 is recorded first, but 61 with
        // number "0001" is the one expected.
        Host.record("cdm_chequebook", "id", 62L, "billno", "0002", "billtype", 21L, "accountbank", 31L, "currency", 1L, "chequestatus", "0");
        Host.record("cdm_chequebook", "id", 61L, "billno", "0001", "billtype", 21L, "accountbank", 31L, "currency", 1L, "chequestatus", "0");
        // FormView.offered lists the records the picker would show; only 31 remains.
        form.setValue("drawercompany", 100L, 0);
        ListShowParameter picker = form.openF7("draweraccount", 0);
        assertEquals(Arrays.asList(31L), FormView.offered(picker));
        pick(picker, 31L);
        // Picking 31 fills the account name, the bank name and number from bank 41, the drawer
        // name from company 100, and the base draft number from the cheque book.
        assertEquals("acct31", m.getValue("draweraccountname", 0));
        assertEquals("Bank41", m.getValue("drawerbankname", 0));
        assertEquals("F41", m.getValue("drawerbankno", 0));
        assertEquals("HQ", m.getValue("drawername", 0));
        assertEquals(61L, ((DynamicObject) m.getValue("basedraftbillno", 0)).getPkValue());
        // A currency with no matching cheque book clears the base draft number; returning to
        // currency 1 finds 61 again.
        form.setValue("currency", 2L);
        assertNull(m.getValue("basedraftbillno", 0));
        form.setValue("currency", 1L);
        assertEquals(61L, ((DynamicObject) m.getValue("basedraftbillno", 0)).getPkValue());
    }

    @Test
    void drawerOrgFillsDrawerBank() {
        // The drawer bank name and number follow the picked organisation; clearing it sets the
        // number to "", not null.
        form.setValue("drawerorg", 41L, 0);
        assertEquals("Bank41", m.getValue("drawerbankname", 0));
        assertEquals("F41", m.getValue("drawerbankno", 0));
        form.setValue("drawerorg", null, 0);
        assertEquals("", m.getValue("drawerbankno", 0));
    }

    @Test
    void payeeTypeClearsReceiverAndSwitchesRequiredField() {
        // Switching payee type empties the receiver account, and the required field moves between
        // the free-text receiver name for "other" and the receiver reference.
        form.setValue("receiveraccount", "x", 0);
        form.setValue("payeetype", "other", 0);
        assertEquals("", m.getValue("receiveraccount", 0));
        assertTrue(form.isMustInput("receivername"));
        assertFalse(form.isMustInput("receiver"));
        form.setValue("payeetype", "bd_supplier", 0);
        assertFalse(form.isMustInput("receivername"));
        assertTrue(form.isMustInput("receiver"));
    }

    @Test
    void companyPickSetsCompanyAndBaseCurrency() {
        // The header company picker sets the company and its base currency.
        pick(form.openF7("company"), 11L);
        assertEquals(11L, pk("company"));
        assertEquals(2L, pk("currency"));
    }

    /**
     * The billing type is set before the rate, and a request round follows so the next edit is
     * handled apart from them.
     */
    private void billing(String billingType, int rate) {
        form.setValue("billingtype", billingType);
        form.setValue("promisrate", rate);
        form.newRequest();
    }

    @Test
    void rowAmountSplitsIntoCreditAndSuretyAndZeroIsRefused() {
        // At a 20% promise rate, 1000 splits into credit 800 (1000 × 80%) and surety 200, and the
        // header sums them.
        billing("credit,guarantee", 20);
        form.setValue("amount", 1000, 0);
        assertAmount(800, "entry_amountofcredit", 0);
        assertAmount(200, "entry_suretyamount", 0);
        assertAmount(800, "creditamount", -1);
        assertAmount(1000, "amounttotal", -1);
        assertAmount(200, "suretymoney", -1);
        form.newRequest();
        form.runOperation("newentry");
        form.setValue("amount", 500, 1);
        assertAmount(1500, "amounttotal", -1);
        // An amount of 0 is refused: row 1 keeps 500 and the total stays 1500.
        form.newRequest();
        form.setValue("amount", 0, 1);
        assertAmount(500, "amount", 1);
        assertAmount(1500, "amounttotal", -1);
    }

    @Test
    void rowSuretyIsRangeCheckedAndSetsCreditShare() {
        // Surety before any amount is refused with a row-1 message about the empty amount and
        // stays 0.
        form.setValue("entry_suretyamount", 10, 0);
        assertEquals("第1行分录，“开票金额”不能为空。", form.lastMessage());
        assertAmount(0, "entry_suretyamount", 0);
        // With credit only and rate 0, a surety of 300 on 1000 leaves a credit share of 1000 − 300
        // = 700, also in the header.
        billing("credit", 0);
        form.setValue("amount", 1000, 0);
        form.newRequest();
        form.setValue("entry_suretyamount", 300, 0);
        assertAmount(700, "entry_amountofcredit", 0);
        assertAmount(700, "creditamount", -1);
        form.newRequest();
        // 1200 is outside [0, 1000], so a range message is shown and the previous 300 is kept.
        form.setValue("entry_suretyamount", 1200, 0);
        assertEquals("第1行，分录保证金值范围为[0,1000]。", form.lastMessage());
        assertAmount(300, "entry_suretyamount", 0);
    }

    @Test
    void rowCreditShareAndHeaderCreditAmountAreChecked() {
        // A credit share above the row amount is refused and the computed 800 is restored.
        billing("credit,guarantee", 20);
        form.setValue("amount", 1000, 0);
        form.newRequest();
        form.setValue("entry_amountofcredit", 1200, 0);
        assertEquals("占用授信额度必须小于等于开票金额。", form.lastMessage());
        assertAmount(800, "entry_amountofcredit", 0);
        form.newRequest();
        // A valid credit share of 600 moves the rest, 1000 − 600 = 400, into surety and updates
        // the header.
        form.setValue("entry_amountofcredit", 600, 0);
        assertAmount(600, "creditamount", -1);
        assertAmount(400, "entry_suretyamount", 0);
        form.newRequest();
        // A header credit amount above the 1000 total is refused and reset to 0, not to the
        // earlier 600.
        form.setValue("creditamount", 5000);
        assertEquals("实际占用授信金额必须小于等于票据金额合计。", form.lastMessage());
        assertAmount(0, "creditamount", -1);
    }

    @Test
    void billingTypeRateAndEditFlagRecompute() {
        // Credit-only billing keeps the surety panel disabled.
        billing("credit", 0);
        form.setValue("amount", 1000, 0);
        form.newRequest();
        assertFalse(form.isEnabled("advconap_surety"));
        // Setting the rate to 10 and then adding guarantee types recomputes the split as 900 and
        // enables both surety panels; the code list becomes ",4,".
        form.setValue("promisrate", 10);
        form.setValue("billingtype", "credit,guarantee,mortgage");
        assertAmount(900, "entry_amountofcredit", 0);
        assertTrue(form.isEnabled("advconap_surety"));
        assertTrue(form.isEnabled("advconap_gcuse"));
        assertEquals(",4,", m.getValue("guarantee"));
        form.newRequest();
        // Raising the rate to 30 recomputes 1000 into 700 credit and 300 surety.
        form.setValue("promisrate", 30);
        assertAmount(700, "entry_amountofcredit", 0);
        assertAmount(300, "suretymoney", -1);
        // Row surety stays read-only until iseditsuretyamount is on, which also hides the header
        // surety total.
        assertFalse(form.isEnabled("entry_suretyamount", 0));
        form.setValue("iseditsuretyamount", true);
        assertTrue(form.isEnabled("entry_suretyamount", 0));
        assertFalse(form.isVisible("suretymoney"));
    }

    @Test
    void addingAndDeletingRowsKeepDefaultsTotalsAndCount() throws Exception {
        // Adding a row updates the count field at once.
        form.setValue("issuedate", d("2024-01-10"), 0);
        form.setValue("amount", 1000, 0);
        form.newRequest();
        form.runOperation("newentry");
        assertEquals(2, m.getValue("count"));
        form.setValue("issuedate", d("2024-02-01"), 1);
        form.setValue("amount", 500, 1);
        form.newRequest();
        form.runOperation("newentry");
        assertEquals(3, m.getValue("count"));
        // Deleting selected row 0 drops its 1000 from the total, leaving row 1's 500, and the
        // count falls from 3 to 2.
        form.newRequest();
        ((EntryGrid) form.getControl("entryentity")).selectRows(new int[]{0});
        form.runOperation("deleteentry");
        assertEquals(2, m.getValue("count"));
        assertAmount(500, "amounttotal", -1);
    }

    @Test
    void saveNeedsDraftTypeAndSuretyRowNeedsAmount() {
        // Adding a surety row needs the currency and an amount, and the new bill has no amount
        // yet.
        form.runOperation("addsuretyentry");
        assertEquals("币种，开票金额不能为空", form.lastMessage());
        // A stored bill without a draft type is refused on save, and the edited bizdate never
        // reaches the store.
        Object pk = Host.record(F, "draftbilltype", null).getPkValue();
        form = Host.open(F, pk);
        form.setValue("bizdate", new Date());
        form.runOperation("save");
        assertEquals("请选择票据类型", form.lastMessage());
        assertNull(kd.bos.devhost.DataStore.find(F, pk).get("bizdate"));
    }

    @Test
    void deletingAnAppliedBillAsksFirst() {
        // A bill whose source is "apply" asks before deletion; it stays stored while the question
        // is open and is removed only after Yes.
        Object pk = Host.record(F, "source", "apply").getPkValue();
        form = Host.open(F, pk);
        form.clickItem("bar_del", "delete");
        assertEquals("单据来源为票据申请，是否继续删除？", form.getConfirms().get(0).message);
        assertTrue(Host.open(F, pk).getModel().getDataEntity().getLong("id") != 0);
        form.answer(MessageBoxResult.Yes);
        assertNull(kd.bos.devhost.DataStore.find(F, pk));
        // A bill without that source is deleted straight away.
        Object own = Host.record(F).getPkValue();
        Host.open(F, own).clickItem("bar_del", "delete");
        assertNull(kd.bos.devhost.DataStore.find(F, own));
    }

    @Test
    void submitDraftAsksWhenGuaranteeHasNoSurety() {
        // With the new bill's billing type, submitdraft runs and logs afterpush at once.
        form.clickItem("submitdraft", null);
        assertEquals(Arrays.asList("afterpush"), form.getOperationLog());
        form.getOperationLog().clear();
        // Under a guarantee billing type with no surety entered, submitdraft first asks and runs
        // only after Yes.
        form.setValue("billingtype", "credit,guarantee");
        form.clickItem("submitdraft", null);
        assertTrue(form.getOperationLog().isEmpty());
        form.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("afterpush"), form.getOperationLog());
    }

    /**
     * Each given account becomes a bank row on bank 51, and an account ending in "1" is flagged as
     * the default; the import tests expect a supplier created by org 11 to be refused.
     */
    private DynamicObject supplier(long id, String name, Object createOrg, String... accounts) {
        DynamicObject sup = Host.record("bd_supplier", "id", id, "name", name, "number", "S" + id, "createorg", createOrg);
        for (String account : accounts) {
            DynamicObject row = sup.getDynamicObjectCollection("entry_bank").addNew();
            row.set("bankaccount", account);
            row.set("bank", BusinessDataServiceHelper.loadSingle(51L, "bd_bebank"));
            row.set("isdefault_bank", account.endsWith("1"));
        }
        SaveServiceHelper.save(new DynamicObject[]{sup});
        return sup;
    }

    @Test
    void receiverFillsNameAndDefaultAccountAndOrgPickerIsFiltered() {
        // For a supplier receiver, the name, the default account A-1 and its bank's union number
        // are filled in.
        supplier(71L, "Acme", null, "A-1", "A-2");
        Host.record("bos_user", "id", 81L, "name", "Ann");
        Host.record("er_payeer", "payer", 81L, "payerbank", 51L, "payeraccount", "E-1", "isdefault", "1");
        form.setValue("payeetype", "bd_supplier", 0);
        form.setValue("receiver", 71L, 0);
        assertEquals("Acme", m.getValue("receivername", 0));
        assertEquals("A-1", m.getValue("receiveraccount", 0));
        assertEquals("U51", m.getValue("receiverbankno", 0));
        // For a user receiver, the default payer record supplies account E-1 and bank 51.
        form.setValue("payeetype", "bos_user", 0);
        form.setValue("receiver", 81L, 0);
        assertEquals("E-1", m.getValue("receiveraccount", 0));
        assertEquals(51L, ((DynamicObject) m.getValue("receiverbank", 0)).getPkValue());
        // For an organisation receiver, the picker carries the function id "08" and a first filter
        // on fisbankroll.
        form.setValue("payeetype", "bos_org", 0);
        form.newRequest();
        ListShowParameter picker = form.openF7("receiver", 0);
        assertEquals("08", picker.getCustomParam("orgFuncId"));
        assertEquals("fisbankroll", picker.getListFilterParameter().getQFilters().get(0).getProperty());
    }

    @Test
    void receiverAccountButtonOpensTheReceiversAccounts() {
        // The account button needs a receiver first.
        form.click("receiveraccount");
        assertEquals("请先选择收款人。", form.lastMessage());
        // A supplier with no bank rows gives a message instead of a list.
        supplier(72L, "Bare", null);
        form.setValue("payeetype", "bd_supplier", 0);
        form.setValue("receiver", 72L, 0);
        form.click("receiveraccount");
        assertEquals("该收款人未维护银行信息。", form.lastMessage());
        // For supplier 71 a supplier list opens, and returning the second bank row's entry key
        // sets A-2, so the entry key chooses the account.
        DynamicObject sup = supplier(71L, "Acme", null, "A-1", "A-2");
        form.setValue("receiver", 71L, 0);
        form.click("receiveraccount");
        FormView list = form.lastShownForm();
        assertEquals("bd_supplier", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        ListSelectedRow row = new ListSelectedRow(71L);
        row.setEntryPrimaryKeyValue(sup.getDynamicObjectCollection("entry_bank").get(1).getPkValue());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        list.returnDataToParent(rows);
        list.close();
        assertEquals("A-2", m.getValue("receiveraccount", 0));

        // For an organisation receiver, the returned row's number 6201 becomes the account, and
        // bank 41 of account 31 gives the bank number F41.
        form.setValue("payeetype", "bos_org", 0);
        form.setValue("receiver", 11L, 0);
        form.click("receiveraccount");
        row = new ListSelectedRow(31L);
        row.setNumber("6201");
        rows = new ListSelectedRowCollection();
        rows.add(row);
        form.lastShownForm().returnDataToParent(rows);
        form.lastShownForm().close();
        assertEquals("6201", m.getValue("receiveraccount", 0));
        assertEquals("F41", m.getValue("receiverbankno", 0));
    }

    @Test
    void receiverBankPickFillsItsNumber() {
        // Picking bank 51 copies its union number U51.
        pick(form.openF7("receiverbank", 0), 51L);
        assertEquals(51L, ((DynamicObject) m.getValue("receiverbank", 0)).getPkValue());
        assertEquals("U51", m.getValue("receiverbankno", 0));
    }

    @Test
    void accepterSideFillsNamesBankAndDropsCreditLimit() {
        // Choosing an accepter company fills its name, makes it the credit-limit company, and
        // clears the chosen credit limit and its amount.
        Host.record("cfm_creditlimit", "id", 5L);
        form.setValue("creditlimit", 5L);
        form.setValue("amountofcredit", 10);
        form.setValue("acceptercompany", 11L);
        assertEquals("Sub", m.getValue("acceptername"));
        assertEquals(11L, pk("creditlimitcompany"));
        assertNull(m.getValue("creditlimit"));
        assertAmount(0, "amountofcredit", -1);
        // Picking the accepter bank fills its name and union number and makes it the credit-limit
        // org.
        pick(form.openF7("accepterfinorg"), 41L);
        assertEquals("Bank41", m.getValue("accepterbankname"));
        assertEquals("F41", m.getValue("accepterbankno"));
        assertEquals(41L, pk("creditlimitorg"));

        // For a stored business-type bill with accepter 100, the account list offers only account
        // 31.
        Object pk = Host.record(F, "draftbilltype", 22L, "acceptercompany", 100L).getPkValue();
        form = Host.open(F, pk);
        m = form.getModel();
        form.newRequest();
        form.click("accepteraccount");
        FormView list = form.lastShownForm();
        assertEquals(Arrays.asList(31L), FormView.offered((ListShowParameter) list.getFormShowParameter()));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(31L));
        list.returnDataToParent(rows);
        list.close();
        // The account's own number N31 is used, not its bank account number 6201.
        assertEquals("N31", m.getValue("accepteraccount"));
        assertEquals("Bank41", m.getValue("accepterbankname"));
        assertEquals("F41", m.getValue("accepterbankno"));
        // Emptying the account text clears the stored account reference too.
        form.setValue("accepteraccount", "");
        assertNull(m.getValue("accepteraccountid"));
    }

    @Test
    void accepterAccountButtonListsTheAccepterChosenAfterOpening() {
        // The list follows the accepter chosen after the type change (Sub, account 33), not the
        // value at opening.
        Host.record("bd_accountbanks", "id", 33L, "company", 11L, "acctstatus", "normal", "isvirtual", "0");
        form.setValue("draftbilltype", 22L);
        form.newRequest();
        form.answer(MessageBoxResult.Yes);
        form.setValue("acceptercompany", 11L);
        form.click("accepteraccount");
        assertEquals(Arrays.asList(33L), FormView.offered((ListShowParameter) form.lastShownForm().getFormShowParameter()));
    }

    @Test
    void emptiedAccepterAccountLeavesTheNextAmountEditCounted() {
        // After the accepter account is emptied, the first amount edit still updates both totals
        // to 1000.
        billing("credit", 0);
        form.setValue("accepteraccount", "");
        form.setValue("amount", 1000, 0);
        assertAmount(1000, "amounttotal", -1);
        assertAmount(1000, "creditamount", -1);
    }

    @Test
    void rejectedCreditShareAndEditedSuretyLeaveTheNextAmountEditCounted() {
        // After a refused credit share and after a surety edit, amount edits still update the
        // total, first to 2000 then 3000.
        billing("credit", 0);
        form.setValue("amount", 1000, 0);
        form.setValue("entry_amountofcredit", 1200, 0);
        form.setValue("amount", 2000, 0);
        assertAmount(2000, "amounttotal", -1);
        form.setValue("entry_suretyamount", 300, 0);
        form.setValue("amount", 3000, 0);
        assertAmount(3000, "amounttotal", -1);
    }

    @Test
    void creditLimitPickerChecksTheBillAndSendsTheRequest() throws Exception {
        // With no expiry date and no credit share both problems are reported in one message and no
        // picker is returned.
        assertNull(form.openF7("creditlimit"));
        assertEquals("请先录入第1行分录的“票据到期日”。请先录入分录的占用授信额度！", form.lastMessage());
        // 2024-01-10 plus 6 months proposes 2024-07-10; once an amount exists the next missing
        // item is the credit org.
        form.setValue("issuedate", d("2024-01-10"), 0);
        billing("credit", 0);
        form.setValue("amount", 1000, 0);
        assertNull(form.openF7("creditlimit"));
        assertEquals("请先填写授信机构。", form.lastMessage());
        form.setValue("creditlimitorg", 41L);
        // A comprehensive credit type is looked up and its id sent in the request.
        Host.record("cfm_credittype", "id", 91L, "iscomprehensive", "1");
        ListShowParameter picker = form.openF7("creditlimit");
        // The request carries the credit org as a bd_finorginfo provider, the row expiry
        // 2024-07-10, the 1000 business amount and the bill's id, which is already nonzero on the
        // unsaved bill.
        CreditLimitUseBean bean = picker.getCustomParam("KEY_F7PARAM");
        assertEquals(41L, bean.getFinOrgId());
        assertEquals("bd_finorginfo", bean.getCreditFinType());
        assertEquals(91L, bean.getCreditTypeId());
        assertEquals(d("2024-07-10"), bean.getEndDate());
        assertEquals(0, new BigDecimal(1000).compareTo(bean.getBizAmt()));
        assertEquals(m.getValue("id"), bean.getPkId());
        assertTrue(bean.getPkId() != 0L);
        Host.record("cfm_creditlimit", "id", 5L);
        // The returned JSON sets the credit limit, the real amount 800 as header credit amount,
        // currency 2 and the converted amount 111.
        FormView list = Host.open(picker, form);
        list.returnDataToParent("{\"creditLimitId\":5,\"realBizAmt\":800,\"targetCurrencyId\":2,\"exchangeAmt\":111}");
        list.close();
        assertEquals(5L, pk("creditlimit"));
        assertAmount(800, "creditamount", -1);
        assertEquals(2L, pk("creditcurrency"));
        assertAmount(111, "amountofcredit", -1);
        // Once every row is voided the picker is refused again.
        form.setValue("invalid", true, 0);
        assertNull(form.openF7("creditlimit"));
        assertEquals("开票申请明细已全部作废。", form.lastMessage());
    }

    @Test
    void businessCreditProviderIsTheDrawerBankOrTheAccepter() throws Exception {
        // On a business draft the credit provider is taken from the drawer row's bank, so that
        // bank must be filled first.
        form.setValue("draftbilltype", 22L);
        form.newRequest();
        form.answer(MessageBoxResult.Yes);
        form.setValue("issuedate", d("2024-01-10"), 0);
        billing("credit", 0);
        form.setValue("amount", 1000, 0);
        Host.record("cfm_credittype", "id", 91L, "iscomprehensive", "1");
        assertNull(form.openF7("creditlimit"));
        assertEquals("请先填写出票人开户银行。", form.lastMessage());
        // Account 31 makes its bank 41 the provider.
        form.setValue("draweraccount", 31L, 0);
        CreditLimitUseBean bean = form.openF7("creditlimit").getCustomParam("KEY_F7PARAM");
        assertEquals(41L, bean.getFinOrgId());
        // Rows with different drawer bank names are refused.
        form.runOperation("newentry");
        form.setValue("drawerbankname", "Other", 1);
        form.setValue("draftbillexpiredate", d("2024-05-01"), 1);
        assertNull(form.openF7("creditlimit"));
        assertEquals("分录的出票人开户银行不一致。", form.lastMessage());
        // With innercreditlimit on, the provider is company 100 as a bos_org, and the bank
        // mismatch no longer blocks.
        form.setValue("innercreditlimit", true);
        bean = form.openF7("creditlimit").getCustomParam("KEY_F7PARAM");
        assertEquals(100L, bean.getFinOrgId());
        assertEquals("bos_org", bean.getCreditFinType());
    }

    @Test
    void voidingRowsMarksSavesAndUpdatesCreditUse() {
        // Two rows of 1000 and 500 are submitted before voiding.
        billing("credit", 0);
        form.setValue("amount", 1000, 0);
        form.runOperation("newentry");
        form.setValue("amount", 500, 1);
        form.runOperation("submit");
        Host.record("cfm_creditlimit", "id", 5L);
        form.setValue("creditlimit", 5L);
        Object id = m.getValue("id");
        // An unreleased credit use of 1500 pointing at the bill, which voiding must reduce.
        DynamicObject use = Host.record("cfm_credituse", "sourcebillid", id, "isrelease", "0", "realamt", 1500);
        form.newRequest();
        // An empty selection gives a prompt.
        grid().selectRows(new int[0]);
        form.runOperation("invalidnetry");
        assertEquals("请选择要作废的开票申请明细", form.lastMessage());
        // Row 0 is marked payable, so a selection including it is refused as a whole.
        form.setValue("payable", true, 0);
        form.newRequest();
        grid().selectRows(new int[]{0, 1});
        form.runOperation("invalidnetry");
        assertEquals("只能作废开票登记为“否”且作废为“否”的数据。", form.lastMessage());
        form.newRequest();
        // Voiding row 1 alone marks it, drops its 500 from the total in form and store, logs a
        // refresh, and lowers the credit use from 1500 to 1000.
        grid().selectRows(new int[]{1});
        form.runOperation("invalidnetry");
        assertEquals("作废成功", form.lastMessage());
        assertTrue((Boolean) m.getValue("invalid", 1));
        assertAmount(1000, "amounttotal", -1);
        assertEquals(0, new BigDecimal(1000).compareTo(kd.bos.devhost.DataStore.find(F, id).getBigDecimal("amounttotal")));
        assertTrue(form.getOperationLog().contains("refresh"));
        assertEquals(0, new BigDecimal(1000).compareTo(BusinessDataServiceHelper.loadSingle(use.getPkValue(), "cfm_credituse").getBigDecimal("realamt")));
        // A surety bill whose entry points at this bill also blocks voiding.
        DynamicObject surety = Host.record("fbd_suretybill");
        surety.getDynamicObjectCollection("entry").addNew().set("debtbillid", id);
        SaveServiceHelper.save(new DynamicObject[]{surety});
        form.newRequest();
        grid().selectRows(new int[]{0});
        form.runOperation("invalidnetry");
        assertEquals("只能对开票登记、作废、存入保证金都为“否”的分录操作作废。", form.lastMessage());
    }

    /**
     * Entry grid of the detail rows, used to select rows before entry operations.
     */
    private EntryGrid grid() {
        return form.getControl("entryentity");
    }

    @Test
    void entryImportAddsRowsAndDropsFailingOnes() {
        // Acme has no creating org while Beta was created by org 11; bank 52 is found by number
        // BE52.
        supplier(71L, "Acme", null);
        supplier(73L, "Beta", 11L);
        Host.record("bd_bebank", "id", 52L, "number", "BE52", "union_number", "U52");
        // Entry import opens the shared import form and names the target entry.
        form.runOperation("entryimport");
        FormView imp = form.lastShownForm();
        assertEquals("cas_entryimport", imp.getFormShowParameter().getFormId());
        assertEquals("entryentity", imp.getFormShowParameter().getCustomParam("BillEntryId"));
        // Two rows that differ only in the receiver name, with columns kept in insertion order.
        Map<String, String> ok = new LinkedHashMap<>();
        ok.put("payeetype", "供应商");
        ok.put("receivername", "Acme");
        ok.put("draweraccount.bankaccountnumber", "6201");
        ok.put("receiverbank.number", "BE52");
        ok.put("amount", "1000");
        Map<String, String> bad = new LinkedHashMap<>(ok);
        bad.put("receivername", "Beta");
        Map<String, Object> data = new HashMap<>();
        data.put("rowDatas", Arrays.asList(ok, bad));
        // The good row resolves the receiver, the drawer account by bank account number 6201, the
        // drawer name from company 100 and the bank number U52; the failing row is dropped, not
        // added.
        imp.returnDataToParent(data);
        imp.close();
        assertEquals(1, m.getEntryRowCount("entryentity"));
        assertEquals(71L, ((DynamicObject) m.getValue("receiver", 0)).getPkValue());
        assertEquals("Acme", m.getValue("receivername", 0));
        assertEquals(31L, ((DynamicObject) m.getValue("draweraccount", 0)).getPkValue());
        assertEquals("HQ", m.getValue("drawername", 0));
        assertEquals("U52", m.getValue("receiverbankno", 0));
        assertAmount(1000, "amounttotal", -1);
        // The summary message is followed by a detail line for each failure; the failing Beta row
        // is reported as row 6.
        assertEquals("数据导入异常, 提示信息如下!", form.lastMessage());
        assertEquals("第6行：没有“Beta”的使用权限。\r\n", form.getMessages().get(form.getMessages().size() - 1).detail);
        // The import's page-cache entry is removed once the import ends.
        assertNull(form.getPageCache().get("cdm_entryimportCache"));
    }

    /** The user imports entry rows, each given as column, value, column, value... */
    private void entryImport(String[]... rows) {
        form.runOperation("entryimport");
        FormView imp = form.lastShownForm();
        List<Map<String, String>> rowDatas = new ArrayList<>();
        for (String[] cells : rows) {
            Map<String, String> row = new LinkedHashMap<>();
            // Cells are read in pairs, so each array needs an even length; an odd trailing column
            // would index past its end.
            for (int i = 0; i < cells.length; i += 2) {
                row.put(cells[i], cells[i + 1]);
            }
            rowDatas.add(row);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rowDatas", rowDatas);
        imp.returnDataToParent(data);
        imp.close();
    }

    @Test
    void entryImportChecksReceiverAgainstTheHeaderCompanyWhenTheDrawerCompanyIsUnknown() {
        supplier(71L, "Acme", null);
        supplier(73L, "Beta", 11L);
        // Drawer companies given by an unknown number or name do not resolve, so receiver
        // permission is checked against header company 100: Acme passes and Beta, created by 11,
        // is refused.
        entryImport(new String[]{"payeetype", "供应商", "drawercompany.number", "NOPE", "receivername", "Acme"},
                new String[]{"payeetype", "供应商", "drawercompany.name", "Nobody", "receivername", "Beta"});
        assertEquals(1, m.getEntryRowCount("entryentity"));
        assertEquals(71L, ((DynamicObject) m.getValue("receiver", 0)).getPkValue());
        assertEquals("第6行：没有“Beta”的使用权限。\r\n", form.getMessages().get(form.getMessages().size() - 1).detail);
    }

    @Test
    void entryImportSplitsTheAmountOfRowsGivingTheReceiverByNumberAndName() {
        supplier(71L, "Acme", null);
        billing("credit", 0);
        // Receiver number and name columns come in either order; with rate 0 each row's credit
        // share equals its own amount.
        entryImport(new String[]{"payeetype", "供应商", "receiver.number", "S71", "receivername", "Acme", "amount", "1000"},
                new String[]{"payeetype", "供应商", "receivername", "Acme", "receiver.number", "S71", "amount", "500"});
        assertAmount(1000, "entry_amountofcredit", 0);
        assertAmount(500, "entry_amountofcredit", 1);
    }

    @Test
    void entryImportCountsEveryRowsAmountUnderAGuarantee() {
        billing("credit,guarantee", 20);
        // Under a 20% guarantee both imported amounts count: total 1500, and row 1 credit is 500 ×
        // 80% = 400.
        entryImport(new String[]{"amount", "1000"}, new String[]{"amount", "500"});
        assertAmount(1500, "amounttotal", -1);
        assertAmount(400, "entry_amountofcredit", 1);
    }

    @Test
    void standardImportFindsReceiverByNameAndDrawerAccountByNumber() {
        // Company 100 is recorded again with number HQ-N; the header company given by number lets
        // the receiver Acme, created by 100, be found by name.
        supplier(71L, "Acme", 100L);
        Host.record("bos_org", "id", 100L, "number", "HQ-N", "name", "HQ");
        m = importRows("{\"number\": \"HQ-N\"}", "{\"payeetype\": \"bd_supplier\", \"receivername\": \"Acme\"}");
        assertEquals(71L, ((DynamicObject) m.getValue("receiver", 0)).getPkValue());

        // With the company given by id, the drawer account is found by bank account number 6201.
        m = importRows("{\"id\": 100}",
                "{\"payeetype\": \"bd_supplier\", \"receivername\": \"Acme\", \"draweraccount\": {\"bankaccountnumber\": \"6201\"}}");
        assertEquals(71L, ((DynamicObject) m.getValue("receiver", 0)).getPkValue());
        assertEquals(31L, ((DynamicObject) m.getValue("draweraccount", 0)).getPkValue());
    }

    /**
     * Wraps the company JSON and the rows into one source with keys company and entryentity and
     * imports it as a new bill; company is spliced in as raw JSON text, so it must be a valid
     * object.
     */
    private IDataModel importRows(String company, String... rows) {
        JSONObject source = JSONObject.parseObject("{\"company\": " + company + "}");
        JSONArray entries = new JSONArray();
        for (String row : rows) {
            entries.add(JSONObject.parseObject(row));
        }
        source.put("entryentity", entries);
        return Importer.importBill(F, source).getModel();
    }

    @Test
    void standardImportLooksUpDrawerAccountsPastRowsWithoutOne() {
        // Row 0 has no drawer account; row 1's lookup still finds 31.
        m = importRows("{\"id\": 100}", "{\"amount\": 5}", "{\"draweraccount\": {\"bankaccountnumber\": \"6201\"}}");
        assertEquals(2, m.getEntryRowCount("entryentity"));
        assertEquals(31L, ((DynamicObject) m.getValue("draweraccount", 1)).getPkValue());
    }

    @Test
    void standardImportFindsTheCompanyByNumberOrNameForDrawerAccountAndReceiver() {
        supplier(71L, "Acme", 100L);
        Host.record("bos_org", "id", 100L, "number", "HQ-N", "name", "HQ");
        String row = "{\"payeetype\": \"bd_supplier\", \"receivername\": \"Acme\", \"draweraccount\": {\"bankaccountnumber\": \"6201\"}}";
        // The company given by number or by name yields the same drawer account and receiver.
        m = importRows("{\"number\": \"HQ-N\"}", row);
        assertEquals(31L, ((DynamicObject) m.getValue("draweraccount", 0)).getPkValue());
        m = importRows("{\"name\": \"HQ\"}", row);
        assertEquals(31L, ((DynamicObject) m.getValue("draweraccount", 0)).getPkValue());
        assertEquals(71L, ((DynamicObject) m.getValue("receiver", 0)).getPkValue());
    }

    @Test
    void copyRefillsDraftNumberDropsCreditLimitAndResums() {
        Host.record("cdm_chequebook", "id", 61L, "billno", "0001", "billtype", 21L, "accountbank", 31L, "currency", 1L, "chequestatus", "0");
        Host.record("cfm_creditlimit", "id", 5L);
        // The source bill has a credit limit, a payable row of 1000 with credit 800 and surety
        // input, and a voided row of 500.
        DynamicObject bill = Host.record(F, "creditlimit", 5L, "currency", 1L);
        DynamicObject r0 = bill.getDynamicObjectCollection("entryentity").addNew();
        r0.set("amount", new BigDecimal(1000));
        r0.set("entry_amountofcredit", new BigDecimal(800));
        r0.set("suretyinput", true);
        r0.set("payable", true);
        r0.set("draweraccount", BusinessDataServiceHelper.loadSingle(31L, "bd_accountbanks"));
        DynamicObject r1 = bill.getDynamicObjectCollection("entryentity").addNew();
        r1.set("amount", new BigDecimal(500));
        r1.set("invalid", true);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The copy drops the credit limit and turns on inner credit, sums only the non-voided row
        // (1000 and 800), clears the row flags, and refills base draft number 61 from account 31's
        // cheque book.
        form = Host.copy(F, bill.getPkValue());
        m = form.getModel();
        assertNull(m.getValue("creditlimit"));
        assertTrue((Boolean) m.getValue("innercreditlimit"));
        assertAmount(1000, "amounttotal", -1);
        assertAmount(800, "creditamount", -1);
        assertFalse((Boolean) m.getValue("suretyinput", 0));
        assertFalse((Boolean) m.getValue("payable", 0));
        assertEquals(61L, ((DynamicObject) m.getValue("basedraftbillno", 0)).getPkValue());
    }

    @Test
    void pickedBaseDraftNumberFillsCurrentRow() {
        Host.record("cdm_chequebook", "id", 62L, "billno", "0002");
        // A picker built by hand with the plugin's "basedraftbillno" close callback writes the
        // picked cheque book 62 into row 0, the current row.
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId("cdm_chequebook");
        picker.setCloseCallBack(new CloseCallBack(PayableApplyBillBatchEdit.class.getName(), "basedraftbillno"));
        pick(picker, 62L);
        assertEquals(62L, ((DynamicObject) m.getValue("basedraftbillno", 0)).getPkValue());
    }
}
