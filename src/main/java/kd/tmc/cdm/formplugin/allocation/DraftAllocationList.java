/*
 * Controls the list of draft allocation bills. When the filter panel is set up, every common
 * filter column on a billpool field gets its choices from bill pools that already appear on
 * allocation bills. After any of three allocation operations finishes, showBill opens a new
 * cdm_draftallocation bill in a new main tab. The new bill carries the business type that matches
 * the operation key.
 */
package kd.tmc.cdm.formplugin.allocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftAllocateBizTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 票据调拨
 */
public class DraftAllocationList extends AbstractTmcBillBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for(FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only columns whose field path starts with billpool. get these choices; each such
            // column runs its own query.
            if(fieldName.startsWith("billpool.")) {
                // 组装 comboItem
                DynamicObjectCollection billPools = QueryServiceHelper.query("cdm_draftallocation", "billpool,billpool.name", new QFilter[]{new QFilter("billpool", "!=", 0)});
                if(EmptyUtil.isNoEmpty(billPools)) {
                    List<ComboItem> billPoolItems = new ArrayList<>(10);
                    Set<Long> hasMatchPoolIdSet = new HashSet<>(20);
                    // 组装 combo
                    for(DynamicObject billPool : billPools) {
                        long billPoolId = billPool.getLong("billpool");
                        // Set.add returns false for a pool that was already seen; for example,
                        // rows with pools 5, 5 and 7 give two choices.
                        if(hasMatchPoolIdSet.add(billPoolId)) {
                            String billPoolName = billPool.getString("billpool.name");
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(billPoolName));
                            // The choice value is the pool id as a string, and the caption is the
                            // pool name taken from the same row.
                            item.setValue(String.valueOf(billPoolId));
                            billPoolItems.add(item);
                        }
                    }
                    // Combo items are replaced only when the query finds rows; otherwise the
                    // column keeps its existing choices.
                    commonFilterColumn.setComboItems(billPoolItems);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Each of the three operation keys opens a new, empty bill tagged with its own business
        // type; any other key does nothing here.
        if("allocatedown".equals(operateKey)) {
            // 调拨去向
            showBill(DraftAllocateBizTypeEnum.ALLOCATE_DOWN, OperationStatus.ADDNEW, null);
        } else if ("allocateup".equals(operateKey)) {
            // 调拨来源
            showBill(DraftAllocateBizTypeEnum.ALLOCATE_UP, OperationStatus.ADDNEW, null);
        } else if ("allocate".equals(operateKey)) {
            // 票据调拨
            showBill(DraftAllocateBizTypeEnum.ALLOCATE, OperationStatus.ADDNEW, null);
        }
    }

    /**
     * 打开票据调拨单
     */
    private void showBill(DraftAllocateBizTypeEnum allocateBizTypeEnum, OperationStatus operationStatus, Object pkId) {
        // The business type goes in as the biztype custom parameter, and its name becomes the tab
        // caption; pkId is null for every new bill opened from this list.
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId("cdm");
        parameter.setStatus(operationStatus);
        parameter.setFormId("cdm_draftallocation");
        parameter.setCustomParam("biztype", allocateBizTypeEnum.getValue());
        parameter.setCaption(allocateBizTypeEnum.getName());
        parameter.setPkId(pkId);
        getView().showForm(parameter);
    }
}
