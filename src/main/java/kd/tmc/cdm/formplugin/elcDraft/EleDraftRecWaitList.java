/*
 * A list of electronic drafts waiting to be received. It limits rows to the receive-bill type and
 * a fixed set of ticket statuses, fills the options of the ticket-status and draft-account
 * filters, and acts on list operations after they run. Depending on the operation it opens a
 * status-change bill, the change-record list, the linked receivable bill or a modal company
 * picker. Changing the company takes two steps that share the page cache: afterDoOperation stores
 * the selected ids under "companyChangeRowIds" and opens the picker, and closedCallBack reads
 * those ids back, writes the chosen company and saves. Most paths end by clearing the selection of
 * "billlistap" and refreshing it.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fbp.service.ebservice.utils.JsonUtil;

import org.apache.commons.lang3.StringUtils;

public class EleDraftRecWaitList extends AbstractTmcBillBaseList {

    public static final int SIZE_DEFAUTLT = 6;

    /**
     * Operation key that afterDoOperation and closedCallBack both compare against.
     * showCompanyChangeView registers its close callback with the literal "companychange", so the
     * two values must stay equal or the picker's result is never handled.
     */
    private static final String OP_COMPANY_CHANGE = "companychange";

    /**
     * Both conditions are added to the event's filter list, so a row must have the receive-bill
     * type and one of the listed statuses. The "" and " " entries let rows with a blank status
     * through. The non-blank statuses are the same ones that buildTicketStatusComboItems offers,
     * so a status added in one place usually belongs in the other.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 只显示收款单制单的电子票据
        e.getQFilters().add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        // 票据状态为空或处于以下状态
        e.getQFilters().add(new QFilter("ticketstatus", "in", Arrays.asList("",
                " ",
                EleDraftBillStatusEnum.INVOICE.getValue(),
                EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.RECITE.getValue(),
                EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
                EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
                EleDraftBillStatusEnum.PLEDGE.getValue(),
                EleDraftBillStatusEnum.PLEDGESIGNED.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue(),
                EleDraftBillStatusEnum.PAYMENT.getValue(),
                EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),
                EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(),
                EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue())));


    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The columns are visited in order, and the draft-account column uses whatever company ids
        // were gathered before it. If no company column comes first, companyObjectIds is still the
        // empty list and the draft-account options are not limited by company.
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        List<Object> companyObjectIds = new ArrayList<>(SIZE_DEFAUTLT);
        while (iterator.hasNext()) {
            // Assumes every common filter column is a CommonFilterColumn. Any other type fails
            // with a ClassCastException.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) iterator.next();
            String fieldName = commonFilterColumn.getFieldName();
            if ("ticketstatus".equals(fieldName)) {
                commonFilterColumn.setComboItems(buildTicketStatusComboItems());
            }
            // Matching uses a substring of the field name, so any company sub-field column takes
            // this branch. The company ids come from the "company.id" control filter when it has
            // values; otherwise they come from the column's default values, and only if that list
            // is non-empty.
            if (fieldName.contains("company.")) {
                ControlFilter controlFilter = commonFilterColumn.getContext().getControlFiltersMap().get(String.join(".", "company", "id"));
                if (controlFilter != null && controlFilter.getValue() != null && controlFilter.getValue().size() > 0) {
                    companyObjectIds = controlFilter.getValue();
                } else {
                    List<Object> defaultValues = commonFilterColumn.getDefaultValues();
                    if (defaultValues.size() > 0) {
                        companyObjectIds = defaultValues;
                    }
                }
            }
            if (fieldName.contains("draftaccount.")) {
                // Empty values are removed and every remaining value is parsed from its string
                // form, so a non-numeric id throws NumberFormatException.
                List<Long> companyIds = companyObjectIds.stream().filter(o -> !ObjectUtils.isEmpty(o)).map(o -> ObjectUtils.isEmpty(o) ? null : Long.valueOf(Long.parseLong(o.toString()))).collect(Collectors.toList());
                commonFilterColumn.setComboItems(buildDraftAccountComboItems(companyIds));
            }
        }
    }

    /**
     * Returns one option per status, without the blank values that setFilter also allows. The
     * caption comes from the enum's name for that value, and the option value is the raw status
     * value.
     */
    private List<ComboItem> buildTicketStatusComboItems() {
        List<String> status = Arrays.asList(EleDraftBillStatusEnum.INVOICE.getValue(),
                EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.RECITE.getValue(),
                EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
                EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
                EleDraftBillStatusEnum.PLEDGE.getValue(),
                EleDraftBillStatusEnum.PLEDGESIGNED.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue(),
                EleDraftBillStatusEnum.PAYMENT.getValue(),
                EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),
                EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(),
                EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue());
        return status.stream().map(o -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(EleDraftBillStatusEnum.getByValue(o).getName()));
            item.setValue(o);
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Builds draft-account options from the default account of each cdm_electicdirconset record.
     * With an empty company list no company condition is built, and the filter array passed to
     * load holds null.
     */
    private List<ComboItem> buildDraftAccountComboItems(List<Long> companyIds) {
        QFilter qFilter = null;
        if (companyIds.size() > 0) {
            qFilter = new QFilter("company.id", "in", companyIds);
        }
        DynamicObject[] draftAccounts = BusinessDataServiceHelper.load("cdm_electicdirconset", "defaultaccount", new QFilter[]{qFilter});
        // Records whose default account has no id or no name are skipped. distinct() removes
        // duplicate accounts only as far as ComboItem's equals treats them as equal.
        return Arrays.stream(draftAccounts).filter(o -> !StringUtils.isEmpty(o.getString("defaultaccount.id")) && !StringUtils.isEmpty(o.getString("defaultaccount.name"))).map(o -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(o.getString("defaultaccount.name")));
            item.setValue(o.getString("defaultaccount.id"));
            return item;
        }).distinct().collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // Each operation key below is checked in turn. viewmodifyrecord on failure and
        // companychange on success return early; every other path reaches the clear-and-refresh at
        // the end.
        FormOperate formOperate = (FormOperate) event.getSource();
        OperationResult opResult = event.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        // 修改电票状态
        if ("modifyebstatus".equals(operateKey)) {
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            // Only the ids of rows that succeeded are passed on. When none succeeded, no bill is
            // opened and the list is simply refreshed.
            if (pkValues.size() > 0) {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("sourceIdList", pkValues);
                customParam.put("sourcetype", "cdm_electronic_sign_deal");
                param.put("customParam", customParam);
                param.put("formId", "cdm_ebstatuschange");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
            }
        }
        // 查看修改记录
        if ("viewmodifyrecord".equals(operateKey)) {
            // 判断是否成功，否则不进入后续逻辑
            if (!event.getOperationResult().isSuccess()) {
                return;
            }
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            // Only the first succeeded row is checked. The same filter, on
            // entryentity.billsourceid, is reused at the list below, so the opened list shows
            // exactly the change bills that made the exists check true.
            Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
            QFilter qFilter = new QFilter("entryentity.billsourceid", "=", pkValue);
            boolean isExistChangeBill = QueryServiceHelper.exists("cdm_ebstatuschange", new QFilter[]{qFilter});
            if (pkValues.size() > 0 && isExistChangeBill) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillFormId("cdm_ebstatuschange");
                List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
                qFiltersCol.add(qFilter);
                getView().showForm(showParameter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("没有修改记录", "EleDraftRecList_1", "tmc-cdm-formplugin", new Object[0]));
            }
        }
        // Only the first succeeded row is followed to its source.
        if ("signdealtrackdown".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
            DynamicObject electronicSignDeal = TmcDataServiceHelper.loadSingle(pkValue, "cdm_electronic_sign_deal", "id,sourceid");
            // A missing record, or a sourceid of zero or less, counts as having no linked bill and
            // shows a tip instead of opening a form.
            if (EmptyUtil.isEmpty(electronicSignDeal) || EmptyUtil.isEmpty(Long.valueOf(electronicSignDeal.getLong("sourceid"))) || electronicSignDeal.getLong("sourceid") <= 0L) {
                getView().showTipNotification(ResManager.loadKDString("没有联查数据。", "CdmBizResource_167", "tmc-cdm-common", new Object[0]));
            } else {
                // Opens the cdm_receivablebill whose primary key is the record's sourceid,
                // read-only, in a new main tab.
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setAppId("cdm");
                parameter.setFormId("cdm_receivablebill");
                parameter.setPkId(electronicSignDeal.getLong("sourceid"));
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        }
        // 重新选择公司
        if (OP_COMPANY_CHANGE.equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            // The ids of all succeeded rows are cached as JSON, but the picker is seeded with only
            // the first row's company and draft account.
            List<Object> successPkIds = event.getOperationResult().getSuccessPkIds();
            Object pkValue = successPkIds.get(0);
            DynamicObject electronicSignDeal = TmcDataServiceHelper.loadSingle(pkValue, "cdm_electronic_sign_deal", "id,company.id,draftaccount.id");
            // The picker opens only if that first row has both a company and a draft account. The
            // return then skips the refresh so the selection stays until closedCallBack saves. If
            // either value is empty, no picker opens and the code falls through to the refresh.
            if (EmptyUtil.isNoEmpty(electronicSignDeal) && EmptyUtil.isNoEmpty(electronicSignDeal.getLong("company.id")) && EmptyUtil.isNoEmpty(electronicSignDeal.getLong("draftaccount.id"))) {
                getPageCache().put("companyChangeRowIds", JsonUtil.toJson(successPkIds));
                showCompanyChangeView(electronicSignDeal.getLong("company.id"), electronicSignDeal.getLong("draftaccount.id"));
                return;
            }
        }
        // 清除行选择，刷新页面
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Runs only when the "existChangeBillConfirm" message gets Yes. The cached "successIds"
        // string is used directly as the primary key of the cdm_ebstatuschange bill to open. It is
        // removed afterwards, so a later confirmation cannot reopen the same bill.
        if ("existChangeBillConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String successString = getPageCache().get("successIds");
            BillShowParameter sp = new BillShowParameter();
            sp.setBillTypeId("cdm_ebstatuschange");
            sp.setFormId("cdm_ebstatuschange");
            sp.setPkId(successString);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(sp);
            getPageCache().remove("successIds");
            // 清除行选择，刷新页面
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the result of the company picker. The return value is cast to String; the
        // literal "null", or no cached row ids, means nothing is to be changed.
        if (OP_COMPANY_CHANGE.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if ("null".equals(returnData) || EmptyUtil.isEmpty(getPageCache().get("companyChangeRowIds"))) {
                return;
            }
            // A value that is not numeric throws NumberFormatException here, before any row is
            // changed.
            Long companyId = Long.parseLong(returnData);
            List changeRowIds = JsonUtil.fromJson(getPageCache().get("companyChangeRowIds"), List.class);
            if (EmptyUtil.isEmpty(changeRowIds)) {
                return;
            }
            // Every cached row gets the same company id and all rows are saved in one call. The
            // cache entry is removed and the list refreshed only when at least one row loaded;
            // otherwise the ids stay cached.
            DynamicObject[] electronicSignDeals = BusinessDataServiceHelper.load(changeRowIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
            if (electronicSignDeals != null && electronicSignDeals.length > 0) {
                Arrays.stream(electronicSignDeals).forEach(d -> d.set("company", companyId));
                SaveServiceHelper.save(electronicSignDeals);
                getPageCache().remove("companyChangeRowIds");
                // 清除行选择，刷新页面
                BillList billList = this.getControl("billlistap");
                billList.clearSelection();
                billList.refresh();
            }
        }

    }

    /**
     * Opens the picker as a modal form and passes both ids as strings in custom params. The
     * close-callback id must match OP_COMPANY_CHANGE for closedCallBack to apply the result.
     */
    private void showCompanyChangeView(Long companyId, Long accountId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cdm_elecsigndeal_orgchg");
        formShowParameter.getCustomParams().put("companyId", String.valueOf(companyId));
        formShowParameter.getCustomParams().put("accountId", String.valueOf(accountId));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "companychange"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

}
