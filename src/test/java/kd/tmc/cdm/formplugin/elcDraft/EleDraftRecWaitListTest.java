/*
 * Checks the sign-deal list in its waiting-to-receive form: which rows it lists, its filters and
 * its row operations. setUp links company 10 to account 20, and company 11 to account 21, to no
 * account, and to account 20 again. It then records four deals that differ in rptype and
 * ticketstatus. Only deal 1 has an account and a source receivable.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EleDraftRecWaitListTest {
    private static final String DEAL = "cdm_electronic_sign_deal";
    private FormView list;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bos_org", "id", 10L);
        Host.record("bos_org", "id", 11L);
        Host.record("am_accountbank", "id", 20L, "name", "acct20");
        Host.record("am_accountbank", "id", 21L, "name", "acct21");
        Host.record("cdm_electicdirconset", "company", 10L, "defaultaccount", 20L);
        Host.record("cdm_electicdirconset", "company", 11L, "defaultaccount", 21L);
        // A setting with no default account, recorded so the account filter has a setting that
        // names no account.
        Host.record("cdm_electicdirconset", "company", 11L);
        Host.record("cdm_electicdirconset", "company", 11L, "defaultaccount", 20L);
        // Deal 2 has an empty ticketstatus and no account. Deal 3 is a pay bill, and deal 4 has an
        // unlisted status.
        Host.record(DEAL, "id", 1L, "rptype", "receivebill", "ticketstatus", "invoice", "company", 10L, "draftaccount", 20L, "sourceid", 77L);
        Host.record(DEAL, "id", 2L, "rptype", "receivebill", "ticketstatus", "", "company", 10L);
        Host.record(DEAL, "id", 3L, "rptype", "paybill", "ticketstatus", "invoice");
        Host.record(DEAL, "id", 4L, "rptype", "receivebill", "ticketstatus", "other");
        list = Host.openList(DEAL);
    }

    private List<Object> ids() {
        // Keys of the rows the list currently holds, in shown order.
        return list.getCurrentListAllRowCollection().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    private FilterColumn column(String field) {
        // The get() call throws if the list has no filter column for the field.
        return list.getFilterColumns().stream().filter(c -> c.getFieldName().equals(field)).findFirst().get();
    }

    @Test
    void listsOnlyReceivableRowsInWaitingStatuses() {
        // Deal 3 drops out by rptype and deal 4 by status, while deal 2 stays despite its empty
        // status.
        assertEquals(Arrays.asList(1L, 2L), ids());
    }

    @Test
    void filterOffersWaitingStatusesAndDirectConnectAccounts() {
        FilterColumn status = column("ticketstatus");
        // The status filter offers sixteen waiting statuses, and invoice comes first.
        assertEquals(16, status.getComboItems().size());
        assertEquals("invoice", status.getComboItems().get(0).getValue());
        assertEquals("出票登记待签收", status.getComboItems().get(0).getCaption().getLocaleValue());
        // Account 20 appears once although two settings name it, and the setting with no account
        // adds nothing.
        assertEquals(Arrays.asList("acct20", "acct21"), column("draftaccount.id").getComboItems().stream()
                .map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));
    }

    @Test
    void modifyEbStatusOpensNewChangeBill() {
        list.selectRows(1L);
        list.runOperation("modifyebstatus");
        FormView bill = list.lastShownForm();
        assertEquals("cdm_ebstatuschange", bill.getEntityId());
        Map<String, Object> params = bill.getFormShowParameter().getCustomParams();
        assertEquals(Collections.singletonList(1L), params.get("sourceIdList"));
        assertEquals(DEAL, params.get("sourcetype"));
    }

    @Test
    void viewModifyRecordOpensChangesOrSaysNone() {
        list.selectRows(1L);
        list.runOperation("viewmodifyrecord");
        assertEquals("没有修改记录", list.lastMessage());
        DynamicObject change = Host.record("cdm_ebstatuschange");
        change.getDynamicObjectCollection("entryentity").addNew().set("billsourceid", 1L);
        SaveServiceHelper.save(new DynamicObject[]{change});
        // A second change with no entry rows, so it refers to no deal and must not be offered.
        Host.record("cdm_ebstatuschange");
        list.selectRows(1L);
        list.runOperation("viewmodifyrecord");
        ListShowParameter shown = (ListShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("cdm_ebstatuschange", shown.getBillFormId());
        assertEquals(Collections.singletonList(change.getPkValue()), FormView.offered(shown));
    }

    @Test
    void trackDownOpensLinkedReceivableOrSaysNone() {
        Host.record("cdm_receivablebill", "id", 77L);
        list.selectRows(1L);
        list.runOperation("signdealtrackdown");
        BillShowParameter shown = (BillShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("cdm_receivablebill", shown.getFormId());
        // The linked receivable is found through deal 1's sourceid, 77.
        assertEquals(77L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        list.selectRows(2L);
        list.runOperation("signdealtrackdown");
        // Deal 2 has no sourceid, so the trackdown finds nothing and shows a message.
        assertEquals("没有联查数据。", list.lastMessage());
    }

    @Test
    void companyChangeSavesPickedCompanyOnChosenRows() {
        list.selectRows(2L);
        list.runOperation("companychange");
        // Deal 2 alone opens no picker.
        assertTrue(list.getShownForms().isEmpty());
        list.selectRows(1L, 2L);
        list.runOperation("companychange");
        FormView picker = list.lastShownForm();
        assertEquals("cdm_elecsigndeal_orgchg", picker.getFormShowParameter().getFormId());
        // The picker gets deal 1's company and account as strings.
        assertEquals("10", picker.getFormShowParameter().getCustomParam("companyId"));
        assertEquals("20", picker.getFormShowParameter().getCustomParam("accountId"));
        // The picked company id comes back as text and is saved on every chosen row, and the
        // selection is then cleared.
        picker.returnDataToParent("11");
        picker.close();
        assertEquals(11L, DataStore.load(DEAL, 1L).getLong("company.id"));
        assertEquals(11L, DataStore.load(DEAL, 2L).getLong("company.id"));
        assertNull(list.getCurrentSelectedRowInfo());
    }
}
