/*
 * Exercises the draft detail list, a bos_list showing cdm_draftdetail rows, against records seeded
 * in the dev host. It covers filter presets taken from the opener, status choices that switch with
 * rptype, rows and company choices limited to the user's authorised orgs, the claim-notice
 * hyperlink, and the trade amount column with its total. setUp seeds one fixture that every test
 * opens through open, then reads rows through ids and filter columns through column.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

class BillDetailListTest {
    /**
     * Permission item id passed to Host.grant for cdm_draftdetail.
     */
    private static final String PERM = "47150e89000000ac";
    /**
     * Keys of the payable and receivable bills. Their draft detail rows reuse these keys through
     * the id field, so a grid row key equals the bill key.
     */
    private Object pay;
    private Object rec;

    @BeforeEach
    void setUp() {
        Host.reset();
        // Orgs 10 to 12 exist, but user 1 is granted only 10 and 11, so the third draft detail
        // row, in org 12, is expected to stay out of every grid.
        for (long org = 10; org <= 12; org++) {
            Host.record("bos_org", "id", org, "name", "org" + org);
        }
        Host.grant(1L, "cdm", "cdm_draftdetail", PERM, 10L, 11L);
        Object limit = Host.record("cfm_creditlimit").getPkValue();
        // The payable bill carries a credit limit and paybilltype guarantee, and the receivable
        // bill carries claim notice CN1. These feed the credit, surety and hyperlink tests.
        pay = Host.record("cdm_payablebill", "rptype", "paybill", "creditlimit", limit, "paybilltype", "guarantee").getPkValue();
        rec = Host.record("cdm_receivablebill", "rptype", "receivebill", "claimnoticebillno", "CN1").getPkValue();
        Host.record("cdm_draftdetail", "id", pay, "rptype", "paybill", "company", 11L);
        Host.record("cdm_draftdetail", "id", rec, "rptype", "receivebill", "company", 10L, "claimnoticebillno", "CN1");
        Host.record("cdm_draftdetail", "rptype", "receivebill", "company", 12L);
    }

    private FormView open(String key, Object value) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cdm_draftdetail");
        if (key != null) {
            parameter.setCustomParam(key, value);
        }
        return Host.open(parameter, null);
    }

    /**
     * Keys of the rows the grid currently holds, which after setPageSize is only the current page.
     */
    private static List<Object> ids(FormView view) {
        return ((BillList) view.getControl("billlistap")).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static FilterColumn column(FormView view, String field) {
        return view.getFilterColumns().stream().filter(c -> c.getFieldName().equals(field)).findFirst().get();
    }

    private static List<String> statusItems(FormView view) {
        return column(view, "draftbillstatus").getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    @Test
    void filtersArePresetFromOpenersFilterMap() {
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("company", new JSONArray(Collections.singletonList("org10")));
        filterMap.put("rptype", "paybill");
        // The company name and rptype become presets, but the bizdate range does not: its default
        // values come back as a single empty string.
        filterMap.put("bizdate", new JSONArray(Arrays.asList("2026-01-01", "2026-12-31")));
        FormView view = open("filterMap", filterMap);
        assertEquals("org10", column(view, "company.name").getDefaultValue());
        assertEquals(Collections.singletonList("paybill"), column(view, "rptype").getDefaultValues());
        assertEquals(Collections.singletonList(""), column(view, "bizdate").getDefaultValues());
    }

    @Test
    void statusChoicesFollowDraftKind() {
        FormView view = open(null, null);
        List<String> receivable = Arrays.asList("registered", "endorsed", "discounted", "collected", "pledged", "collocated");
        assertEquals(receivable, statusItems(view));
        assertEquals("", column(view, "company.name").getDefaultValue());
        // Searching with rptype paybill narrows the status combo to two items, and searching with
        // receivebill restores the six receivable ones, so the combo is rebuilt on each search.
        view.search(Collections.singletonMap("rptype", Collections.singletonList("paybill")));
        assertEquals(Arrays.asList("registered", "payoffed"), statusItems(view));
        assertEquals("已兑付", column(view, "draftbillstatus").getComboItems().get(1).getCaption().toString());
        view.search(Collections.singletonMap("rptype", Collections.singletonList("receivebill")));
        assertEquals(receivable, statusItems(view));
    }

    @Test
    void rowsLimitedToMainOrgFilterOrAuthorisedOrgs() {
        FormView view = open(null, null);
        // Without a company filter, the rows come only from the authorised orgs 10 and 11, in
        // insertion order pay then rec. The org 12 row is dropped.
        assertEquals(Arrays.asList(pay, rec), ids(view));
        view.search(Collections.singletonMap("company", Collections.singletonList(10L)));
        assertEquals(Collections.singletonList(rec), ids(view));
    }

    @Test
    void companyFilterAndPickerOfferAuthorisedOrgsOnly() {
        FormView view = open(null, null);
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId("bos_org");
        // The company column's own QFilters, applied to a bos_org picker, admit only the
        // authorised orgs, matching the F7 that the filter opens.
        picker.getListFilterParameter().setQFilters(column(view, "company.name").getQFilters());
        assertEquals(Arrays.asList(10L, 11L), FormView.offered(picker));
        assertEquals(Arrays.asList(10L, 11L), FormView.offered(view.openFilterF7("company.name")));
    }

    @Test
    void claimNoticeLinkOpensClaimBill() {
        FormView view = open(null, null);
        // Row 1 is rec, with claim notice CN1. While no cas_claimcenterbill has billno CN1, the
        // click shows nothing. Once such a bill exists, the click opens it by key in view status.
        view.clickHyperlink("billlistap", "claimnoticebillno", 1);
        assertNull(view.lastShownForm());
        Object claim = Host.record("cas_claimcenterbill", "billno", "CN1").getPkValue();
        view.clickHyperlink("billlistap", "claimnoticebillno", 1);
        BillShowParameter shown = (BillShowParameter) view.lastShownForm().getFormShowParameter();
        assertEquals("cas_claimcenterbill", shown.getFormId());
        assertEquals(claim, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void tradeAmountColumnOnlyWhenOpenerPassesAmounts() {
        assertFalse(open(null, null).isVisible("biztradeamount"));
        // Even an empty amount map shows the column, so visibility depends on the parameter being
        // passed, not on its contents.
        assertTrue(open("draftBillDetailMap", new HashMap<Long, BigDecimal>()).isVisible("biztradeamount"));
    }

    @Test
    void pageShowsCreditSuretyAndTradeAmountWithItsTotal() {
        // Only the unreleased credit use (isrelease 0, 300) counts toward amountofcredit; the
        // released 999 is left out.
        Host.record("cfm_credituse", "sourcebillid", pay, "isrelease", "1", "realamt", new BigDecimal("999"));
        Host.record("cfm_credituse", "sourcebillid", pay, "isrelease", "0", "realamt", new BigDecimal("300"));
        DynamicObject surety = Host.record("fbd_suretybill", "surplusamount", new BigDecimal("40"));
        surety.getDynamicObjectCollection("entry").addNew().set("debtbillid", pay);
        // Saving the surety after adding its entry stores the debtbillid link, which gives pay a
        // remaining surety of 40.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{surety});
        Map<Long, BigDecimal> amounts = new HashMap<>();
        amounts.put((Long) pay, new BigDecimal("30"));
        amounts.put((Long) rec, new BigDecimal("50"));
        // The 1000 belongs to a new org 12 row that the user cannot see, so the total is 30 + 50 =
        // 80.
        amounts.put((Long) Host.record("cdm_draftdetail", "rptype", "receivebill", "company", 12L).getPkValue(), new BigDecimal("1000"));
        FormView view = open("draftBillDetailMap", amounts);
        BillList grid = view.getControl("billlistap");
        DynamicObject row = grid.getRows().get(0);
        assertEquals(new BigDecimal("300"), row.getBigDecimal("amountofcredit"));
        assertEquals(new BigDecimal("40"), row.getBigDecimal("suretyremainamount"));
        assertEquals(new BigDecimal("30"), row.getBigDecimal("biztradeamount"));
        assertEquals(new BigDecimal("50"), grid.getRows().get(1).getBigDecimal("biztradeamount"));
        assertEquals(new BigDecimal("80"), tradeAmountTotal(grid));
        // With one row per page the grid holds only pay, yet the total stays 80. The summary
        // therefore covers all filtered rows rather than just the page, and filtering to org 10
        // drops it to 50.
        grid.setPageSize(1);
        assertEquals(Collections.singletonList(pay), ids(view));
        assertEquals(new BigDecimal("80"), tradeAmountTotal(grid));
        view.search(Collections.singletonMap("company", Collections.singletonList(10L)));
        assertEquals(new BigDecimal("50"), tradeAmountTotal(grid));
    }

    /**
     * Reads the biztradeamount summary from the grid's query result; get throws if no such summary
     * exists.
     */
    private static Object tradeAmountTotal(BillList grid) {
        return grid.getQueryResult().getSummaryResults().stream()
                .filter(s -> s.getFieldName().equals("biztradeamount")).findFirst().get().getNumberPrecision().getResult();
    }

    @Test
    void payableRowsAfterAReceivableRowGetCreditAndSurety() {
        Host.record("cfm_credituse", "sourcebillid", pay, "isrelease", "0", "realamt", new BigDecimal("300"));
        // Deleting and re-adding pay's detail row moves it after rec in list order. The test then
        // checks that a payable row at index 1, behind a receivable row, still gets its unreleased
        // credit of 300.
        DataStore.delete("cdm_draftdetail", pay);
        Host.record("cdm_draftdetail", "id", pay, "rptype", "paybill", "company", 11L);
        FormView view = open(null, null);
        BillList grid = view.getControl("billlistap");
        assertEquals(Arrays.asList(rec, pay), ids(view));
        assertEquals(new BigDecimal("300"), grid.getRows().get(1).getBigDecimal("amountofcredit"));
    }
}
