/*
 * Exercises the payable bill list in a development host. Each test records rows for payable bills,
 * credit uses, surety bills and claim bills, opens the list, and checks the filled columns
 * amountofcredit, suretyremainamount, claimbllstatus and settletnumber. setUp gives every test
 * credit limit 5 and receivable drafts 31 and 32, numbered D31 and D32.
 */
package kd.tmc.cdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GenerateVoucherPluginTest {
    @BeforeEach
    void setUp() {
        // Reset first so that rows recorded by an earlier test are gone.
        Host.reset();
        Host.record("cfm_creditlimit", "id", 5L);
        Host.record("cdm_receivablebill", "id", 31L, "draftbillno", "D31");
        Host.record("cdm_receivablebill", "id", 32L, "draftbillno", "D32");
    }

    private static void surety(long debtBillId, String surplus) {
        // Saves a surety bill whose single entry row points debtbillid at the payable bill and
        // carries the surplus to expect.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fbd_suretybill");
        bill.set("surplusamount", new BigDecimal(surplus));
        bill.getDynamicObjectCollection("entry").addNew().set("debtbillid", debtBillId);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static DynamicObject row(List<DynamicObject> rows, long id) {
        // Returns null when the id is missing, so a later getter call fails the test.
        return rows.stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
    }

    private static List<DynamicObject> page() {
        FormView list = Host.openList("cdm_payablebill");
        return ((BillList) list.getControl("billlistap")).getRows();
    }

    @Test
    void pageShowsCreditSuretyClaimAndDraftNumbers() {
        // Bill 1 is a pay bill with a credit limit and draft ids 31 and 32. A live credit use
        // (isrelease 0, status C) of 700, a surety surplus of 300 and claim CL1 should show 700,
        // 300, 已理赔 and D31,D32.
        Host.record("cdm_payablebill", "id", 1L, "rptype", "paybill", "creditlimit", 5L, "paybilltype", "guarantee_pay",
                "claimnoticebillno", "CL1", "draftbill", new Object[]{31L, 32L});
        Host.record("cfm_credituse", "sourcebillid", 1L, "isrelease", "0", "billstatus", "C", "realamt", new BigDecimal("700"));
        surety(1L, "300");
        Host.record("cas_claimcenterbill", "billno", "CL1", "claimstatus", "claimed");
        DynamicObject row = row(page(), 1L);
        assertEquals(0, new BigDecimal("700").compareTo(row.getBigDecimal("amountofcredit")));
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("suretyremainamount")));
        assertEquals("已理赔", row.getString("claimbllstatus"));
        assertEquals("D31,D32", row.getString("settletnumber"));
    }

    @Test
    void onlyPayBillsWithCreditOrGuaranteeTypeAndLiveCreditUsesAreFilled() {
        // Bill 1 is a receive bill, and bill 2 has type normal and no credit limit, so both stay
        // zero. Bill 3 has only a credit limit.
        Host.record("cdm_payablebill", "id", 1L, "rptype", "receivebill", "creditlimit", 5L, "paybilltype", "guarantee");
        Host.record("cdm_payablebill", "id", 2L, "rptype", "paybill", "paybilltype", "normal");
        Host.record("cdm_payablebill", "id", 3L, "rptype", "paybill", "creditlimit", 5L);
        for (long id = 1; id <= 3; id++) {
            Host.record("cfm_credituse", "sourcebillid", id, "isrelease", "0", "billstatus", "C", "realamt", BigDecimal.TEN);
            surety(id, "9");
        }
        // The released use of 1 must be ignored, so bill 3 shows 10, not 11.
        Host.record("cfm_credituse", "sourcebillid", 3L, "isrelease", "1", "billstatus", "C", "realamt", BigDecimal.ONE);
        List<DynamicObject> rows = page();
        assertEquals(0, row(rows, 1L).getBigDecimal("amountofcredit").signum());
        assertEquals(0, row(rows, 1L).getBigDecimal("suretyremainamount").signum());
        assertEquals(0, row(rows, 2L).getBigDecimal("amountofcredit").signum());
        assertEquals(0, row(rows, 2L).getBigDecimal("suretyremainamount").signum());
        assertEquals(0, BigDecimal.TEN.compareTo(row(rows, 3L).getBigDecimal("amountofcredit")));
    }

    @Test
    void longDraftNumbersAreCutBelow2000Characters() {
        StringBuilder no = new StringBuilder();
        for (int i = 0; i < 1100; i++) {
            no.append('9');
        }
        Host.record("cdm_receivablebill", "id", 33L, "draftbillno", no.toString());
        // Joining the 1100-character number twice would give 2201 characters; the page must show
        // 1999.
        Host.record("cdm_payablebill", "id", 1L, "rptype", "paybill", "draftbill", new Object[]{33L, 33L});
        assertEquals(1999, row(page(), 1L).getString("settletnumber").length());
    }
}
