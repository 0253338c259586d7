/*
 * Tests the pool business bill list. Its company filter covers only companies that have records,
 * join and out open new bills typed by businesstype, and a hyperlink opens an existing bill with
 * the caption of its type.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.devhost.Query;
import kd.bos.orm.query.QFilter;

class BillPoolBizListTest {
    private Object joinBill;
    private Object outBill;

    @BeforeEach
    void setUp() {
        Host.reset();
        for (long org = 10; org <= 12; org++) {
            Host.record("bos_org", "id", org, "name", "org" + org);
        }
        // Records: two join bills for org 10, one bill with a blank type for org 12, and one out
        // bill with no company.
        joinBill = Host.record("cdm_billpoolbiz", "businesstype", "join", "company", 10L).getPkValue();
        Host.record("cdm_billpoolbiz", "businesstype", "join", "company", 10L);
        outBill = Host.record("cdm_billpoolbiz", "businesstype", "", "company", 12L).getPkValue();
        Host.record("cdm_billpoolbiz", "businesstype", "out");
    }

    @Test
    void companyFilterOffersCompaniesThatHaveRecords() {
        FormView list = Host.openList("cdm_billpoolbiz");
        // The filter's QFilters are run against bos_org. The result is 10 and 12: 10 once despite
        // two records, 11 absent because it has none, and the bill without a company adds nothing.
        QFilter[] filters = list.getFilterColumns().get(0).getQFilters().toArray(new QFilter[0]);
        assertEquals(Arrays.asList(10L, 12L), Query.records("bos_org", filters).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void joinAndOutOpenANewBillOfTheirType() {
        FormView list = Host.openList("cdm_billpoolbiz");
        list.runOperation("join");
        assertShown(list, "join", "入池", OperationStatus.ADDNEW, null);
        list.runOperation("out");
        assertShown(list, "out", "出池", OperationStatus.ADDNEW, null);
    }

    @Test
    void hyperlinkOpensTheRecordWithItsTypesCaption() {
        FormView list = Host.openList("cdm_billpoolbiz");
        list.clickHyperlink("billlistap", "billno", 0);
        assertShown(list, "join", "入池", OperationStatus.EDIT, joinBill);
        // Row 2 has a blank businesstype, yet it opens as "out" with the out caption.
        list.clickHyperlink("billlistap", "billno", 2);
        assertShown(list, "out", "出池", OperationStatus.EDIT, outBill);
        // One form is shown per hyperlink click, so exactly two.
        assertEquals(2, list.getShownForms().size());
    }

    /**
     * Checks the last shown form's id, businesstype parameter, caption, status and pk; pk is null
     * for new bills.
     */
    private static void assertShown(FormView list, String type, String caption, OperationStatus status, Object pk) {
        BillShowParameter shown = (BillShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("cdm_billpoolbiz", shown.getFormId());
        assertEquals(type, shown.getCustomParam("businesstype"));
        assertEquals(caption, shown.getCaption());
        assertEquals(status, shown.getStatus());
        assertEquals(pk, shown.getPkId());
    }
}
