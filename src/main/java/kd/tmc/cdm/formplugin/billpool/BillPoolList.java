/*
 * List plugin for bill pools that shows two linked lists: a card list and a detail grid. setFilter
 * limits the grid to pools whose company lies in the user's authorized organizations; for
 * common-filter templates, a pool also qualifies through an authorized entry company.
 * filterContainerInit fills the company and bank filter drop-downs from the same authorized pools.
 * After each bind, the card list is re-filtered to the ids currently in the grid. Clicking a card
 * narrows the grid to that one pool, and afterBindData tells the two cases apart by the presence
 * of an id filter. Card delete, disable and enable act on the first selected card, and delete goes
 * through a confirmation callback.
 */
package kd.tmc.cdm.formplugin.billpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * <p>票据池列表界面插件</p>
 */
public class BillPoolList extends AbstractTmcBillBaseList {

    /**
     * Callback id that links the delete confirmation shown in afterDoOperation to the handler in
     * confirmCallBack.
     */
    public static final String DELETE_CONFIRM_ACTION = "deleteConfirmAction";
    /**
     * Control keys of the detail grid and the card list; registerListener and afterBindData do
     * nothing when either control is missing.
     */
    public static final String BILLLISTAP = "billlistap";
    public static final String CARDBILLLIST = "cardbilllist";
    /**
     * Resource project name passed to ResManager when loading the localized messages.
     */
    public static final String TMC_CDM_FORMPLUGIN = "tmc-cdm-formplugin";

    private static final Log log = LogFactory.getLog(BillPoolList.class);

    private Set<Long> bankIdSet = new HashSet<>(64);

    @Override
    public void setFilter(SetFilterEvent e) {
        log.info("setFilter start");
        List<QFilter> filterList = new ArrayList<>();
        //从票据池选择界面跳转而来，不需要设置默认过滤
        Object isfrompoolselect = this.getView().getFormShowParameter().getCustomParam("isfrompoolselect");
        // Any non-empty value counts, and the early return adds no authorization filter at all to
        // the grid.
        if(EmptyUtil.isNoEmpty(isfrompoolselect)){
            return;
        }
        // One lookup serves both the company condition and the optional entry-company alternative.
        List<Long> authCompanyOrgId = getAuthorizedBankOrgId();
        // 权限内的组织
        QFilter filter = new QFilter("company","in",authCompanyOrgId);

        //是否使用自定义模版
        Object isFromCommonFilterColumn = this.getView().getFormShowParameter().getCustomParam("isFromCommonFilterColumn");
        // When present, the custom parameter is cast directly to boolean. With true, a pool
        // matches if either its header company or any entry company is authorized; e.g. a pool
        // with unauthorized header company 10 but authorized entry company 11 is still listed.
        if (isFromCommonFilterColumn != null && (boolean)isFromCommonFilterColumn) {
            filter.or("entryentity.e_company","in",authCompanyOrgId);
        }

        filterList.add(filter);
        e.getCustomQFilters().addAll(filterList);
        log.info("setFilter end");
    }

    /**
     * Resolves the organization ids the current user may access for cdm_billpool in this form's
     * application and logs them as JSON; setFilter and filterContainerInit both use it.
     */
    private List<Long> getAuthorizedBankOrgId() {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = getView().getFormShowParameter().getAppId();
        //权限内的组织
        List<Long> accountList = TmcOrgDataHelper.getAuthorizedBankOrgId(
                userId, appId, "cdm_billpool", "47150e89000000ac");
        log.info("accountList is:"+ SerializationUtils.toJsonString(accountList));
        return accountList;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lists must exist; otherwise no card listeners are registered.
        BillList billListap = this.getControl(BILLLISTAP);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        if (billListap == null) {
            return;
        }
        if (cardBillList == null) {
            return;
        }
        // Clicking a card narrows the grid to that single pool by id. afterBindData later detects
        // this id filter, so it does not re-filter the cards in response.
        cardBillList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListSelectedRow selectedCard =  evt.getCurrentListSelectedRow();
                if (selectedCard != null) {
                    Object primaryKey = selectedCard.getPrimaryKeyValue();//选定行的主键值
                    billListap.setFilter(new QFilter("id", "=", primaryKey));
                    //清除选择记录
                    billListap.clearSelection();
                    billListap.refresh();
                }
            }

        });
        // 注册卡片列表的超链接单击事件
        cardBillList.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            // The grid is narrowed to the focused card for any hyperlink field, but only the name
            // field opens the pool in a new main tab in edit mode.
            Object selectRowPkValue = ((BillList)hyperLinkClickEvent.getSource()).getFocusRowPkId();
            billListap.setFilter(new QFilter("id", "=", selectRowPkValue));
            billListap.refresh();
            if ("name".equals(fieldName)) {
                showParameter.setFormId("cdm_billpool");
                showParameter.setAppId("cdm");
                showParameter.setPkId(selectRowPkValue);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            }
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The authorized ids are loaded on the first company or bank column met and reused for the
        // other. If the lookup comes back empty, it is tried again at the next such column.
        List<Long> authorizedBankOrgId = new ArrayList<>(64);
        // 只对票据池的“企业”和“银行”过滤进行权限过滤，它们的fieldName以“bank.”和“company.”为前缀
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // 以下只获取权限内的“企业”和“银行”
            if (EmptyUtil.isEmpty(authorizedBankOrgId) && (fieldName.startsWith("company.") || fieldName.startsWith("bank."))) {
                authorizedBankOrgId = getAuthorizedBankOrgId();
            }
            if (fieldName.startsWith("company.")) {
                // 查询权限内的票据池数据
                QFilter filter = new QFilter("company", "in", authorizedBankOrgId);
                // At most 20 pools are read, so the drop-down can list fewer companies than the
                // user is authorized for.
                DynamicObjectCollection orgDataSet = QueryServiceHelper.query("cdm_billpool", "company,company.name",
                        filter.toArray(), null, 20);

                if (EmptyUtil.isNoEmpty(orgDataSet)) {
                    List<ComboItem> companyItems = new ArrayList<>(10);
                    Set<Long> hasMatchCompanyIdSet = new HashSet<>(20);
                    for (DynamicObject billPool : orgDataSet) {
                        long companyId = billPool.getLong("company");
                        // Set.add returns false for a company already seen, so several pools of
                        // one company give a single item; e.g. pools for companies 5, 5 and 7
                        // yield items 5 and 7.
                        if (hasMatchCompanyIdSet.add(companyId)) {
                            String companyName = billPool.getString("company.name");
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(companyName));
                            item.setValue(String.valueOf(companyId));
                            companyItems.add(item);
                        }
                    }
                    // Items are replaced only when at least one pool is found; otherwise the
                    // column keeps the items it already had.
                    commonFilterColumn.setComboItems(companyItems);
                }
            }

            if (fieldName.startsWith("bank.")) {
                // 查询权限内的票据池数据
                QFilter filter = new QFilter("company", "in", authorizedBankOrgId);
                // Bank options come from the pools of authorized companies, not from an
                // authorization check on the bank itself. The same 20-row limit and de-duplication
                // apply as for the company column.
                DynamicObjectCollection bankDataSet = QueryServiceHelper.query("cdm_billpool", "bank,bank.name",
                        filter.toArray(), null, 20);

                if (EmptyUtil.isNoEmpty(bankDataSet)) {
                    List<ComboItem> bankItems = new ArrayList<>(10);
                    Set<Long> hasMatchBankIdSet = new HashSet<>(20);
                    for (DynamicObject billPool : bankDataSet) {
                        long bankId = billPool.getLong("bank");
                        if (hasMatchBankIdSet.add(bankId)) {
                            String bankName = billPool.getString("bank.name");
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(bankName));
                            item.setValue(String.valueOf(bankId));
                            bankItems.add(item);
                        }
                    }
                    commonFilterColumn.setComboItems(bankItems);
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Same guard as registerListener: without both lists there is nothing to keep in step.
        BillList billListap = this.getControl(BILLLISTAP);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        if (billListap == null) {
            return;
        }
        if (cardBillList == null) {
            return;
        }
        // Collects the property names of the grid's current filters, so a refresh caused by a card
        // click can be recognized.
        List<String> propertyList = getFilterProperties(e);
        log.info("propertyList is:"+SerializationUtils.toJsonString(propertyList));
        // 增加根据id过滤的单据，只可能是点击某一张卡片的情况，此时右边列表无需联动变动 ， 直接返回。
        if (propertyList.contains("id")) {
            return;
        }
        // In every other case the cards follow the grid. They are filtered to the primary keys of
        // all rows in the grid's current list, and then the first card is selected.
        Object[] primaryKeyValues = billListap.getCurrentListAllRowCollection().getPrimaryKeyValues();
        log.info("primaryKeyValues is:" + SerializationUtils.toJsonString(primaryKeyValues));
        cardBillList.setFilter(new QFilter("id","in",primaryKeyValues));
        cardBillList.refresh();
        cardBillList.selectRows(0);
    }
    /**
     * Returns an empty list when the event source is not a BillList or has no filter parameter.
     * The model is cast to ListModel to reach getFilterParameter.
     */
    private List<String> getFilterProperties(EventObject e) {
        List<String> propertyList = new ArrayList<>();
        if (e.getSource() instanceof BillList) {
            IListModel listModel = ((BillList) e.getSource()).getListModel();
            FilterParameter filterParameter = ((ListModel) listModel).getFilterParameter();
            if (filterParameter != null) {
                List<QFilter> qFilters = filterParameter.getQFilters();
                propertyList = qFilters.stream().map(QFilter::getProperty).collect(Collectors.toList());
            }
        }
        return propertyList;
    }
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        log.info("filterContainerSearchClick start:");
        // After the search runs, any card selection is dropped and the first card is selected.
        super.filterContainerSearchClick(args);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        if (Objects.nonNull(cardBillList)) {
            cardBillList.clearSelection();
            cardBillList.selectRows(0);
        }
        log.info("filterContainerSearchClick end:");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();

        // A refresh starts with no card selected; confirmCallBack's own refresh also comes through
        // here.
        if(StringUtils.equals("refresh", formOperate.getOperateKey())) {
            BillList cardBillList = this.getControl(CARDBILLLIST);
            cardBillList.clearSelection();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        BillList billListap = this.getControl(BILLLISTAP);
        // The selection is read once and shared by the three card operations; each returns quietly
        // when no card is selected.
        ListSelectedRowCollection selectedRows = cardBillList.getSelectedRows();
        if (Objects.equals(evt.getOperateKey(), "carddelete")) {
            // 删除当前记录后，将无法恢复，确认要删除当前记录吗？
            if(CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            // Nothing is deleted here; the delete waits for the Yes answer in confirmCallBack
            // under DELETE_CONFIRM_ACTION.
            this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "BillPoolList_0", TMC_CDM_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(DELETE_CONFIRM_ACTION, this));
        }

        else if (Objects.equals(evt.getOperateKey(), "carddisable")) {
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            // Only the first selected card is disabled. Both lists are refreshed and a success
            // notice shown only when the operation succeeds; on failure this handler shows
            // nothing.
            OperationResult disableResult = TmcOperateServiceHelper.execOperate("disable",
                    "cdm_billpool", new Object[]{selectedRows.get(0).getPrimaryKeyValue()}, OperateOption.create());
            if (disableResult.isSuccess()) {
                //刷新
                billListap.refresh();
                cardBillList.refresh();
                //禁用成功
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BillPoolList_1", TMC_CDM_FORMPLUGIN, new Object[0]));
            }
        } else if (Objects.equals(evt.getOperateKey(), "cardenable")) {
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            // Mirrors the disable branch, using the enable operation instead.
            OperationResult enableResult = TmcOperateServiceHelper.execOperate("enable",
                    "cdm_billpool", new Object[]{selectedRows.get(0).getPrimaryKeyValue()}, OperateOption.create());
            if (enableResult.isSuccess()) {
                //刷新
                billListap.refresh();
                cardBillList.refresh();
                //启用成功
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BillPoolList_2", TMC_CDM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer other than Yes, or a different callback id, leaves the data unchanged.
        if (StringUtils.equals(callBackId, DELETE_CONFIRM_ACTION) && MessageBoxResult.Yes == result) {
            BillList cardBillList = this.getControl(CARDBILLLIST);
            // The card selection is read again when the user answers, so the first card selected
            // at that moment is the one deleted.
            Object primaryKeyValue = cardBillList.getSelectedRows().get(0).getPrimaryKeyValue();
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete",
                    "cdm_billpool", new Object[]{primaryKeyValue}, OperateOption.create());
            if (operationResult.isSuccess()) {
                //刷新
                this.getView().invokeOperation("refresh");
                cardBillList.refresh();
                cardBillList.selectRows(0);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BillPoolList_3", TMC_CDM_FORMPLUGIN, new Object[0]));
            }
        }
    }
}
