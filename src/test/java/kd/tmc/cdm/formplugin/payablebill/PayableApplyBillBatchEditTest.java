package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;

class PayableApplyBillBatchEditTest {
    private static final String F = "cdm_payablebill_ap_manual";
    private FormView form;
    private IDataModel m;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bd_currency", "id", 1L);
        Host.record("bd_currency", "id", 2L);
        Host.record("bos_org", "id", 100L, "name", "HQ", "basecurrency", 1L);
        Host.record("bos_org", "id", 11L, "name", "Sub", "basecurrency", 2L);
        type(21L, "bank", "2", "month", 6);
        type(22L, "business", "1", "day", 30);
        type(23L, "check", "1", "day", 10);
        Host.record("bd_bebank", "id", 51L, "name", "BE", "union_number", "U51");
        Host.record("bd_finorginfo", "id", 41L, "name", "Bank41", "union_number", "F41");
        Host.record("bd_accountbanks", "id", 31L, "name", "acct31", "bankaccountnumber", "6201", "company", 100L,
                "openorg", 100L, "bank", 41L, "acctstatus", "normal", "isvirtual", "0");
        open();
    }

    private static void type(long id, String settlement, String medium, String defaultUnit, int defaultTime) {
        Host.record("cdm_billtype", "id", id, "name", settlement, "settlementtype", settlement, "billmedium", medium,
                "validitytime", 12, "unit", "month", "defaulttime", defaultTime, "defaultunit", defaultUnit);
    }

    private void open() {
        form = Host.open(F);
        m = form.getModel();
        form.newRequest();
    }

    private static Date d(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private Object pk(String key) {
        Object v = m.getValue(key);
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    private void pick(ListShowParameter picker, Object pk) {
        FormView list = Host.open(picker, form);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk));
        list.returnDataToParent(rows);
        list.close();
    }

    private static BigDecimal n(Object v) {
        return new BigDecimal(v.toString());
    }

    private void assertAmount(Object expected, String key, int row) {
        assertEquals(0, n(expected).compareTo((BigDecimal) (row < 0 ? m.getValue(key) : m.getValue(key, row))), key);
    }

    @Test
    void newBillTakesCompanyCurrencyAndBankDefaults() {
        assertEquals(1L, pk("currency"));
        assertEquals("0", m.getValue("accepteraccount"));
        assertTrue(form.isMustInput("receiver"));
        assertTrue(form.isVisible("acceptdate"));
        assertFalse((Boolean) m.getValue("payable", 0));
        assertEquals(",", m.getValue("guarantee"));
    }

    @Test
    void layoutFollowsDraftTypeAndStatusOnOpen() {
        assertFalse(form.isVisible("acceptercompany"));
        assertTrue(form.isVisible("accepterfinorg"));
        assertTrue(form.isMustInput("receiveraccount"));

        Host.record("cfm_creditlimit", "id", 5L);
        Object pk = Host.record(F, "draftbilltype", 22L, "billstatus", "D", "creditlimit", 5L,
                "billingtype", "credit,guarantee,assure,pledge").getPkValue();
        Host.record("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "currency", 2L, "realamt", 300);
        form = Host.open(F, pk);
        m = form.getModel();
        assertTrue(form.isVisible("acceptercompany"));
        assertFalse(form.isVisible("accepterfinorg"));
        assertTrue(form.isMustInput("payeetype"));
        assertFalse(form.isVisible("bar_save"));
        assertEquals(2L, pk("creditcurrency"));
        assertAmount(300, "amountofcredit", -1);
        assertTrue(form.isEnabled("advconap_surety"));
        assertTrue(form.isEnabled("advconap_gcuse"));
        assertEquals(",2,5,", m.getValue("guarantee"));
    }

    @Test
    void changingDraftTypeAsksAndYesResetsAmounts() {
        form.setValue("amount", 1000, 0);
        assertAmount(1000, "amounttotal", -1);
        form.newRequest();
        form.setValue("draftbilltype", 22L);
        assertEquals(1, form.getConfirms().size());
        form.newRequest();
        form.answer(MessageBoxResult.Yes);
        assertEquals(22L, pk("draftbilltype"));
        assertTrue(form.isVisible("acceptercompany"));
        assertEquals(100L, ((DynamicObject) m.getValue("drawercompany", 0)).getPkValue());
        assertEquals(100L, pk("acceptercompany"));
        assertEquals("HQ", m.getValue("acceptername"));
        assertEquals("", m.getValue("accepteraccount"));
        assertAmount(0, "amount", 0);
        assertAmount(0, "amounttotal", -1);
    }

    @Test
    void answeringNoRestoresTheOldDraftType() {
        form.setValue("draftbilltype", 23L);
        form.newRequest();
        form.answer(MessageBoxResult.No);
        assertEquals(21L, pk("draftbilltype"));
        assertTrue(form.getConfirms().isEmpty());
        form.newRequest();
        form.setValue("draftbilltype", 23L);
        assertEquals(1, form.getConfirms().size());
    }

    @Test
    void issueDateProposesExpiryAndExpiryIsChecked() throws Exception {
        form.setValue("issuedate", d("2024-08-31"), 0);
        assertEquals(d("2025-02-28"), m.getValue("draftbillexpiredate", 0));
        form.setValue("draftbillexpiredate", d("2025-12-31"), 0);
        assertEquals(d("2025-08-31"), m.getValue("draftbillexpiredate", 0));
        assertEquals("error", form.getMessages().get(0).kind);
        form.setValue("draftbillexpiredate", d("2024-08-30"), 0);
        assertEquals(d("2025-08-31"), m.getValue("draftbillexpiredate", 0));
        assertEquals(2, form.getMessages().size());
    }

    @Test
    void drawerCompanyPickerIsLimitedAndPickSetsCurrency() {
        Host.grant(1L, "cdm", F, "47150e89000000ac", 100L, 11L);
        ListShowParameter picker = form.openF7("drawercompany", 0);
        assertEquals(Arrays.asList(100L, 11L), picker.getCustomParam("range"));
        pick(picker, 11L);
        assertEquals(11L, ((DynamicObject) m.getValue("drawercompany", 0)).getPkValue());
        assertEquals(2L, pk("currency"));
        assertNull(m.getValue("acceptercompany"));
    }

    @Test
    void drawerAccountPickerAndPickFillBankAndDraftNumber() {
        Host.record("bd_accountbanks", "id", 32L, "company", 100L, "acctstatus", "normal", "isvirtual", "1");
        Host.record("bd_accountbanks", "id", 33L, "company", 11L, "acctstatus", "normal", "isvirtual", "0");
        Host.record("bd_accountbanks", "id", 34L, "company", 100L, "acctstatus", "closed", "isvirtual", "0");
        Host.record("cdm_chequebook", "id", 62L, "billno", "0002", "billtype", 21L, "accountbank", 31L, "currency", 1L, "chequestatus", "0");
        Host.record("cdm_chequebook", "id", 61L, "billno", "0001", "billtype", 21L, "accountbank", 31L, "currency", 1L, "chequestatus", "0");
        form.setValue("drawercompany", 100L, 0);
        ListShowParameter picker = form.openF7("draweraccount", 0);
        assertEquals(Arrays.asList(31L), FormView.offered(picker));
        pick(picker, 31L);
        assertEquals("acct31", m.getValue("draweraccountname", 0));
        assertEquals("Bank41", m.getValue("drawerbankname", 0));
        assertEquals("F41", m.getValue("drawerbankno", 0));
        assertEquals("HQ", m.getValue("drawername", 0));
        assertEquals(61L, ((DynamicObject) m.getValue("basedraftbillno", 0)).getPkValue());
        form.setValue("currency", 2L);
        assertNull(m.getValue("basedraftbillno", 0));
    }

    @Test
    void drawerOrgFillsDrawerBank() {
        form.setValue("drawerorg", 41L, 0);
        assertEquals("Bank41", m.getValue("drawerbankname", 0));
        assertEquals("F41", m.getValue("drawerbankno", 0));
        form.setValue("drawerorg", null, 0);
        assertEquals("", m.getValue("drawerbankno", 0));
    }

    @Test
    void payeeTypeClearsReceiverAndSwitchesRequiredField() {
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
        pick(form.openF7("company"), 11L);
        assertEquals(11L, pk("company"));
        assertEquals(2L, pk("currency"));
    }
}
