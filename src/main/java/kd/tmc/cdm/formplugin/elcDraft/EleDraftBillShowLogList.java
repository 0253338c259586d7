/*
 * Opens the bank log list (bei_banklog) from electronic draft list pages when "showbanklog" is
 * clicked. The selection is checked first. With a selected row on any list except the holding
 * query, the log list is filtered to that one bill; otherwise the whole log list opens, scoped to
 * the companies in the current list filter.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class EleDraftBillShowLogList extends AbstractTmcBillBaseList {
    @Override
    public void itemClick(ItemClickEvent evt) {
        BillList billList = this.getView().getControl("billlistap");
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows =  billList.getSelectedRows();
        String entityId = billList.getEntityId();
        // Nothing opens when checkSelectRow has already shown a tip about the selection.
        if ("showbanklog".equals(itemKey) && this.checkSelectRow(selectedRows,entityId)) {
            // The holding-query list always opens the full log list, even when a row is selected.
            if(selectedRows.size()>0 && !"cdm_electronic_rec_query".equals(entityId)){
                this.showBankLogListByOneBill(selectedRows.get(0),entityId);
            }else{
                this.showBankLogListByList(entityId);
            }

        }
    }

    private void showBankLogListByList (String entityId){
        ControlFilters controlFilters = this.getControlFilters();
        // The company ids come from the list's own filter and are passed as a custom parameter.
        // The holding query also adds a bank log type so the log page can narrow its entries.
        List<Object> companyIdList = controlFilters.getFilter("company.id");
        ListShowParameter sp = new ListShowParameter();
        sp.setBillFormId("bei_banklog");
        sp.getCustomParams().put("companyIdList", companyIdList);
        //持票查询
        if("cdm_electronic_rec_query".equals(entityId)){
            sp.getCustomParams().put("bankLogType", "queryNoteDetail_hold");
        }
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(sp);
    }

    private void showBankLogListByOneBill(ListSelectedRow selectedRow,String entityId){
        String billNo = selectedRow.getBillNo();
        Object id = selectedRow.getPrimaryKeyValue();
        // The company of the selected bill is read from the list entity. It is combined with the
        // bill number and the fixed bill type "cdm_electronicbill" to filter the log entries, and
        // the bill number is also passed as trackBillNo.
        DynamicObject bill = QueryServiceHelper.queryOne(entityId, "id,company.id", new QFilter[]{new QFilter("id", QCP.equals, id)});
        long companyId = bill.getLong("company.id");
        ListShowParameter sp = ShowFormHelper.createShowListForm("bei_banklog", false);
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        sp.getOpenStyle().setInlineStyleCss(null);
        //默认只加载该单据的银行日志
        sp.setFormId("bos_list");
        sp.getListFilterParameter().setFilter((new QFilter("entryentity.e_billnumber", QCP.equals, billNo)).and("entryentity.e_billtype", QCP.equals, "cdm_electronicbill")
                .and("entryentity.e_billorg", QCP.equals, companyId));
        sp.getCustomParams().put("trackBillNo", billNo);
        this.getView().showForm(sp);
    }

    /**
     * Having no selection is blocked only on the receive deal list. Rows are counted by distinct
     * primary key, so on the three deal lists two rows of the same bill, for example pks 5 and 5,
     * give a set of size 1 and pass, while pks 5 and 6 are rejected.
     */
    private boolean checkSelectRow(ListSelectedRowCollection selectedRows,String entityId) {
        Set<String> mustSelectOne = new HashSet(16);
        mustSelectOne.add("cdm_electronic_rec_deal");
        mustSelectOne.add("cdm_electronic_pay_deal");
        mustSelectOne.add("cdm_electronic_sign_deal");
        boolean checkResult = true;
        if (selectedRows.size() <= 0 && "cdm_electronic_rec_deal".equals(entityId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractTmcListPlugin_0", "tmc-fbp-formplugin", new Object[0]));
            checkResult = false;
        } else if (selectedRows.size() > 1 && mustSelectOne.contains(entityId)) {
            Set<Long> idSet = new HashSet(selectedRows.size());
            Iterator<ListSelectedRow> rowIterator = selectedRows.iterator();

            while(rowIterator.hasNext()) {
                ListSelectedRow row = rowIterator.next();
                idSet.add((Long)row.getPrimaryKeyValue());
            }

            if (idSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理。", "AbstractTmcListPlugin_1", "tmc-fbp-formplugin", new Object[0]));
                checkResult = false;
            }
        }

        return checkResult;
    }
}
