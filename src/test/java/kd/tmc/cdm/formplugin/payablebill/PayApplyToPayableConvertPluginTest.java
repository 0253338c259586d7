/*
 * Checks the "cdm_payapply_to_payable" conversion from a manual payable apply bill to a payable
 * bill. convert() saves an apply bill with guarantee rows, runs the rule and hands back the single
 * resulting bill, whose guarantee amounts and sub-bill fields the tests compare.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.Conversion;
import kd.bos.devhost.Host;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PayApplyToPayableConvertPluginTest {
    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /**
     * Each ratio adds one guarantee row whose gamount is set to 7; the tests expect the conversion
     * to replace it with amount × ratio / 100.
     */
    private DynamicObject convert(String amount, boolean split, String... ratios) {
        DynamicObject apply = Host.record("cdm_payablebill_ap_manual", "amount", amount, "issplit", split);
        for (String ratio : ratios) {
            DynamicObject row = apply.getDynamicObjectCollection("entry_gcontract").addNew();
            row.set("gratio", new BigDecimal(ratio));
            row.set("gamount", new BigDecimal("7"));
        }
        SaveServiceHelper.save(new DynamicObject[]{apply});
        // The conversion must yield exactly one bill; none or several fails here.
        DynamicObject[] bills = Conversion.convert("cdm_payapply_to_payable", null, apply.getPkValue());
        assertEquals(1, bills.length);
        return bills[0];
    }

    @Test
    void guaranteeAmountsFollowRatioAndSplitBillGetsSubBillRange() {
        // 50000 × 30 / 100 = 15000 and 50000 × 12.5 / 100 = 6250.
        DynamicObject bill = convert("50000", true, "30", "12.5");
        assertEquals(0, new BigDecimal("15000").compareTo(bill.getDynamicObjectCollection("entry_gcontract").get(0).getBigDecimal("gamount")));
        assertEquals(0, new BigDecimal("6250").compareTo(bill.getDynamicObjectCollection("entry_gcontract").get(1).getBigDecimal("gamount")));
        assertEquals(0, new BigDecimal("50000").compareTo(bill.getBigDecimal("supperbillamount")));
        assertEquals(1L, bill.getLong("subbillstartflag"));
        // With splitting on, the expected sub-bill end and quantity are 5000000, the amount 50000
        // times 100, and the range text is start and end joined by a dash.
        assertEquals(5000000L, bill.getLong("subbillendflag"));
        assertEquals(5000000L, bill.getLong("subbillquantity"));
        assertEquals("1-5000000", bill.getString("subbillrange"));
    }

    @Test
    void billWithoutGuaranteeRowsStillGetsSubBillInfo() {
        // Not split and no guarantee rows: the amount carries over, while each sub-bill number is
        // 0 and the range is just "0".
        DynamicObject bill = convert("800.50", false);
        assertEquals(0, new BigDecimal("800.50").compareTo(bill.getBigDecimal("supperbillamount")));
        assertEquals(0L, bill.getLong("subbillstartflag"));
        assertEquals(0L, bill.getLong("subbillendflag"));
        assertEquals(0L, bill.getLong("subbillquantity"));
        assertEquals("0", bill.getString("subbillrange"));
    }
}
