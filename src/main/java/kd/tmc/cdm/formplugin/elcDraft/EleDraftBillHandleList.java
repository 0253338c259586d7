/*
 * Implements the list page for electronic draft handling bills. It checks selected rows before
 * operations, and after operations it either starts a background query job or opens a modal reject
 * dialog. setFilter caches the list filters as serialized strings in the page cache. The
 * pending-sign query takes its bizdate range from getQFilterFromPagCache. Both query operations
 * build a parameter map from the control filters and hand it to startQueryTransDetailTask, which
 * dispatches a realtime job with a progress bar. Reject operations open cdm_electronic_reject with
 * a close callback, and closedCallBack then either runs receiveop or, for offline rejection,
 * updates the sign deal bills and linked receivable bills in one new transaction.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.cdm.business.service.ViewElectContractService;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能：电子票据明细列表
 */
public class EleDraftBillHandleList extends AbstractTmcBillBaseList {

    /**
     * Transaction codes removed from every interface type except "0" when interfaceTypeMap is
     * built. For example, with the default TRAN_TYPE list, interface type "1" gets 10, 18, 19, 20
     * and 21.
     */
    private Set<String> replyOldInterfaceTypeSet = Stream.of("02", "03").collect(Collectors.toSet());

    private static final Log logger = LogFactory.getLog(EleDraftBillHandleList.class);

    /**
     * Default transaction type codes, used for the pending-sign query when the trantype filter is
     * empty.
     */
    private final static List<String> TRAN_TYPE = Arrays.asList("02", "03", "10", "18", "19", "20", "21");

    /**
     * Default draft type codes, used for the pending-sign query when the drafttype filter is
     * empty.
     */
    private static final List<String> DRAFT_TYPES = Arrays.asList("AC01", "AC02", "AC99");

    /**
     * Runs the base filter setup first, so the cached list holds the final filters, including any
     * the superclass adds.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        cacheQFilter(e.getQFilters());
    }


    /**
     * The five resubmission operations need every selected row to be a failed, not-sent-back
     * record whose tradetype equals the operation key. viewcontract needs exactly one selected
     * row. Other keys pass through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "noteendorse":
            case "notediscount":
            case "removepledge":
            case "pledgenote":
            case "presentpayment":
                QFilter idsFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
                DynamicObject[] electronicBills = TmcDataServiceHelper.load("cdm_electronic_rec_deal",
                        "id,ebstatus,tradetype,backflag", new QFilter[]{idsFilter});
                for (DynamicObject electronicBill : electronicBills) {
                    String ebstatus = electronicBill.getString("ebstatus");
                    boolean backflag = electronicBill.getBoolean("backflag");
                    String tradetype = electronicBill.getString("tradetype");
                    // For example, a row with ebstatus BANK_FAIL, backflag false and tradetype
                    // "noteendorse" passes only for the noteendorse operation. Any other
                    // combination cancels the operation.
                    if (!(EbStatus.BANK_FAIL.getName().equals(ebstatus) && !backflag && operateKey.equals(tradetype))) {
                        getView().showTipNotification(ResManager.loadKDString("只有交易失败并未打回且操作类型与现在操作一致的才允许进行操作", "EleDraftRecList_3", "tmc-cdm-formplugin"));
                        args.setCancel(true);
                        // Stops at the first failing row, so one notification is shown and the
                        // whole operation is cancelled even if other rows would pass.
                        return;
                    }
                }
                break;
            case "viewcontract":
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Both no selection and multiple selection are rejected, because only one contract
                // can be opened.
                if (EmptyUtil.isEmpty(primaryKeyValues) || primaryKeyValues.length > 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作", "EleDraftRecList_4", "tmc-cdm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                ViewElectContractService viewElectContractService = new ViewElectContractService();
                // The operation is not cancelled here, so it continues after the contract view
                // opens.
                viewElectContractService.openEleContractById(getView(), primaryKeyValues[0]);
                break;
        }
    }

    /**
     * Serializes each filter to a string and stores the list as JSON under the page cache key
     * "qfilters". An empty filter list stores an empty JSON array.
     */
    private void cacheQFilter(List<QFilter> qFilterList) {
        List<String> qFilterStrList = new ArrayList<>(qFilterList.size());
        for (QFilter qFilter : qFilterList) {
            qFilterStrList.add(qFilter.toSerializedString());
        }
        getPageCache().put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {

        FormOperate formOperate = (FormOperate) event.getSource();
        event.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("opType", operateKey);

        // Offset in seconds applied to the end of the bizdate range. With -1, an end value of
        // 00:00:00 becomes 23:59:59 of the previous day.
        int second = -1;
        if ("querywaitingsign".equals(operateKey)) {
            //获取查询条件
            ControlFilters controlFilters = this.getControlFilters();
            List<?> companyIdList = controlFilters.getFilter("company.id");

            // A null list, an empty list or a blank first element all mean no company is chosen.
            // The query then stops without refreshing the list.
            if (companyIdList == null || companyIdList.size() == 0 || "".equals(companyIdList.get(0))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个资金组织获取待签收数据。", "EleDraftBillHandleList_6", "tmc-cdm-formplugin"));
                return;
            }
            // Only one company is accepted, so the account list below comes from one fund
            // organization's direct-connect settings.
            if (companyIdList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个资金组织获取待签收数据。", "EleDraftBillHandleList_7", "tmc-cdm-formplugin"));
                return;
            }

            // Comma-joined default account ids taken from the direct-connect configs of the
            // filtered companies. An empty string means none are configured.
            String account = this.getIdAccounts();
            logger.info("EleDraftBillHandleList.afterDoOperation getIdAccounts = {}", account);
            if (StringUtils.isEmpty(account)) {
                this.getView().showErrorNotification(ResManager.loadKDString("银企直连账号未维护", "EleDraftBillHandleList_3", "tmc-cdm-formplugin"));
                return;
            }

            String[] accounts = account.split(",");
            // Parses the ids back to Long; getIdAccounts produced them as decimal strings.
            List<Long> bankList = Arrays.stream(accounts).map(Long::valueOf).collect(Collectors.toList());
            List<?> draftAccountList = controlFilters.getFilter("draftaccount.id");
            logger.info("EleDraftBillHandleList.afterDoOperation draftAccountList size = {}", draftAccountList.size());
            // 银行账号过滤
            if (draftAccountList.size() > 0 && !"".equals(draftAccountList.get(0))) {
                bankList = bankList.stream()
                        .filter(bankId -> draftAccountList.contains(bankId.toString()))
                        .collect(Collectors.toList());
            }
            logger.info("EleDraftBillHandleList.afterDoOperation filter draftAccountList bankList = {}", bankList);

            //接口类型过滤
            List<?> interfaceTypeList = controlFilters.getFilter("interfacetype");
            // Maps each interface type value to the transaction codes queried for it.
            Map<String, List<String>> interfaceTypeMap = new HashMap<>(2);
            //交易类型过滤
            List<?> tranType = controlFilters.getFilter("trantype");
            List<String> tranTypeList;
            // An empty trantype filter means all TRAN_TYPE codes are queried.
            if (tranType == null || tranType.size() == 0 || "".equals(tranType.get(0))) {
                tranTypeList = TRAN_TYPE;
            } else {
                tranTypeList = tranType.stream().map(Object::toString).collect(Collectors.toList());
            }

            // Each selected interface type gets its own entry. Type "0" keeps the full transaction
            // list, and any other type drops the replyOldInterfaceTypeSet codes.
            if (interfaceTypeList != null && interfaceTypeList.size() != 0 && !"".equals(interfaceTypeList.get(0))) {
                for (Object interfaceType : interfaceTypeList) {

                    String interFaceStr = String.valueOf(interfaceType);
                    if ("0".equals(interFaceStr)) {
                        interfaceTypeMap.put(interFaceStr, tranTypeList);
                        continue;
                    }

                    // If nothing remains after removal, the interface type is left out of the map.
                    // For example, a trantype filter of ["02"] with interface type "1" adds no
                    // entry.
                    List<String> newEleReplyList = tranTypeList.stream().filter(e->!replyOldInterfaceTypeSet.contains(e)).collect(Collectors.toList());
                    if(EmptyUtil.isNoEmpty(newEleReplyList)){
                        interfaceTypeMap.put(interFaceStr, newEleReplyList);
                    }
                }
            } else {
                // With no interface type filter, both "0" and "1" are queried. The defaults give
                // "0" seven codes and "1" five codes.
                interfaceTypeMap.put("0", tranTypeList);
                List<String> newEleReplyList = tranTypeList.stream().filter(e->!replyOldInterfaceTypeSet.contains(e)).collect(Collectors.toList());
                if(EmptyUtil.isNoEmpty(newEleReplyList)){
                    interfaceTypeMap.put("1", newEleReplyList);
                }

            }

            //票据类型过滤
            List<Object> draftTypes = controlFilters.getFilter("drafttype");
            List<String> draftTypeEnums;
            // An empty drafttype filter means all DRAFT_TYPES are queried.
            if (draftTypes == null || draftTypes.size() == 0 || "".equals(draftTypes.get(0))) {
                draftTypeEnums = DRAFT_TYPES;
            } else {
                draftTypeEnums = draftTypes.stream().map(Object::toString).collect(Collectors.toList());
            }

            //获取业务时间区间
            List<QFilter> qFilterList = getQFilterFromPagCache();
            // 查询账期
            Optional<QFilter> bizTimeOptional = qFilterList.stream().filter(i -> i.getProperty().equals("bizdate")).findFirst();
            Date startDate = null;
            Date endDate = null;

            // Without a bizdate filter, startDate and endDate stay null and are passed to the job
            // as null.
            if (bizTimeOptional.isPresent()) {
                QFilter startDateQFilter = bizTimeOptional.get();
                List<QFilter.QFilterNest> nests = startDateQFilter.getNests(true);
                QFilter endDateQFilter = nests.get(0).getFilter();
                startDate = (Date) startDateQFilter.getValue();
                // Moves the end back by one second, following the offset set in second above.
                endDate = getNextSeconds((Date) endDateQFilter.getValue(), second);
            }

            // Interface and draft types are passed as JSON strings. querySignal REPLY marks this
            // as the pending-sign query, while querysigned sends HOLD.
            Map<String, Object> params = new HashMap<>(8);
            params.put("accountIdSet", bankList);
            params.put("interfaceTypeMap", SerializationUtils.toJsonString(interfaceTypeMap));
            params.put("draftTypeEnums", SerializationUtils.toJsonString(draftTypeEnums));
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            params.put("querySignal", EleDraftExistCatEnum.REPLY.getValue());
            startQueryTransDetailTask(params);
        }

        // Looked up for every operation but used only by the reject branch below, to read the
        // checksignnotice parameter.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();

        // Both reject operations share one dialog, and the dialog's result is handled in
        // closedCallBack.
        if ("notesigninreject".equals(operateKey) || "offlinereject".equals(operateKey)) {

            // A failed operation opens no dialog and, because of the return, skips the list
            // refresh at the end.
            if (!event.getOperationResult().isSuccess()) {
                return;
            }

            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            Object[] pkValues = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            DynamicObject[] rejectDealBills = TmcDataServiceHelper.load(pkValues,
                    EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));

            // The parameter is read for the first selected bill's company only and applied to
            // every selected row, so at least one row is needed.
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, rejectDealBills[0].getDynamicObject("company").getLong("id"), "checksignnotice");
            String rejectOpinion = rejectDealBills[0].getString("signopinion");
            // When checksignnotice is on, the first bill's signopinion must equal the REJECT value
            // before the dialog opens.
            if (checkSignNotice && !SignOpinionEnum.REJECT.getValue().equals(rejectOpinion)) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统参数控制只有在签收通知单据拒收时才能拒收票据。", "EleDraftBillHandleList_8", "tmc-cdm-formplugin"));
                return;
            }

            // Selected ids travel to the dialog as JSON. The close callback's action id is the
            // operation key, which lets closedCallBack choose the matching handling.
            final FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("cdm");
            showParameter.setFormId("cdm_electronic_reject");
            showParameter.setCustomParam("selectData", SerializationUtils.toJsonString(pkValues));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if ("notesigninreject".equals(operateKey)) {
                showParameter.setCloseCallBack(new CloseCallBack(this, "notesigninreject"));
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "offlinereject"));
            }
            this.getView().showForm(showParameter);
            // Returns before the refresh at the end, so the selection stays while the modal dialog
            // is open.
            return;
        }

        // Runs the same company and account checks as the pending-sign query. It then uses a fixed
        // status code and draft types and passes no account, date or transaction filters.
        if ("querysigned".equals(operateKey)) {
            logger.info("querySigned is start that");
            //获取查询条件
            ControlFilters controlFilters = this.getControlFilters();
            List<?> companyIdList = controlFilters.getFilter("company.id");

            if (companyIdList == null || companyIdList.size() == 0 || "".equals(companyIdList.get(0))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个资金组织获取待签收数据。", "EleDraftBillHandleList_6", "tmc-cdm-formplugin"));
                return;
            }
            if (companyIdList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个资金组织获取待签收数据。", "EleDraftBillHandleList_7", "tmc-cdm-formplugin"));
                return;
            }

            String account = this.getIdAccounts();
            if (StringUtils.isEmpty(account)) {
                this.getView().showErrorNotification(ResManager.loadKDString("银企直连账号未维护", "EleDraftBillHandleList_3", "tmc-cdm-formplugin"));
                return;
            }

            String[] accounts = account.split(",");
            List<Long> bankList = Arrays.stream(accounts).map(Long::valueOf).collect(Collectors.toList());
            logger.info("querySigned bankList = " + bankList.toString());
            //接口类型过滤
            Map<String, List<String>> interfaceTypeMap = new HashMap<>(2);
            // The same single status code is queried for both interface types "0" and "1".
            List<String> ticStatusEnums = Collections.singletonList("100006");
            interfaceTypeMap.put("0", ticStatusEnums);
            interfaceTypeMap.put("1", ticStatusEnums);
            //票据类型过滤
            List<String> draftTypeEnums = Arrays.asList("AC01", "AC02");
            logger.info("querySigned ticStatusEnums {},draftTypeEnums {} ", ticStatusEnums.toString(), draftTypeEnums.toString());

            Map<String, Object> params = new HashMap<>(8);
            params.put("accountIdSet", bankList);
            params.put("interfaceTypeMap", SerializationUtils.toJsonString(interfaceTypeMap));
            params.put("draftTypeEnums", SerializationUtils.toJsonString(draftTypeEnums));
            params.put("querySignal", EleDraftExistCatEnum.HOLD.getValue());
            startQueryTransDetailTask(params);
            logger.info("querySigned is end");
        }

        // Uses the ids the operation reported as successful, not the list selection.
        if ("backinfo".equals(operateKey)) {
            //查询背面信息
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cdm_electronic_backinfo");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            // With more than one success id only a tip is shown. With exactly one, that id is
            // passed to the back-info form; with none, nothing opens.
            if (pkValues.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行背面信息查询操作", "EleDraftBillHandleList_9", "tmc-cdm-formplugin"));
            } else if (pkValues.size() == 1) {
                formParameter.setCustomParam("eleBillId", pkValues.get(0));
                this.getView().showForm(formParameter);
            }
        }

        // Reached for every path that does not return early, including unrecognized operation
        // keys, so the selection is cleared and the list reloaded.
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Handles the reject dialog's return. Null return data, as when the dialog closes without
     * returning data, does nothing, and the action id chooses between online and offline
     * rejection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> popWindowInfo = (Map<String, Object>) closedCallBackEvent.getReturnData();

        if ("notesigninreject".equals(closedCallBackEvent.getActionId()) && popWindowInfo != null) {

            Object selectedRowsDatas = popWindowInfo.get("selectData");
            String rejectOpinion = (String) popWindowInfo.get("rejectOpinion");

            // The JSON id array is read into a Set, so duplicate ids collapse before loading.
            Set<Object> pkValues = SerializationUtils.fromJsonString(selectedRowsDatas.toString(), Set.class);
            DynamicObject[] signDealBills = TmcDataServiceHelper.load(pkValues.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
            //写入拒收原因
            for (DynamicObject signDealBill : signDealBills) {
                signDealBill.set("remark", rejectOpinion);
            }
            // The reject reason is saved before receiveop runs. It stays stored even if receiveop
            // later fails or is skipped.
            SaveServiceHelper.save(signDealBills);

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("opType", closedCallBackEvent.getActionId());

            final String appId = AppMetadataCache.getAppInfo("cdm").getId();

            // The parameter comes from the first bill's company and governs all returned rows.
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, signDealBills[0].getDynamicObject("company").getLong("id"), "checksignnotice");
            if (checkSignNotice) {
                String signOpinion = signDealBills[0].getString("signopinion");
                // With checksignnotice on, receiveop runs only when the first bill's signopinion
                // equals the REJECT value. Otherwise an error is shown and the list is not
                // refreshed.
                if (!SignOpinionEnum.REJECT.getValue().equals(signOpinion)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("系统参数控制只有在签收通知单据拒收时才能拒收票据。", "EleDraftBillHandleList_13", "tmc-cdm-formplugin"));
                } else {
                    // Runs with ishasright true and opType set to the callback action id
                    // "notesigninreject".
                    OperationResult operationResult = OperateServiceHelper.execOperate("receiveop", "cdm_electronic_sign_deal", pkValues.toArray(), operateOption);
                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin"));
                    }
                    ((IListView) this.getView()).refresh();
                }
            } else {
                // With checksignnotice off, receiveop always runs for all returned ids and the
                // list refreshes whether or not it succeeds.
                OperationResult operationResult = OperateServiceHelper.execOperate("receiveop", "cdm_electronic_sign_deal", pkValues.toArray(), operateOption);
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin"));
                }
                ((IListView) this.getView()).refresh();
            }
        }
        // All offline-reject writes run in a new transaction, so receivable bill updates,
        // write-backs and sign deal saves commit or roll back together.
        if ("offlinereject".equals(closedCallBackEvent.getActionId()) && popWindowInfo != null) {
            TXHandle tx = TX.requiresNew();
            try {

                Object selectedRowsDatas = popWindowInfo.get("selectData");
                String rejectOpinion = (String) popWindowInfo.get("rejectOpinion");

                Set<Object> pkValues = SerializationUtils.fromJsonString(selectedRowsDatas.toString(), Set.class);
                DynamicObject[] rejectDealBills = TmcDataServiceHelper.load(pkValues.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                //写入拒收原因
                for (DynamicObject rejectDealBill : rejectDealBills) {
                    // Marks each bill as a sign-in reject with bank-failed status, the current
                    // time and user, and a message naming the current user.
                    rejectDealBill.set("tradetype", "notesigninreject");
                    rejectDealBill.set("signalorrefusetime", new Date());
                    rejectDealBill.set("signalorrefuseoper", RequestContext.get().getCurrUserId());
                    rejectDealBill.set("remark", rejectOpinion);
                    rejectDealBill.set("ebstatus", EbStatus.BANK_FAIL.getName());
                    rejectDealBill.set("bankmsg", RequestContext.get().getUserName() + " " + ResManager.loadKDString("离线拒收", "EleDraftBillHandleList_11", "tmc-cdm-formplugin"));
                    // 修改应收单交易状态为失败
                    if (rejectDealBill.getLong("sourceid") > 0) {
                        DynamicObject[] recBills = TmcDataServiceHelper.load(new Object[]{rejectDealBill.getString("sourceid")},
                                EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                        if (recBills != null && recBills.length > 0){
                            // The receivable bill is saved with FAILING status first, then the
                            // write-back is run for the same source id.
                            recBills[0].set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                            //保存
                            SaveServiceHelper.save(recBills);
                            // 应收单状态回写
                            ElcDraftBillWriteBackDraftBill.validateAndWriteBack(Long.parseLong(rejectDealBill.getString("sourceid")));
                        }
                    }
                }
                // The sign deal bills are saved in one batch after every linked receivable bill
                // has been handled.
                SaveServiceHelper.save(rejectDealBills);
            } catch (Exception e) {
                logger.error("手工拒收保存异常：" + e);
                // Marks the transaction for rollback and rethrows, so no success message is shown
                // and the list is not refreshed.
                tx.markRollback();
                throw e;
            } finally {
                // Closing in finally ends the transaction on both paths. Without an earlier
                // markRollback it is not rolled back.
                if (tx != null) {
                    tx.close();
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin"));
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 开启后台任务，去查询交易明细
     */
    private void startQueryTransDetailTask(Map<String, Object> params) {

        // Builds a realtime job for the query task class, named with the current time. The job
        // tracks its progress through a callback class and a click handler class, and has a
        // timeout of 1200.
        JobInfo jobInfo = new JobInfo();
        Date queryDate = new Date();
        jobInfo.setName(String.format(ResManager.loadKDString("待签收/在手票据明细查询%1$s。", "EleDraftBillHandleList_13_1", "tmc-cdm-formplugin"),
                DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss")));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setAppId("cdm");
        jobInfo.setTaskClassname("kd.tmc.cdm.business.task.elecdraft.QueryReplyAndHoldDetailTask");
        // Adds the parent page id and the serialized request context to the caller's map, so the
        // job runs with the current user's context.
        params.put("view", this.getView().getParentView().getPageId());
        params.put("RequestContext", SerializationUtils.toJsonString(RequestContext.get()));
        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setTimeout(1200);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        // The list form's custom params are copied into the job form's params alongside the job
        // settings.
        jobFormInfo.getParams().putAll((this.getView().getFormShowParameter().getCustomParams()));
        CloseCallBack closeCallBack = new CloseCallBack("kd.tmc.fbp.common.progress.TmcProgressCallBack", "background_actionid");
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName("kd.tmc.cdm.business.task.elecdraft.QueryReplyAndHoldDetailProgressClick");

        // 添加后台进度条,调度任务
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // Only a task not already tracked on the client is registered with this view. A one-shot
        // background thread is then started to follow it.
        if (!TaskClientProxy.isExistTask(taskId)) {
            logger.info("is will start task");
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
        logger.info("task end");
    }


    /**
     * Takes the default account id of each direct-connect config and joins them with commas. No
     * configs yield an empty string, which the callers treat as "not maintained".
     */
    private String getIdAccounts() {
        Object[] accountIds = Stream.of(this.getEleTicInfo())
                .map(i -> String.valueOf(i.getLong("defaultaccount.id")))
                .toArray();
        return StringUtils.join(accountIds, ",");
    }

    /**
     * Loads the direct-connect configs for the companies in the company.id filter. It queries
     * their ids first and then loads the full objects.
     */
    private DynamicObject[] getEleTicInfo() {
        //获取查询条件
        ControlFilters controlFilters = this.getControlFilters();
        List<?> companyIdList = controlFilters.getFilter("company.id");
        List<Long> companyIdListL = new ArrayList<>(companyIdList.size());
        QFilter orgFilter = new QFilter("company.id", "in", companyIdList);
        // Only the first element's type is checked. String values are converted to Long so the
        // in-filter compares numbers, and other values are used as they are.
        if (companyIdList.size() > 0 && companyIdList.get(0) instanceof String) {
            for (Object obj : companyIdList) {
                companyIdListL.add(Long.valueOf(obj.toString()));
            }
            orgFilter = new QFilter("company.id", "in", companyIdListL);
        }
        // Logs the converted list's size, which is 0 when the filter values were already
        // non-string.
        logger.info("EleDraftBillHandleList.getEleTicInfo companyIdList size = {}", companyIdListL.size());
        DynamicObjectCollection eleTicIdColl = QueryServiceHelper.query(
                "cdm_electicdirconset",
                "id",
                new QFilter[]{orgFilter});
        return TmcDataServiceHelper.load(eleTicIdColl.stream().map(i -> i.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("cdm_electicdirconset"));
    }

    /**
     * Adds the given number of seconds to a copy of the date, and a negative value moves it back.
     * Calendar rolls over minutes, hours and days as needed.
     */
    private static Date getNextSeconds(Date date, int second) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.SECOND, second);
        return c.getTime();
    }
}
