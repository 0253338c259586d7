/*
 * Checks the show-bank-log button on the receive-deal list and on the receive-query list. setUp
 * saves three bank logs, each with one entry row naming a bill number and an org: D1 under org 10,
 * D1 under org 11 and D2 under org 10. From a deal row only the log that matches both number and
 * org is offered. From the query list the log opens unfiltered, and the company ids and the log
 * type are passed as parameters.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EleDraftBillShowLogListTest {
    /**
     * Key of the only log that matches deal 1 on both bill number and org 10.
     */
    private Object log1;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bos_org", "id", 10L);
        Host.record("cdm_electronic_rec_deal", "id", 1L, "billno", "D1", "company", 10L);
        Host.record("cdm_electronic_rec_deal", "id", 2L, "billno", "D2", "company", 10L);
        log1 = log("D1", 10L);
        log("D1", 11L);
        log("D2", 10L);
    }

    /**
     * Saves a log with a single entry row, so the key returned is the one the list offers.
     */
    private static Object log(String billNo, long org) {
        DynamicObject log = Host.record("bei_banklog");
        DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
        row.set("e_billnumber", billNo);
        row.set("e_billtype", "cdm_electronicbill");
        row.set("e_billorg", org);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getPkValue();
    }

    @Test
    void oneChosenBillOpensItsOwnBankLog() {
        FormView list = Host.openList("cdm_electronic_rec_deal");
        list.selectRows(1L);
        list.clickItem("showbanklog", null);
        ListShowParameter shown = (ListShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("bei_banklog", shown.getBillFormId());
        // The D1 log under org 11 and the D2 log are both left out.
        assertEquals(Collections.singletonList(log1), FormView.offered(shown));
        assertEquals("D1", shown.getCustomParam("trackBillNo"));
    }

    @Test
    void dealListAsksForOneRow() {
        FormView list = Host.openList("cdm_electronic_rec_deal");
        list.clickItem("showbanklog", null);
        // No selection and two rows each give a message, and neither opens a form.
        assertEquals("请选择要执行的数据。", list.lastMessage());
        list.selectRows(1L, 2L);
        list.clickItem("showbanklog", null);
        assertEquals("请选择单条数据进行处理。", list.lastMessage());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void holdingQueryOpensWholeLogOfFilteredCompanies() {
        Host.record("cdm_electronic_rec_query", "id", 5L, "company", 10L);
        FormView list = Host.openList("cdm_electronic_rec_query");
        list.search(Collections.singletonMap("company.id", Arrays.asList("10")));
        list.selectRows(5L);
        list.clickItem("showbanklog", null);
        ListShowParameter shown = (ListShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("bei_banklog", shown.getBillFormId());
        // No filter is set, so the whole log is listed; the searched companies go in companyIdList
        // as strings.
        assertNull(shown.getListFilterParameter().getFilter());
        assertEquals(Arrays.asList("10"), shown.getCustomParam("companyIdList"));
        assertEquals("queryNoteDetail_hold", shown.getCustomParam("bankLogType"));
    }
}
