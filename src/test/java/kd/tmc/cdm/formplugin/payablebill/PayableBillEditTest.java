/*
 * Drives the payable bill form through the development host and checks its field links,
 * visibility, required flags, pickers, messages and operation log. Each test starts from setUp,
 * which resets the host and seeds currencies, two organisations, draft types, banks and four
 * accounts. The helpers store bills, open the form in new or edit mode, simulate a picker or list
 * closing with one selected row, and read field values in a comparable form. Amounts are compared
 * as plain strings without trailing zeros and references by primary key, so expected values such
 * as "399.2" or 21L do not depend on scale or object identity.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.tmc.cdm.common.constant.CdmBizConstant;

class PayableBillEditTest {
    private static final String BILL = "cdm_payablebill";

    @BeforeEach
    void setUp() {
        // Clearing the host first keeps records, logins and grants from an earlier test out of
        // this one; every record below is added afterwards.
        Host.reset();
        // Organisation 100 uses currency 1 and 200 uses currency 2; new bills default to 100 and
        // its currency, and several tests expect currency 2 after switching the company to 200.
        Host.record("bd_currency", "id", 1L, "name", "CNY");
        Host.record("bd_currency", "id", 2L, "name", "USD");
        Host.record("bos_org", "id", 100L, "name", "HQ", "basecurrency", 1L);
        Host.record("bos_org", "id", 200L, "name", "Sub", "basecurrency", 2L);
        // Every payable bill type constant gets a record, so choosing a draft type can resolve the
        // bill type it maps to.
        for (Long id : Arrays.asList(CdmBizConstant.PAYABLEBILL_BANK, CdmBizConstant.PAYABLEBILL_BANK_ELECT, CdmBizConstant.PAYABLEBILL_BUSINESS,
                CdmBizConstant.PAYABLEBILL_BUSINESS_ELECT, CdmBizConstant.PAYABLEBILL_CHECK, CdmBizConstant.PAYABLEBILL_PROMISSORY)) {
            Host.record("bos_billtype", "id", id);
        }
        // Draft types used below: 11 is bank with medium 2, 12 bank with medium 1, 13 business
        // with medium 2, 14 check and 15 promissory, both with medium 1.
        type(11L, "bank", "2");
        type(12L, "bank", "1");
        type(13L, "business", "2");
        type(14L, "check", "1");
        type(15L, "promissory", "1");
        // Financial org 21 points to branch 31 and category 41, while 22 has no branch and
        // category 42; the two categories differ only in their type code.
        Host.record("bd_bebank", "id", 31L, "name", "ICBC Branch", "number", "BE31", "union_number", "102100099996");
        Host.record("bd_bankcgsetting", "id", 41L, "type_code", "308");
        Host.record("bd_bankcgsetting", "id", 42L, "type_code", "309");
        Host.record("bd_finorginfo", "id", 21L, "name", "ICBC", "union_number", "102100000001", "bebank", 31L, "bank_cate", 41L);
        Host.record("bd_finorginfo", "id", 22L, "name", "Rural", "union_number", "402300000002", "bank_cate", 42L);
        // Accounts 51 and 52 are the normal, non-virtual accounts of 100 and 200; 53 is closed and
        // 54 virtual, both under 100. Pickers that filter on status or the virtual flag therefore
        // offer different subsets of 51, 53 and 54.
        account(51L, 100L, 21L, "normal", "0");
        account(52L, 200L, 22L, "normal", "0");
        account(53L, 100L, 21L, "closed", "0");
        account(54L, 100L, 21L, "normal", "1");
    }

    /**
     * Stores a draft type whose name joins settlement type and medium, with a six-month maximum
     * term and a three-month default term. These terms produce the expiry dates checked later:
     * issue date 2026-01-10 gives 2026-04-10 by default and 2026-07-10 at most.
     */
    private static void type(long id, String settlement, String medium) {
        Host.record("cdm_billtype", "id", id, "name", settlement + medium, "settlementtype", settlement, "billmedium", medium,
                "validitytime", 6, "unit", "month", "defaulttime", 3, "defaultunit", "month");
    }

    /**
     * Stores a bank account whose number and bank account number are both "622" plus the id, so
     * account 51 reads "62251", the number the picker rows and assertions use. The company and the
     * opening org are the same org.
     */
    private static void account(long id, long org, long bank, String status, String virtual) {
        Host.record("bd_accountbanks", "id", id, "number", "622" + id, "bankaccountnumber", "622" + id, "company", org,
                "openorg", org, "bank", bank, "acctstatus", status, "isvirtual", virtual);
    }

    /**
     * Stores a payable bill from name/value pairs and returns its primary key, which tests then
     * open or reference from other records.
     */
    private static Object bill(Object... nameValues) {
        return Host.record(BILL, nameValues).getPkValue();
    }

    /**
     * Opens the bill with one custom parameter. A null pk opens it as a new bill and any other pk
     * in edit mode, for both the operation status and the bill status, so the change-mode test can
     * check that its parameter turns a new bill into EDIT.
     */
    private static FormView open(Object pk, String param, Object value) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(BILL);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        p.setCustomParam(param, value);
        return Host.open(p, null);
    }

    /**
     * Parses a yyyy-MM-dd date at midnight in the default time zone, the same way for expected and
     * entered values so they compare equal. A malformed text fails the test with an unchecked
     * exception.
     */
    private static Date d(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds the selection row a picker or list returns: the header pk, an optional entry pk for
     * entry-level lists such as supplier bank rows, and an optional number that some handlers copy
     * into the bill.
     */
    private static ListSelectedRow row(Object pk, Object entryPk, String number) {
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setEntryPrimaryKeyValue(entryPk);
        row.setNumber(number);
        return row;
    }

    /** The user picks the row in the picker or list and closes it. */
    private static void pick(FormView parent, FormShowParameter picker, ListSelectedRow row) {
        close(Host.open(picker, parent), row);
    }

    /**
     * Data is returned before closing, so the parent's close callback sees the selected rows; the
     * collection always holds exactly one row.
     */
    private static void close(FormView child, ListSelectedRow row) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        child.returnDataToParent(rows);
        child.close();
    }

    /**
     * Reads a field in a comparable form. References become their normalised primary key, and
     * decimals lose trailing zeros and print without an exponent, so 500.00 becomes "500" and
     * 399.20 becomes "399.2". Anything else, including null and empty strings, is returned as it
     * is.
     */
    private static Object val(FormView v, String key) {
        Object value = v.getModel().getValue(key);
        if (value instanceof DynamicObject) {
            return DataStore.normalizePk(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value;
    }

    @Test
    void toolbarIsGatedOnOpen() {
        // A bill whose draft status is payoffed hides remit and save but keeps tracking. A bill
        // opened with a sourceBill parameter hides tracking, save and remit, and a plain stored
        // bill shows remit.
        FormView v = Host.open(BILL, bill("draftbillstatus", "payoffed", "billstatus", "D"));
        assertFalse(v.isVisible("bar_remit"));
        assertFalse(v.isVisible("bar_save"));
        assertTrue(v.isVisible("bar_track"));
        FormView fromSource = open(bill(), "sourceBill", "cas_paybill");
        assertFalse(fromSource.isVisible("bar_track"));
        assertTrue(fromSource.isVisible("bar_save") == false && fromSource.isVisible("bar_remit") == false);
        assertTrue(Host.open(BILL, bill()).isVisible("bar_remit"));
    }

    @Test
    void draftTypeSetsRequiredAndShownFields() {
        FormView v = Host.open(BILL);
        // Type 11 requires the drawer bank number and the acceptor account, and shows the
        // acceptance date as optional. Type 12 drops the acceptor account requirement and makes
        // the acceptance date required.
        v.setValue("draftbilltype", 11L);
        assertTrue(v.isMustInput("drawerbankno") && v.isMustInput("accepteraccount"));
        assertTrue(v.isVisible("acceptdate") && !v.isMustInput("acceptdate"));
        v.setValue("draftbilltype", 12L);
        assertFalse(v.isMustInput("accepteraccount"));
        assertTrue(v.isMustInput("acceptdate"));
        // A check, type 14, drops the drawer bank number requirement, hides splitting and the
        // acceptance date, and forces issplit to false.
        v.setValue("draftbilltype", 14L);
        assertFalse(v.isMustInput("drawerbankno"));
        assertFalse(v.isVisible("issplit") || v.isVisible("acceptdate"));
        assertEquals(false, val(v, "issplit"));
        // Type 16 is a business draft with medium 2 and isproofofcredit set, and none of the
        // drawer account, acceptor account or drawer bank number is then required.
        Host.record("cdm_billtype", "id", 16L, "settlementtype", "business", "billmedium", "2", "isproofofcredit", true);
        v.setValue("draftbilltype", 16L);
        assertFalse(v.isMustInput("draweraccount") || v.isMustInput("accepteraccount") || v.isMustInput("drawerbankno"));
    }

    @Test
    void acceptorBankFillsAcceptorAndItsCategoryShowsAcceptanceFields() {
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 11L);
        assertFalse(v.isVisible("acpflg"));
        // Picking financial org 21 fills the acceptor name and bank number from that org, sets the
        // acceptor account to "0" and copies 21 into the credit org. The acceptance flag and
        // balance account then show, and the first balance-type item is "01".
        pick(v, v.openF7("accepterfinorg"), row(21L, null, null));
        assertEquals("ICBC", val(v, "acceptername"));
        assertEquals("102100000001", val(v, "accepterbankno"));
        assertEquals("0", val(v, "accepteraccount"));
        assertEquals(21L, val(v, "creditlimitorg"));
        assertTrue(v.isVisible("acpflg") && v.isVisible("baleac"));
        ComboEdit balType = v.getControl("baltyp");
        assertEquals("01", balType.getComboItems().get(0).getValue());
        // Org 22, with category 42, hides the acceptance flag and makes the second balance-type
        // item "2"; clearing the org empties the name and the credit org.
        v.setValue("accepterfinorg", 22L);
        assertFalse(v.isVisible("acpflg"));
        assertEquals("2", balType.getComboItems().get(1).getValue());
        v.setValue("accepterfinorg", null);
        assertEquals("", val(v, "acceptername"));
        assertNull(val(v, "creditlimitorg"));
    }

    @Test
    void bindingFillsDefaults() {
        // The stored bill comes from the cas source with amount 500 and four pay types, and it is
        // opened rather than created, so the values below are filled while the stored data is
        // bound.
        Object pk = bill("source", "cas", "amount", 500, "draftbilltype", 11L, "paybilltype", "credit,guarantee,assure,pledge",
                "sourcebillid", 9L, "issuedate", d("2026-01-10"));
        FormView v = Host.open(BILL, pk);
        // On binding, the face amount and the cash amount both take the 500 and the amount is
        // locked. The surety and guarantee areas are enabled, the guarantee field becomes ",2,5,",
        // and the acceptance date takes the issue date.
        assertEquals("500", val(v, "supperbillamount"));
        assertEquals("500", val(v, "casamount"));
        assertFalse(v.isEnabled("amount"));
        assertTrue(v.isEnabled("advconap_surety") && v.isEnabled("guaranteeinfopage"));
        assertEquals(",2,5,", val(v, "guarantee"));
        assertEquals(d("2026-01-10"), val(v, "acceptdate"));
        // With only the credit pay type, the surety amount is locked for an apply-sourced bill and
        // the guarantee page is locked for a bill with no source.
        assertFalse(Host.open(BILL, bill("source", "apply", "paybilltype", "credit")).isEnabled("suretymoney"));
        assertFalse(Host.open(BILL, bill("paybilltype", "credit")).isEnabled("guaranteeinfopage"));

        // A copied split bill from the ifm source recomputes its sub-bill range from the amount:
        // 500 gives 1-50000 with end flag 50000, which is 100 sub-bills per unit. Its expiry is
        // the issue date plus the three-month default, so 2026-01-10 becomes 2026-04-10.
        FormView copied = Host.copy(BILL, bill("source", "ifm", "issplit", true, "amount", 500, "draftbilltype", 11L,
                "issuedate", d("2026-01-10")));
        assertEquals("1-50000", val(copied, "subbillrange"));
        assertEquals(50000L, val(copied, "subbillendflag"));
        assertEquals("500", val(copied, "amount"));
        assertEquals(d("2026-04-10"), val(copied, "draftbillexpiredate"));
    }

    @Test
    void creditUsageIsShown() {
        // Of the two usage records for the bill, only the one with isrelease "0", currency 2 and
        // 80 is shown; the released one with 99 in currency 1 is left out.
        Host.record("cfm_creditlimit", "id", 61L);
        Object pk = bill("creditlimit", 61L);
        Host.record("cfm_credituse", "sourcebillid", pk, "isrelease", "1", "currency", 1L, "realamt", 99);
        Host.record("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "currency", 2L, "realamt", 80);
        FormView v = Host.open(BILL, pk);
        assertEquals(2L, val(v, "creditcurrency"));
        assertEquals("80", val(v, "amountofcredit"));
    }

    @Test
    void changeModeEditsAndMarksTheSave() {
        // The modifydata parameter opens a new bill in edit status and sets the change tag to
        // "done". It also locks the credit org and credit company and hides remit.
        FormView v = open(null, "modifydata", "1");
        assertEquals(BillOperationStatus.EDIT, v.getBillStatus());
        assertEquals("done", val(v, "modifytag"));
        assertFalse(v.isEnabled("creditlimitorg") || v.isEnabled("creditlimitcompany") || v.isVisible("bar_remit"));
        // In change mode the flags set range "101-200" and quantity 200 - 101 + 1 = 100, while the
        // amount stays 0. The save then runs without messages and carries the modifysave option.
        v.setValue("subbillstartflag", 101L);
        v.setValue("subbillendflag", 200L);
        assertEquals("101-200", val(v, "subbillrange"));
        assertEquals(100L, val(v, "subbillquantity"));
        assertEquals("0", val(v, "amount"));
        v.setValue("billstatus", "C");
        v.runOperation("save");
        assertTrue(v.getMessages().isEmpty());
        assertEquals("save{modifysave=true}", v.getOperationLog().get(0));
    }

    @Test
    void newBillDefaults() {
        // A new bill defaults to currency 1, the base currency of org 100, and requires a
        // receiver. It hides the acceptance flag and balance type, and has no sub-bills, shown as
        // range "0" and quantity 0.
        FormView v = Host.open(BILL);
        assertEquals(1L, val(v, "currency"));
        assertTrue(v.isMustInput("receiver"));
        assertFalse(v.isVisible("acpflg") || v.isVisible("baltyp"));
        assertEquals("0", val(v, "subbillrange"));
        assertEquals(0L, val(v, "subbillquantity"));
    }

    @Test
    void copyClearsWhatACopyMustNotKeep() {
        // The source bill sets the fields a copy is expected to reset. It also gets one related
        // cash-bill entry, added by loading, editing and saving the stored object.
        Object pk = bill("batchno", "B1", "whitelist", true, "contractno", "C1", "lockedamount", 5, "isequalbill", true,
                "issuepromisername", "P", "relatedelcbillid", 7L, "innercreditlimit", false, "billidentitycode", "X-1",
                "draftbillno", "N1", "draftbilltype", 12L);
        DynamicObject stored = DataStore.load(BILL, pk);
        stored.getDynamicObjectCollection("releatedcasbillentrys").addNew().set("casbillid", 3L);
        DataStore.save(stored);
        FormView c = Host.copy(BILL, pk);
        // The copy blanks the batch, contract and guarantor name, turns whitelist and isequalbill
        // off, and turns innercreditlimit from false to true. It zeroes the related electronic
        // bill id and the locked amount and drops the cash-bill entries, but keeps the draft
        // number.
        assertEquals("", val(c, "batchno"));
        assertEquals("", val(c, "contractno"));
        assertEquals("", val(c, "issuepromisername"));
        assertEquals(false, val(c, "whitelist"));
        assertEquals(false, val(c, "isequalbill"));
        assertEquals(true, val(c, "innercreditlimit"));
        assertEquals(0L, val(c, "relatedelcbillid"));
        assertEquals("0", val(c, "lockedamount"));
        assertEquals("N1", val(c, "draftbillno"));
        assertEquals(0, c.getModel().getEntryRowCount("releatedcasbillentrys"));
    }

    @Test
    void issueDateProposesTheDefaultExpiry() {
        // Each issue date change proposes the issue date plus three months, clamped to the month
        // end, so 2025-11-30 gives 2026-02-28. The last assertion holds whether the hand-set
        // expiry is kept or recomputed, since 2025-10-31 plus three months is also 2026-01-31.
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 11L);
        v.setValue("issuedate", d("2026-01-10"));
        assertEquals(d("2026-04-10"), val(v, "draftbillexpiredate"));
        v.setValue("issuedate", d("2025-11-30"));
        assertEquals(d("2026-02-28"), val(v, "draftbillexpiredate"));
        v.setValue("draftbillexpiredate", d("2026-01-31"));
        v.setValue("issuedate", d("2025-10-31"));
        assertEquals(d("2026-01-31"), val(v, "draftbillexpiredate"));
    }

    @Test
    void handEditedExpiryIsCheckedAgainstValidityAndIssueDate() {
        // The maximum term is six months. With issue date 2026-01-10, expiry 2026-08-01 is
        // rejected and replaced by the latest allowed date, 2026-07-10. An expiry on the issue
        // date is rejected and leaves 2026-07-10, 2026-06-30 is accepted, and only the two
        // rejections add messages.
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 11L);
        v.setValue("issuedate", d("2026-01-10"));
        v.setValue("draftbillexpiredate", d("2026-08-01"));
        assertEquals("到期日超出票据类型的最长期限。", v.lastMessage());
        assertEquals(d("2026-07-10"), val(v, "draftbillexpiredate"));
        v.setValue("draftbillexpiredate", d("2026-01-10"));
        assertEquals("到期日必须晚于出票日。", v.lastMessage());
        assertEquals(d("2026-07-10"), val(v, "draftbillexpiredate"));
        v.setValue("draftbillexpiredate", d("2026-06-30"));
        assertEquals(d("2026-06-30"), val(v, "draftbillexpiredate"));
        assertEquals(2, v.getMessages().size());
    }

    @Test
    void draftTypeSetsBillTypeAndDefaults() {
        // Draft type 12 maps to PAYABLEBILL_BANK and 11 to PAYABLEBILL_BANK_ELECT. A bank type
        // also sets the acceptor account to "0" and the drawer company to 100.
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 12L);
        assertEquals(CdmBizConstant.PAYABLEBILL_BANK, val(v, "billtype"));
        assertEquals("0", val(v, "accepteraccount"));
        assertEquals(100L, val(v, "drawercompany"));
        v.setValue("draftbilltype", 11L);
        assertEquals(CdmBizConstant.PAYABLEBILL_BANK_ELECT, val(v, "billtype"));
        // Business type 13 maps to PAYABLEBILL_BUSINESS_ELECT. It clears the acceptor account,
        // locks the acceptor bank name and makes company 100, named HQ, the acceptor.
        v.setValue("draftbilltype", 13L);
        assertEquals(CdmBizConstant.PAYABLEBILL_BUSINESS_ELECT, val(v, "billtype"));
        assertEquals("", val(v, "accepteraccount"));
        assertFalse(v.isEnabled("accepterbankname"));
        assertEquals(100L, val(v, "acceptercompany"));
        assertEquals("HQ", val(v, "acceptername"));
        // After logging in under org 200, the next type change puts the settlement company on 200
        // but leaves the drawer company at 100. On a new bill the reload-ignore context variable
        // stays unset.
        Host.login(1L, "admin", 200L);
        v.setValue("draftbilltype", 14L);
        assertEquals(CdmBizConstant.PAYABLEBILL_CHECK, val(v, "billtype"));
        assertEquals(200L, val(v, "company"));
        assertEquals(100L, val(v, "drawercompany"));
        assertNull(v.getModel().getContextVariable("IGNORE_RELOADDATAMODEL"));
    }

    @Test
    void typeChangeOnAStoredBillClearsDataOfTheOldType() {
        // Changing the type of a stored bill sets the reload-ignore variable and clears data tied
        // to the old type. Going from 11 to 13 drops the acceptor data but keeps the sub-bill
        // range, 13 to 15 clears the range, and 15 to 14 clears the drawer account name.
        FormView v = Host.open(BILL, bill("draftbilltype", 11L, "acceptername", "X", "accepterbankno", "N",
                "draweraccountname", "D", "subbillrange", "1-5"));
        v.setValue("draftbilltype", 13L);
        assertEquals(true, v.getModel().getContextVariable("IGNORE_RELOADDATAMODEL"));
        assertEquals("", val(v, "acceptername"));
        assertNull(val(v, "acceptercompany"));
        assertEquals("", val(v, "accepterbankno"));
        assertEquals("1-5", val(v, "subbillrange"));
        v.setValue("draftbilltype", 15L);
        assertEquals("", val(v, "subbillrange"));
        v.setValue("draweraccountname", "D");
        v.setValue("draftbilltype", 14L);
        assertEquals("", val(v, "draweraccountname"));
    }

    @Test
    void drawerCompanyPickerAndChange() {
        // Grants user 1 orgs 100 and 200 for this bill under the given permission item; the test
        // expects exactly these two ids as the drawer company picker's range.
        Host.grant(1L, "cdm", BILL, "47150e89000000ac", 100L, 200L);
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 13L);
        v.setValue("draweraccount", 51L);
        FormShowParameter picker = v.openF7("drawercompany");
        assertEquals(Arrays.asList(100L, 200L), picker.getCustomParam("range"));
        // Picking 200 moves the settlement company, and with it currency 2, and makes 200 the
        // acceptor of this business draft. It also clears the drawer account 51 chosen under 100
        // and its bank name.
        pick(v, picker, row(200L, null, null));
        assertEquals(200L, val(v, "company"));
        assertEquals(200L, val(v, "drawercompany"));
        assertEquals(2L, val(v, "currency"));
        assertEquals(200L, val(v, "acceptercompany"));
        assertEquals("Sub", val(v, "acceptername"));
        assertNull(val(v, "draweraccount"));
        assertEquals("", val(v, "drawerbankname"));
    }

    @Test
    void settlementCompanyPickerSetsCompanyAndCurrency() {
        FormView v = Host.open(BILL);
        // The settlement company picker on its own also switches the currency to the picked
        // company's base currency.
        pick(v, v.openF7("company"), row(200L, null, null));
        assertEquals(200L, val(v, "company"));
        assertEquals(2L, val(v, "currency"));
    }

    @Test
    void drawerAccountPickerAndChangeFillBankAndAcceptorData() {
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 13L);
        // Only account 51 is offered: 52 belongs to org 200, 53 is closed and 54 is virtual.
        ListShowParameter picker = v.openF7("draweraccount");
        assertEquals(Arrays.asList(51L), FormView.offered(picker));
        // The picked row's number fills the drawer account name, the bank name comes from
        // financial org 21 and the bank number from its branch 31. The acceptor account and bank
        // take the same values.
        pick(v, picker, row(51L, null, "62251"));
        assertEquals("62251", val(v, "draweraccountname"));
        assertEquals("ICBC", val(v, "drawerbankname"));
        assertEquals("102100099996", val(v, "drawerbankno"));
        assertEquals("HQ", val(v, "drawername"));
        assertEquals("62251", val(v, "accepteraccount"));
        assertEquals(51L, val(v, "accepteraccountid"));
        assertEquals("ICBC", val(v, "accepterbankname"));
        assertEquals("102100099996", val(v, "accepterbankno"));

        // With a maintenance record for account 52, the drawer bank name comes from that record's
        // branch 31 and the bank number from its billbankname. With the acceptor company set to
        // 200, the acceptor account is left empty.
        Host.record("am_accountmaintenance", "account", 52L, "billbank", 31L, "billbankname", "BB-NO");
        v.setValue("acceptercompany", 200L);
        v.setValue("draweraccount", 52L);
        assertEquals("ICBC Branch", val(v, "drawerbankname"));
        assertEquals("BB-NO", val(v, "drawerbankno"));
        assertEquals("", val(v, "accepteraccount"));
    }

    @Test
    void drawerAccountSetsAutomaticFlagsByBankCodeAndBankTypeFillsAcceptor() {
        // Stores a base config whose discount-bank row uses bank category 43, listing codes 102
        // and 103, with autoaccept "A" and autoreceive "B". Financial org 21's union number begins
        // with 102.
        Host.record("bd_bankcgsetting", "id", 43L, "type_code", "102,103");
        DynamicObject config = DataStore.load("cdm_baseconfig", Host.record("cdm_baseconfig").getPkValue());
        DynamicObject bank = config.getDynamicObjectCollection("discountbank").addNew();
        bank.set("banktype", DataStore.load("bd_bankcgsetting", 43L));
        bank.set("autoaccept", "A");
        bank.set("autoreceive", "B");
        DataStore.save(config);
        Host.record("cdm_billtype", "id", 17L, "settlementtype", "bank", "billmedium", "2");
        FormView v = Host.open(BILL);
        v.setValue("autoreceive", true);
        // For type 17, a bank type with medium 2, account 51 sets auto-accept and turns off the
        // auto-receive set just before. It also makes org 21 the acceptor, with its name, number
        // and credit org.
        v.setValue("draftbilltype", 17L);
        v.setValue("draweraccount", 51L);
        assertEquals(true, val(v, "autoaccept"));
        assertEquals(false, val(v, "autoreceive"));
        assertEquals(21L, val(v, "accepterfinorg"));
        assertEquals("ICBC", val(v, "acceptername"));
        assertEquals("102100000001", val(v, "accepterbankno"));
        assertEquals(21L, val(v, "creditlimitorg"));
        // Account 52, under financial org 22, leaves auto-accept true and moves the acceptor to
        // 22.
        v.setValue("draweraccount", 52L);
        assertEquals(true, val(v, "autoaccept"));
        assertEquals(22L, val(v, "accepterfinorg"));
    }

    @Test
    void drawerOrgFillsDrawerBank() {
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 13L);
        // Setting the drawer financial org directly fills the drawer bank name and union number
        // from that org.
        v.setValue("drawerorg", 22L);
        assertEquals("Rural", val(v, "drawerbankname"));
        assertEquals("402300000002", val(v, "drawerbankno"));
    }

    /**
     * Stores supplier id with one bank row per account text, all on branch 31, with the last row
     * marked default. Returns the primary key of the first bank row, or null when no accounts are
     * given.
     */
    private static Object supplier(long id, String... accounts) {
        DynamicObject s = DataStore.load("bd_supplier", Host.record("bd_supplier", "id", id, "name", "S" + id).getPkValue());
        for (int i = 0; i < accounts.length; i++) {
            DynamicObject row = s.getDynamicObjectCollection("entry_bank").addNew();
            row.set("bankaccount", accounts[i]);
            row.set("bank", DataStore.load("bd_bebank", 31L));
            row.set("isdefault_bank", i == accounts.length - 1);
        }
        DataStore.save(s);
        return s.getDynamicObjectCollection("entry_bank").isEmpty() ? null : s.getDynamicObjectCollection("entry_bank").get(0).getPkValue();
    }

    @Test
    void receiverPickerAndChangeFillTheReceiverAccount() {
        FormView v = Host.open(BILL);
        // For an org payee the receiver picker passes function id "08" and filters on fisbankroll;
        // for a supplier it has no filter.
        v.setValue("payeetype", "bos_org");
        ListShowParameter picker = v.openF7("receiver");
        assertEquals("08", picker.getCustomParam("orgFuncId"));
        assertEquals("fisbankroll", picker.getListFilterParameter().getQFilters().get(0).getProperty());
        v.setValue("payeetype", "bd_supplier");
        assertTrue(v.openF7("receiver").getListFilterParameter().getQFilters().isEmpty());

        // Supplier 81 has accounts S-1 and S-2 with S-2 as the default, so choosing it fills S-2
        // along with branch 31 and its number.
        supplier(81L, "S-1", "S-2");
        v.setValue("receiver", 81L);
        assertEquals("S81", val(v, "receivername"));
        assertEquals("S-2", val(v, "receiveraccount"));
        assertEquals(31L, val(v, "receiverbank"));
        assertEquals("102100099996", val(v, "receiverbankno"));

        // For user 91, the default payer record supplies account U-1 and branch 31. Changing the
        // payee type afterwards clears the receiver and all its account fields.
        Host.record("bos_user", "id", 91L, "name", "Ann");
        Host.record("er_payeer", "payer", 91L, "isdefault", "1", "payeraccount", "U-1", "payerbank", 31L);
        v.setValue("receiver", 91L);
        assertEquals("U-1", val(v, "receiveraccount"));
        assertEquals("102100099996", val(v, "receiverbankno"));

        v.setValue("payeetype", "bos_user");
        assertNull(val(v, "receiver"));
        assertEquals("", val(v, "receiveraccount") + "" + val(v, "receivername") + val(v, "receiverbankno"));
        assertNull(val(v, "receiverbank"));
    }

    @Test
    void accountButtonsOpenThePartysBankListAndFillTheAccount() {
        FormView v = Host.open(BILL);
        // Both account buttons need their party first and show a message otherwise. The acceptance
        // guarantor button with type "other" adds no message, so the count stays at two.
        v.click("receiveraccount");
        assertEquals("请先选择收款人。", v.lastMessage());
        v.click("issuepromiseraccount");
        assertEquals("请先选择出票保证人。", v.lastMessage());
        v.setValue("acceptpromisertype", "other");
        v.click("acceptpromiseraccount");
        assertEquals(2, v.getMessages().size());

        // The button opens the supplier's bank list, and returning the first bank row, S-1,
        // overrides the default S-2 set when the receiver was chosen.
        Object entry = supplier(81L, "S-1", "S-2");
        v.setValue("receiver", 81L);
        v.click("receiveraccount");
        FormView list = v.lastShownForm();
        assertEquals("bd_supplier", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        close(list, row(81L, entry, null));
        assertEquals("S-1", val(v, "receiveraccount"));
        assertEquals("102100099996", val(v, "receiverbankno"));

        // Supplier 82 has no bank rows, so the guarantor account button shows a message instead of
        // a list.
        supplier(82L);
        v.setValue("issuepromiser", 82L);
        v.click("issuepromiseraccount");
        assertEquals("该收款人未维护银行信息。", v.lastMessage());

        // For org 200 the list offers only its account 52. The returned row's number becomes the
        // account, the bank number comes from financial org 22, and the receiver bank stays empty
        // because 22 has no branch.
        v.setValue("receiver", 200L);
        v.click("receiveraccount");
        list = v.lastShownForm();
        assertEquals(Arrays.asList(52L), FormView.offered((ListShowParameter) list.getFormShowParameter()));
        close(list, row(52L, null, "62252"));
        assertEquals("62252", val(v, "receiveraccount"));
        assertEquals("402300000002", val(v, "receiverbankno"));
        assertNull(val(v, "receiverbank"));
    }

    @Test
    void receiverBankAndPromiserTypeLinks() {
        FormView v = Host.open(BILL);
        // Picking branch 31 sets the receiver bank and its union number. Changing the issue
        // guarantor type clears the guarantor, its name and its account.
        pick(v, v.openF7("receiverbank"), row(31L, null, null));
        assertEquals(31L, val(v, "receiverbank"));
        assertEquals("102100099996", val(v, "receiverbankno"));
        v.setValue("issuepromiser", 100L);
        v.setValue("issuepromisername", "HQ");
        v.setValue("issuepromiseraccount", "X");
        v.setValue("issuepromisertype", "bos_org");
        assertNull(val(v, "issuepromiser"));
        assertEquals("", val(v, "issuepromisername") + "" + val(v, "issuepromiseraccount"));
    }

    @Test
    void promissoryNoteTakesTheSmallestAvailableNumber() {
        // Of the four cheque book records, only 71 (P0010) and 72 (P0002) have account 51,
        // currency 1 and status "0": 73 has status "1" and 74 account 52.
        Host.record("cdm_chequebook", "id", 71L, "billno", "P0010", "billtype", 15L, "accountbank", 51L, "currency", 1L, "chequestatus", "0");
        Host.record("cdm_chequebook", "id", 72L, "billno", "P0002", "billtype", 15L, "accountbank", 51L, "currency", 1L, "chequestatus", "0");
        Host.record("cdm_chequebook", "id", 73L, "billno", "P0001", "billtype", 15L, "accountbank", 51L, "currency", 1L, "chequestatus", "1");
        Host.record("cdm_chequebook", "id", 74L, "billno", "P0000", "billtype", 15L, "accountbank", 52L, "currency", 1L, "chequestatus", "0");
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 15L);
        // Before a drawer account is chosen the picker returns null and asks for the account.
        assertNull(v.openF7("basedraftbillno"));
        assertEquals("请先选择出票人账号。", v.lastMessage());
        v.setValue("draweraccount", 51L);
        // Choosing the account takes the qualifying record with the smallest number, P0002 rather
        // than P0010, and copies it to the draft number and identity code. Changing the currency
        // drops the record, and with no currency the picker asks for one.
        assertEquals(72L, val(v, "basedraftbillno"));
        assertEquals("P0002", val(v, "draftbillno"));
        assertEquals("P0002", val(v, "billidentitycode"));
        ListShowParameter picker = v.openF7("basedraftbillno");
        assertEquals(Arrays.asList(71L, 72L), FormView.offered(picker));
        pick(v, picker, row(71L, null, null));
        assertEquals("P0010", val(v, "draftbillno"));
        v.setValue("currency", 2L);
        assertNull(val(v, "basedraftbillno"));
        v.setValue("currency", null);
        assertNull(v.openF7("basedraftbillno"));
        assertEquals("请先选择币种。", v.lastMessage());
    }

    @Test
    void amountDrivesFaceAmountSubBillRangeAndDropsTheCreditLimit() {
        Host.record("cfm_creditlimit", "id", 61L);
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 11L);
        // Turning splitting on for type 11 sets the new electronic status to registering.
        v.setValue("issplit", true);
        assertEquals("registering", val(v, "eledraftstatusnew"));
        v.setValue("creditlimit", 61L);
        // Changing the amount drops the chosen credit limit. It sets the face, original sub-bill
        // and available amounts to 500 and the range to 1-50000, which is 500 × 100 sub-bills.
        v.setValue("amount", 500);
        assertNull(val(v, "creditlimit"));
        assertEquals("500", val(v, "supperbillamount"));
        assertEquals("1-50000", val(v, "subbillrange"));
        assertEquals(50000L, val(v, "subbillquantity"));
        assertEquals("500", val(v, "originalsubbillamount"));
        assertEquals("500", val(v, "availableamount"));
        // Amount 0 gives start 1 and end 0, shown as range "0". Without splitting, amount 300
        // still sets the face amount but leaves the end flag at 0.
        v.setValue("amount", 0);
        assertEquals(1L, val(v, "subbillstartflag"));
        assertEquals(0L, val(v, "subbillendflag"));
        assertEquals("0", val(v, "subbillrange"));
        v.setValue("issplit", false);
        v.setValue("amount", 300);
        assertEquals("300", val(v, "supperbillamount"));
        assertEquals(0L, val(v, "subbillendflag"));
    }

    @Test
    void subBillFlagsSetRangeQuantityAmountAndCredit() {
        Host.record("cfm_creditlimit", "id", 61L);
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 11L);
        v.setValue("draftbillno", "N1");
        v.setValue("paybilltype", "guarantee");
        v.setValue("promisrate", 20);
        v.setValue("amount", 500);
        v.setValue("issplit", true);
        v.setValue("creditlimit", 61L);
        // Start flag 101 keeps end 50000, so the quantity is 50000 - 101 + 1 = 49900 and the
        // amount 49900 / 100 = 499. With guarantee at rate 20, credit is 499 × 0.8 = 399.2, the
        // credit limit stays, and the identity code becomes N1-101-50000.
        v.setValue("subbillstartflag", 101L);
        assertEquals("101-50000", val(v, "subbillrange"));
        assertEquals(49900L, val(v, "subbillquantity"));
        assertEquals("499", val(v, "amount"));
        assertEquals("499", val(v, "supperbillamount"));
        assertEquals("399.2", val(v, "creditamount"));
        assertEquals(61L, val(v, "creditlimit"));
        assertEquals("N1-101-50000", val(v, "billidentitycode"));
        // An end flag below the start leaves the range as it was. Turning splitting off resets the
        // range to "0", the start to 0 and the identity code to the bare draft number.
        v.setValue("subbillendflag", 50L);
        assertEquals("101-50000", val(v, "subbillrange"));
        v.setValue("issplit", false);
        assertEquals("0", val(v, "subbillrange"));
        assertEquals(0L, val(v, "subbillstartflag"));
        assertEquals("N1", val(v, "billidentitycode"));
    }

    @Test
    void payTypeAndRateComputeCreditAndSurety() {
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 11L);
        v.setValue("amount", 500);
        v.setValue("promisrate", 20);
        v.setValue("accepterfinorg", 21L);
        v.setValue("creditlimitorg", null);
        // Credit plus guarantee at rate 20 on 500 gives surety 500 × 0.2 = 100 and credit 400. It
        // also fills the empty credit org from acceptor org 21 and enables the surety area; rate
        // 10 then gives 50 and 450.
        v.setValue("paybilltype", "credit,guarantee");
        assertEquals("400", val(v, "creditamount"));
        assertEquals("100", val(v, "suretymoney"));
        assertEquals(21L, val(v, "creditlimitorg"));
        assertTrue(v.isEnabled("advconap_surety"));
        v.setValue("promisrate", 10);
        assertEquals("450", val(v, "creditamount"));
        assertEquals("50", val(v, "suretymoney"));
        // Credit alone occupies the full 500 and locks the surety area, and a check type makes the
        // credit amount 0.
        v.setValue("paybilltype", "credit");
        assertEquals("500", val(v, "creditamount"));
        assertFalse(v.isEnabled("advconap_surety"));
        v.setValue("draftbilltype", 14L);
        assertEquals("0", val(v, "creditamount"));
    }

    @Test
    void suretyAndOccupiedCreditEditsAreCheckedAndKeepEachOtherInStep() {
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 11L);
        v.setValue("amount", 1000);
        v.setValue("paybilltype", "credit");
        // Surety must lie in [0, face amount], so 1200 over 1000 is rejected and reset to 0. A
        // surety of 200 leaves credit 1000 - 200 = 800.
        v.setValue("suretymoney", 1200);
        assertEquals("保证金值范围为[0,1000]。", v.lastMessage());
        assertEquals("0", val(v, "suretymoney"));
        v.setValue("suretymoney", 200);
        assertEquals("800", val(v, "creditamount"));
        v.setValue("promisrate", 20);
        // Switching to guarantee at rate 20 keeps credit at 800. A credit of 1500 over face is
        // rejected with both values kept, and 700 moves surety to 1000 - 700 = 300.
        v.setValue("paybilltype", "guarantee");
        assertEquals("800", val(v, "creditamount"));
        v.setValue("creditamount", 1500);
        assertEquals("实际占用授信金额必须小于等于票面金额。", v.lastMessage());
        assertEquals("800", val(v, "creditamount"));
        assertEquals("200", val(v, "suretymoney"));
        v.setValue("creditamount", 700);
        assertEquals("300", val(v, "suretymoney"));
        // A credit of 0 brings surety to 200, which is 20% of 1000.
        v.setValue("creditamount", 0);
        assertEquals("200", val(v, "suretymoney"));
    }

    @Test
    void creditLimitPickerChecksTheBillAndTakesThePickedLimit() {
        Host.record("cfm_creditlimit", "id", 61L);
        Host.record("cfm_credittype", "id", 65L, "iscomprehensive", true);
        FormView v = Host.open(BILL);
        // With none of the needed data the picker returns null, and one message joins the three
        // missing-field texts.
        assertNull(v.openF7("creditlimit"));
        assertEquals("实际占用授信金额不能为空。到期日不能为空。出票人账号不能为空。", v.lastMessage());
        v.setValue("draftbilltype", 11L);
        v.setValue("issuedate", d("2026-01-10"));
        v.setValue("amount", 500);
        v.setValue("creditamount", 400);
        v.setValue("draweraccount", 51L);
        // With a financial-org acceptor the credit org must be filled before the picker opens.
        v.setValue("creditlimitorg", null);
        assertNull(v.openF7("creditlimit"));
        assertEquals("请先填写授信机构。", v.lastMessage());
        v.setValue("creditlimitorg", 21L);
        // The picker receives a bean carrying credit org 21, the comprehensive credit type 65 and
        // the bill entity. It also carries credit amount 400, an end date equal to the default
        // expiry 2026-04-10, and the bill's own id.
        ListShowParameter picker = v.openF7("creditlimit");
        kd.tmc.cdm.common.bean.CreditLimitUseBean bean = picker.getCustomParam("KEY_F7PARAM");
        assertEquals(21L, bean.getFinOrgId());
        assertEquals("bd_finorginfo", bean.getCreditFinType());
        assertEquals(65L, bean.getCreditTypeId());
        assertEquals("cdm_payablebill", bean.getEntityName());
        assertEquals(0, new BigDecimal(400).compareTo(bean.getBizAmt()));
        assertEquals(d("2026-04-10"), bean.getEndDate());
        assertEquals(bean.getPkId(), v.getModel().getValue("id"));
        // The picker returns JSON, and the bill takes the limit id, realBizAmt as the credit
        // amount, the target currency and the exchanged amount. Clearing the limit empties the
        // currency and resets the exchanged amount to 0.
        FormView f7 = Host.open(picker, v);
        f7.returnDataToParent("{\"creditLimitId\":61,\"realBizAmt\":380,\"targetCurrencyId\":2,\"exchangeAmt\":55.5}");
        f7.close();
        assertEquals(61L, val(v, "creditlimit"));
        assertEquals("380", val(v, "creditamount"));
        assertEquals(2L, val(v, "creditcurrency"));
        assertEquals("55.5", val(v, "amountofcredit"));
        v.setValue("creditlimit", null);
        assertNull(val(v, "creditcurrency"));
        assertEquals("0", val(v, "amountofcredit"));

        // For business type 13 with inner credit, the bean uses bos_org and the acceptor company
        // 100; with no acceptor company the picker is refused.
        v.setValue("draftbilltype", 13L);
        v.setValue("draweraccount", 51L);
        v.setValue("innercreditlimit", true);
        v.setValue("creditamount", 400);
        bean = v.openF7("creditlimit").getCustomParam("KEY_F7PARAM");
        assertEquals("bos_org", bean.getCreditFinType());
        assertEquals(100L, bean.getFinOrgId());
        v.setValue("acceptercompany", null);
        assertNull(v.openF7("creditlimit"));
        assertEquals("请先填写授信机构。", v.lastMessage());

        // An apply-sourced bill stores an apply entry pk as its source id. The bean resolves it to
        // the apply bill's header pk and entity, and with inner credit off it returns to financial
        // org 21.
        DynamicObject apply = DataStore.load("cdm_payablebill_ap_manual", Host.record("cdm_payablebill_ap_manual").getPkValue());
        apply.getDynamicObjectCollection("entryentity").addNew();
        DataStore.save(apply);
        v.setValue("source", "apply");
        v.setValue("sourcebillid", apply.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        v.setValue("innercreditlimit", false);
        bean = v.openF7("creditlimit").getCustomParam("KEY_F7PARAM");
        assertEquals("bd_finorginfo", bean.getCreditFinType());
        assertEquals(21L, bean.getFinOrgId());
        assertEquals(apply.getPkValue(), bean.getSourceBillId());
        assertEquals("cdm_payablebill_ap_manual", bean.getSourceType());
    }

    @Test
    void acceptorAccountButtonOpensTheAcceptorCompanysAccounts() {
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 13L);
        v.setValue("acceptercompany", null);
        // The acceptor account button needs an acceptor company. With 100 the account picker
        // offers only 51, and choosing it fills the number, bank name and bank number.
        v.click("accepteraccount");
        assertEquals("请先选择承兑人全称。", v.lastMessage());
        v.setValue("acceptercompany", 100L);
        v.click("accepteraccount");
        assertEquals(Arrays.asList(51L), FormView.offered(v.openF7("accepteraccountid")));
        v.setValue("accepteraccountid", 51L);
        assertEquals("62251", val(v, "accepteraccount"));
        assertEquals("ICBC", val(v, "accepterbankname"));
        assertEquals("102100099996", val(v, "accepterbankno"));
        // Clearing the account text clears the account reference, and a bank name typed by hand is
        // kept.
        v.setValue("accepteraccount", "");
        assertNull(val(v, "accepteraccountid"));
        v.setValue("accepterbankname", "B");
        assertEquals("B", val(v, "accepterbankname"));
    }

    @Test
    void balanceAccountButtonListsTheCompanysOpenAccounts() {
        Host.record("bos_org", "id", 300L, "name", "Empty");
        FormView v = Host.open(BILL);
        v.setValue("draftbilltype", 11L);
        // The balance-account list for company 100 offers 51 and 54: closed 53 is left out but
        // virtual 54 is kept. Picking 54 writes its number.
        v.click("baleac");
        FormView list = v.lastShownForm();
        assertEquals(Arrays.asList(51L, 54L), FormView.offered((ListShowParameter) list.getFormShowParameter()));
        close(list, row(54L, null, null));
        assertEquals("62254", val(v, "baleac"));
        // Org 300 has no accounts, so the button shows a message.
        v.setValue("company", 300L);
        v.click("baleac");
        assertEquals("请先维护银行信息", v.lastMessage());
    }

    @Test
    void saveAndSubmitAreChecked() {
        FormView v = Host.open(BILL);
        // Saving without a draft type is logged but stopped with a message.
        v.runOperation("save");
        assertEquals("请选择票据类型", v.lastMessage());
        assertEquals(Arrays.asList("save"), v.getOperationLog());
        v.setValue("source", "handregister");
        v.setValue("draftbilltype", 11L);
        // An apply-control record for company 100 and bank settlement stops the submit of a
        // hand-registered bank draft with a message. A business draft's submit goes through, is
        // followed by a refresh, and leaves stored status B.
        Host.record("cdm_applycontrol", "company", 100L, "settlementtype", "bank");
        v.runOperation("submit");
        assertEquals("请先完成开票申请。", v.lastMessage());
        v.setValue("draftbilltype", 13L);
        v.runOperation("submit");
        // The log holds the stopped submit as well as the successful one.
        assertEquals(Arrays.asList("save", "submit", "submit", "refresh"), v.getOperationLog());
        assertEquals("B", DataStore.load(BILL, v.getModel().getValue("id")).getString("billstatus"));
    }

    @Test
    void guaranteeOperationsOpenTheGuaranteePage() {
        // The bill is stored with rptype paybill, amount 800 and draft type 13. Before audit the
        // guarantee operation is refused and no form is shown.
        Object pk = bill("billno", "PB-77", "draftbillno", "PB-77", "rptype", "paybill", "company", 100L, "acceptercompany", 100L,
                "currency", 1L, "draftbilltype", 13L, "amount", new BigDecimal("800"));
        FormView v = Host.open(BILL, pk);
        v.runOperation("accepterguarantee");
        assertEquals("票据PB-77未审核，不能办理保证业务。", v.lastMessage());
        assertTrue(v.getShownForms().isEmpty());
        v.runOperation("audit");
        // After audit the guarantee page opens with the biz type, a one-element list of bill ids
        // and the source bill id. Cancelling a guarantee that was never made is refused.
        v.runOperation("accepterguarantee");
        FormView guarantee = v.lastShownForm();
        FormShowParameter shown = guarantee.getFormShowParameter();
        assertEquals("cdm_guarantee_discount", shown.getFormId());
        assertEquals("accepterguarantee", shown.getCustomParam("biztype"));
        assertEquals(Arrays.asList(pk), shown.getCustomParam("billIds"));
        assertEquals(pk, shown.getCustomParam("sourceBillId"));
        // the guarantee page reads the draft through the receivable view of the one draft table
        assertEquals(1, guarantee.getModel().getEntryRowCount("billentries"));
        assertEquals(pk, ((DynamicObject) guarantee.getModel().getValue("draftbill", 0)).getPkValue());
        assertEquals("paybill", guarantee.getModel().getValue("rptype"));
        v.runOperation("unguarantee");
        assertEquals("票据PB-77没有可取消的保证，不能办理取消保证业务。", v.lastMessage());
    }

    @Test
    void invalidatingAsksFirstForCashBills() {
        // A cas-sourced bill asks for confirmation before invalidating. No runs nothing; Yes runs
        // invalid, shows success and hides save and invalid. A hand-registered bill invalidates
        // without asking.
        FormView v = Host.open(BILL, bill("source", "cas"));
        v.clickItem("bar_invalid", null);
        assertEquals("该票据由出纳生成，作废后需在出纳重新处理，是否继续作废？", v.getConfirms().get(0).message);
        v.answer(kd.bos.form.MessageBoxResult.No);
        assertTrue(v.getOperationLog().isEmpty());
        v.clickItem("bar_invalid", null);
        v.answer(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(Arrays.asList("invalid"), v.getOperationLog());
        assertEquals("作废成功。", v.lastMessage());
        assertFalse(v.isVisible("bar_save") || v.isVisible("bar_invalid"));
        FormView hand = Host.open(BILL, bill("source", "handregister"));
        hand.clickItem("bar_invalid", null);
        assertEquals(Arrays.asList("invalid"), hand.getOperationLog());
    }

    @Test
    void voucherItemsAreGated() {
        // Deleting a voucher before one exists is refused. Once isvoucher is set, preview runs
        // directly, while unaudit asks for confirmation naming PB1 and runs only after Yes.
        FormView v = Host.open(BILL, bill("billno", "PB1", "billstatus", "C"));
        v.clickItem("delvoucher", "deletevoucher");
        assertEquals("凭证未生成。", v.lastMessage());
        assertTrue(v.getOperationLog().isEmpty());
        v.setValue("isvoucher", true);
        v.clickItem("previewvoucher", "previewvoucher");
        v.clickItem("bar_unaudit", "unaudit");
        assertEquals("单据“PB1”已经生成凭证，是否继续反审核？", v.getConfirms().get(0).message);
        assertEquals(Arrays.asList("previewvoucher"), v.getOperationLog());
        v.answer(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(Arrays.asList("previewvoucher", "unaudit"), v.getOperationLog());
    }

    @Test
    void trackingShowsDownstreamCashPaymentBills() {
        // With no downstream cash payment bill, tracking shows a message. Afterwards only the bill
        // whose sourcebillid is this pk is offered, not the one pointing at 5.
        Object pk = bill();
        FormView v = Host.open(BILL, pk);
        v.clickItem("trackcaspayview", null);
        assertEquals("下游不存在出纳单据。", v.lastMessage());
        Object cas = Host.record("cas_paybill", "sourcebillid", pk).getPkValue();
        Host.record("cas_paybill", "sourcebillid", 5L);
        v.clickItem("trackcaspayview", null);
        ListShowParameter shown = (ListShowParameter) v.lastShownForm().getFormShowParameter();
        assertEquals("cas_paybill", shown.getBillFormId());
        assertEquals(Arrays.asList(cas), FormView.offered(shown));
    }

    @Test
    void operationsFollowUpWithTradeBillsRefreshesAndMessages() {
        Object pk = bill();
        FormView v = Host.open(BILL, pk);
        // Remit, interest and redeem are each followed by pushtradebill with their trade type.
        v.runOperation("remit");
        v.runOperation("payinterestdeal");
        v.runOperation("redeem");
        assertEquals(Arrays.asList("remit", "pushtradebill{tradeType=payoff}", "payinterestdeal", "pushtradebill{tradeType=payinterest}",
                "redeem", "pushtradebill{tradeType=redeem}"), v.getOperationLog());
        v.getOperationLog().clear();
        // The other operations show their message and refresh, and canceldrawbill logs two
        // refreshes.
        v.runOperation("remitreceive");
        assertEquals("提示收票成功", v.lastMessage());
        v.runOperation("drawbillsave");
        assertEquals("确认出票成功", v.lastMessage());
        v.runOperation("canceldrawbill");
        assertEquals("取消出票成功。", v.lastMessage());
        v.runOperation("cancelrelatedprebill");
        assertEquals("取消关联成功！", v.lastMessage());
        assertEquals(Arrays.asList("remitreceive", "refresh", "drawbillsave", "refresh", "canceldrawbill", "refresh", "refresh",
                "cancelrelatedprebill", "refresh"), v.getOperationLog());
        // Linking a pre-bill opens the related pre-bill form with this bill's id and entity.
        v.runOperation("relatedprebill");
        FormShowParameter shown = v.lastShownForm().getFormShowParameter();
        assertEquals("cdm_relatedprebill", shown.getFormId());
        assertEquals(pk, shown.getCustomParam("srcbillid"));
        assertEquals("cdm_payablebill", shown.getCustomParam("srcbilltype"));
    }

    @Test
    void smallFieldLinks() {
        FormView v = Host.open(BILL);
        // Setting the background info clears its date and content, surety online toggles the
        // balance type and surety payment account, and the draft number is copied to the identity
        // code.
        v.setValue("backgroundinfodate", d("2026-01-10"));
        v.setValue("backgroundinfocontent", "C");
        v.setValue("backgroundinfo", "B");
        assertNull(val(v, "backgroundinfodate"));
        assertEquals("", val(v, "backgroundinfocontent"));
        v.setValue("suretyonline", true);
        assertTrue(v.isVisible("baltyp") && v.isVisible("suretypayacct"));
        v.setValue("suretyonline", false);
        assertFalse(v.isVisible("baltyp") || v.isVisible("suretypayacct"));
        v.setValue("draftbillno", "N9");
        assertEquals("N9", val(v, "billidentitycode"));
    }
}
