/*
 * Tests the bill pool list, which shows pools both in a grid (billlistap) and as cards
 * (cardbilllist). The grid shows pools of granted companies unless the list is opened with one of
 * two custom parameters. Cards follow the grid, the first card gets focus, clicking a card narrows
 * the grid, and card delete, disable and enable act on the selected card. setUp seeds orgs 10 to
 * 12 and banks 20 and 21, grants 10 and 11, and creates pools for each org.
 */
package kd.tmc.cdm.formplugin.billpool;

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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BillPoolListTest {
    /**
     * Pks of the pools for orgs 10, 11 and 12, compared against list rows in order.
     */
    private Object pool10;
    private Object pool11;
    private Object pool12;

    @BeforeEach
    void setUp() {
        Host.reset();
        for (long org = 10; org <= 12; org++) {
            Host.record("bos_org", "id", org, "name", "org" + org);
        }
        Host.record("bd_finorginfo", "id", 20L, "name", "bank20");
        Host.record("bd_finorginfo", "id", 21L, "name", "bank21");
        Host.grant(1L, "cdm", "cdm_billpool", "47150e89000000ac", 10L, 11L);
        pool10 = Host.record("cdm_billpool", "name", "p10", "company", 10L, "bank", 20L).getPkValue();
        pool11 = Host.record("cdm_billpool", "name", "p11", "company", 11L, "bank", 20L).getPkValue();
        // The pool for org 12 is not granted but gets an entry row for granted org 11. It still
        // stays out of the default grid, so an entry company alone does not bring a pool in.
        DynamicObject foreign = Host.record("cdm_billpool", "name", "p12", "company", 12L, "bank", 21L);
        foreign.getDynamicObjectCollection("entryentity").addNew().set("e_company", DataStore.find("bos_org", 11L));
        // The entry row is added after the record was created, so the record is saved again to
        // store it.
        SaveServiceHelper.save(new DynamicObject[]{foreign});
        pool12 = foreign.getPkValue();
    }

    /**
     * Pks of a list control's rows, in display order.
     */
    private static List<Object> pks(BillList list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Opens the list through a bos_list parameter for cdm_billpool with one custom parameter set,
     * the way another form would open it.
     */
    private static FormView openList(String param, Object value) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cdm_billpool");
        parameter.setCustomParam(param, value);
        return Host.open(parameter, null);
    }

    @Test
    void gridListsPoolsOfAuthorisedCompanies() {
        FormView list = Host.openList("cdm_billpool");
        assertEquals(Arrays.asList(pool10, pool11), pks(list.getControl("billlistap")));
        // With isFromCommonFilterColumn true, or isfrompoolselect "1", all three pools are listed,
        // including the ungranted one.
        assertEquals(Arrays.asList(pool10, pool11, pool12), pks(openList("isFromCommonFilterColumn", true).getControl("billlistap")));
        assertEquals(Arrays.asList(pool10, pool11, pool12), pks(openList("isfrompoolselect", "1").getControl("billlistap")));
    }

    @Test
    void companyAndBankFiltersOfferAuthorisedPoolsOnce() {
        FormView list = Host.openList("cdm_billpool");
        List<FilterColumn> columns = list.getFilterColumns();
        // The company choices are the granted orgs as strings. Bank 20 appears once although both
        // granted pools use it, and bank 21 is left out because only the ungranted pool uses it.
        assertEquals(Arrays.asList("10", "11"), values(columns.get(0).getComboItems()));
        assertEquals(Collections.singletonList("20"), values(columns.get(1).getComboItems()));
        assertEquals("bank20", columns.get(1).getComboItems().get(0).getCaption().toString());
    }

    private static List<String> values(List<ComboItem> items) {
        return items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void cardsFollowTheGridAndSelectTheFirst() {
        FormView list = Host.openList("cdm_billpool");
        BillList cards = list.getControl("cardbilllist");
        assertEquals(Arrays.asList(pool10, pool11), pks(cards));
        // The first card gets focus when the list opens.
        assertEquals(pool10, cards.getFocusRowPkId());
    }

    @Test
    void cardClickNarrowsTheGrid() {
        FormView list = Host.openList("cdm_billpool");
        // Clicking card 1 (pool11) narrows the grid to that pool, while the cards still show both
        // pools.
        list.clickRow("cardbilllist", 1);
        BillList grid = list.getControl("billlistap");
        assertEquals(Collections.singletonList(pool11), pks(grid));
        assertEquals(Arrays.asList(pool10, pool11), pks(list.getControl("cardbilllist")));
    }

    @Test
    void cardNameHyperlinkNarrowsTheGridAndOpensThePool() {
        FormView list = Host.openList("cdm_billpool");
        // The number hyperlink narrows the grid but opens no form. The name hyperlink (next step)
        // also opens the pool in edit status.
        list.clickHyperlink("cardbilllist", "number", 1);
        assertEquals(Collections.singletonList(pool11), pks(list.getControl("billlistap")));
        assertNull(list.lastShownForm());

        list.clickHyperlink("cardbilllist", "name", 0);
        assertEquals(Collections.singletonList(pool10), pks(list.getControl("billlistap")));
        BillShowParameter shown = (BillShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("cdm_billpool", shown.getFormId());
        assertEquals(pool10, shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
    }

    @Test
    void searchAndRefreshResetTheCardSelection() {
        FormView list = Host.openList("cdm_billpool");
        BillList cards = list.getControl("cardbilllist");
        // Card 1 is selected, yet refresh moves the focus back to the first card.
        cards.selectRows(1);
        list.runOperation("refresh");
        assertEquals(pool10, cards.getFocusRowPkId());

        // Searching by company 11 narrows both grid and cards, and the focus moves to the first
        // remaining card.
        list.search(Collections.singletonMap("company.id", Collections.singletonList(11L)));
        assertEquals(Collections.singletonList(pool11), pks(list.getControl("billlistap")));
        assertEquals(Collections.singletonList(pool11), pks(cards));
        assertEquals(pool11, cards.getFocusRowPkId());
    }

    @Test
    void cardDeleteAsksFirstAndDeletesOnYes() {
        FormView list = Host.openList("cdm_billpool");
        list.clickRow("cardbilllist", 1);
        list.runOperation("carddelete");
        // Delete asks for confirmation first. No keeps the record, and Yes deletes it and shows
        // the success message.
        assertEquals("删除当前记录后，将无法恢复，确认要删除当前记录吗？", list.getConfirms().get(0).message);
        list.answer(MessageBoxResult.No);
        assertNotNull(DataStore.find("cdm_billpool", pool11));

        list.runOperation("carddelete");
        list.answer(MessageBoxResult.Yes);
        assertNull(DataStore.find("cdm_billpool", pool11));
        assertEquals("删除成功。", list.lastMessage());
    }

    @Test
    void cardOperationsNeedASelectedCard() {
        FormView list = Host.openList("cdm_billpool");
        BillList cards = list.getControl("cardbilllist");
        // With no card selected, delete and disable show no confirmation and no message, and leave
        // enable at "1".
        cards.clearSelection();
        list.runOperation("carddelete");
        list.runOperation("carddisable");
        assertTrue(list.getConfirms().isEmpty());
        assertTrue(list.getMessages().isEmpty());
        assertEquals("1", DataStore.find("cdm_billpool", pool10).getString("enable"));
    }

    @Test
    void cardDisableAndEnable() {
        FormView list = Host.openList("cdm_billpool");
        list.clickRow("cardbilllist", 1);
        list.runOperation("carddisable");
        // The enable field is stored as the string "0" or "1".
        assertEquals("0", DataStore.find("cdm_billpool", pool11).getString("enable"));
        assertEquals("禁用成功。", list.lastMessage());
        list.runOperation("cardenable");
        assertEquals("1", DataStore.find("cdm_billpool", pool11).getString("enable"));
        assertEquals("启用成功。", list.lastMessage());
    }
}
