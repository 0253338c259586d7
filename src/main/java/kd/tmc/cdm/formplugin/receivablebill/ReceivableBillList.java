/*
 * Restricts the receivable bill list to receive-type records and gates toolbar items and
 * operations on the current selection. beforeItemClick and beforeDoOperation check how many rows
 * are selected and what state the bills are in, then cancel the action or ask for confirmation.
 * confirmCallBack picks up the confirmed unaudit, and afterDoOperation reacts to successful
 * operations. It opens related forms, refreshes the list, runs rule-based matching, or chains the
 * "pushtradebill" operation with a trade type chosen from the operate key. Every overridden
 * handler calls its superclass first, so base list behaviour runs before the checks here.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.helper.RecBillAutoMatchHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * The only instance state is the view obtained through getView(); every handler re-reads the
 * selected rows at call time, so results always reflect the selection when the event fires.
 */
public class ReceivableBillList extends AbstractTmcBillBaseList {

    /**
     * Written to in just one place: the bill numbers of vouchered bills found during the
     * tblunaudit check.
     */
    private static Log logger = LogFactory.getLog(ReceivableBillList.class);

    /**
     * 列表数据显示前事件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Appends to the existing filter list rather than replacing it, so user and base filters
        // still apply; only rows whose rptype equals the receive-bill enum value are listed.
        e.getQFilters().add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
    }

    /**
     * 列表操作预处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Base validation runs first; a cancel set below is never reset later in this method.
        super.beforeDoOperation(args);

        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // The operation source is cast to FormOperate to read its operate key; the switch below is
        // keyed on operate keys, not toolbar item keys.
        FormOperate formOperate = (FormOperate) args.getSource();

        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {

            case "billsplitsub": // 票据拆分（新）
                // Only more than one row is rejected; with zero rows the split operation is not
                // cancelled here.
                if (selectedRows.size() > 1) {
                    this.getView().showErrorNotification(new CdmBizResource().getSplitNumWrong());
                    args.setCancel(true);
                }
                break;

            case "invalid": // 作废
                if (selectedRows.size() > 1) {
                    this.getView().showErrorNotification(new CdmBizResource().getTipInvalidCheck());
                    args.setCancel(true);
                }
                break;

            // Refund is single-row: a multi-row selection is cancelled outright, and a single row
            // is cancelled when DraftHelper.isRefund, given the selected keys and false, reports
            // the bill as not refundable.
            case "refund":
                // 退票仅能单张操作
                if (selectedRows.size() > 1) {
                    this.getView().showErrorNotification(new CdmBizResource().getNobatchReFund());
                    args.setCancel(true);
                } else if (!DraftHelper.isRefund(selectedRows.getPrimaryKeyValues(), false)) {
                    this.getView().showErrorNotification(new CdmBizResource().getNoReFund());
                    args.setCancel(true);
                }
                break;

            case "guarantee":
            case "unguarantee":
                // 校验当前业务类型是是否可操作
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                    break;
                }
                // Keys go into a set, so duplicates collapse; a non-empty message from
                // validatedGuaranteeTrade is shown as a tip and cancels the operation.
                Set<Object> idSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                String result = GuaranteeHelper.validatedGuaranteeTrade(idSet, ReceivePayTypeEnum.RECEIVEBILL.getValue(), operateKey);
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getView().showTipNotification(result);
                    args.setCancel(true);
                }
                break;
            default:
                break;

        }
    }

    /**
     * 列表 添加菜单点击事件
     *
     * @param evt 点击事件参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs for toolbar item clicks, before any operation is dispatched; cancelling here stops
        // the click from reaching its operation.
        super.beforeItemClick(evt);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();

        String itemKey = evt.getItemKey();
        Object[] cdmRecBillIdArr = selectedRows.getPrimaryKeyValues();

        // getCasBillId is given this parameter along with the selected keys; the returned ids
        // decide whether it is shown, and an empty result shows the "no downstream cashier bill"
        // tip instead.
        ListShowParameter parameterRec = new ListShowParameter();
        switch (itemKey) {
            case "viewcaspaybill":
                Set<Long> casPayBillIdSetAll = DraftHelper.getCasBillId(cdmRecBillIdArr, "receivebill", "cas_paybill", parameterRec);
                if (EmptyUtil.isEmpty(casPayBillIdSetAll)) {
                    this.getView().showTipNotification(ResManager.loadKDString("下游不存在出纳单据。", "PayableApplyBillBatchList_3_1", "tmc-cdm-formplugin", new Object[0]));
                    break;
                }
                this.getView().showForm(parameterRec);
                break;

            case "viewcasrecbill": // 查看(下游)收款单
                // Same flow as the payment-bill branch, but looks up downstream cas_recbill
                // records.
                Set<Long> casRecBillIdSetAll = DraftHelper.getCasBillId(cdmRecBillIdArr, "receivebill", "cas_recbill", parameterRec);
                if (EmptyUtil.isEmpty(casRecBillIdSetAll)) {
                    this.getView().showTipNotification(ResManager.loadKDString("下游不存在出纳单据。", "PayableApplyBillBatchList_3_1", "tmc-cdm-formplugin", new Object[0]));
                    break;
                }
                this.getView().showForm(parameterRec);
                break;

            case "tbldraftinfoedit": // 票据流转信息修改入口
                // Only a multi-row selection is cancelled; a single row, or none, lets the click
                // continue.
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(new CdmBizResource().getNotMulitSelected());
                    evt.setCancel(true);
                }
                break;
            case "tblunaudit": // 处理生成凭证的数据反审核
                // Unaudit guard: with no selection a tip is shown and the click is not cancelled.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                    break;
                }
                Set<Object> idsSet = selectedRows.stream().map((e) -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                // Among the selected ids, only bills flagged isvoucher = "1" are returned; if
                // there are none, the click proceeds to unaudit without any prompt.
                QFilter idFilter = new QFilter("id", "in", idsSet);
                // 筛选已生成凭证的单据
                QFilter voucherFilter = new QFilter("isvoucher", "=", "1");
                DynamicObjectCollection voucheredBills = QueryServiceHelper.query("cdm_receivablebill",
                        "id,isvoucher,billno", new QFilter[]{idFilter, voucherFilter});
                if (null != voucheredBills && voucheredBills.size() > 0) {
                    Set<String> billNos = voucheredBills.stream().map((e) -> e.getString("billno")).collect(Collectors.toSet());
                    logger.info("isVoucher list is:" + billNos);
                    // An empty delimiter plus an explicit ";\r\n" after each number gives, for
                    // bills A and B, "A;\r\nB;\r\n"; the set has no defined order, so the listing
                    // order may vary.
                    StringJoiner msg = new StringJoiner("");
                    for (String billNo : billNos) {
                        msg.add(billNo);
                        msg.add(";\r\n");
                    }
                    String billnoStr = msg.toString();

                    // 已经生成凭证是否确定反审核？
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("单据“%s”已经生成凭证，是否继续反审核？", "ReceivableBillList_1", "tmc-cdm-formplugin"), billnoStr),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_UNAUDITBILLRECLIST_CALLBACK", this));
                    // The click is cancelled so unaudit waits for the answer; it is resumed only
                    // from confirmCallBack under the callback id
                    // "CONFIRM_UNAUDITBILLRECLIST_CALLBACK".
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 确认框回调事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only when the callback id matches the one registered for the vouchered-bill prompt
        // and the user chose Yes; any other answer leaves the bills audited.
        if ("CONFIRM_UNAUDITBILLRECLIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Invokes the "unaudit" operation directly rather than re-raising the tblunaudit item,
            // so the voucher check in beforeItemClick is not repeated.
            this.getView().invokeOperation("unaudit");
        }
    }

    /**
     * Post-operation handling; most branches act only when the operation result exists and
     * succeeded, and selection keys are collected both as strings and as raw key objects for
     * different consumers.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IListView listview = (IListView) this.getView();
        // The focused row, not the selection, decides which bill modifydata opens.
        Object focusRowPkId = listview.getFocusRowPkId();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        ArrayList<String> pkValues = new ArrayList<>();
        ArrayList<Object> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            pkValues.add(row.getPrimaryKeyValue().toString());
            ids.add(row.getPrimaryKeyValue());
        }

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "modifydata":
                if (operationResult == null || !operationResult.isSuccess()) {
                    return;
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setPkId(focusRowPkId);
                parameter.setFormId("cdm_receivablebill");
                // The custom flag "modifydata" = true goes to the bill form, which opens in a new
                // main tab for the focused record.
                parameter.getCustomParams().put("modifydata", true);
                this.getView().showForm(parameter);
                break;
            case "pledge": // 质押
                // Operate keys map to trade types: mandator→trusteeship, transer→endorse,
                // payinterestdeal→payinterest, billsplitsub→billsplit; the rest pass their own
                // key. transerOperate skips failed or missing results.
                transerOperate(operationResult, pkValues, "pledge");
                break;
            case "discount":// 贴现
                transerOperate(operationResult, pkValues, "discount");
                break;
            case "mandator": // 托管
                transerOperate(operationResult, pkValues, "trusteeship");
                break;
            case "refund": // 退票
                transerOperate(operationResult, pkValues, "refund");
                break;
            case "collect": // 托收
                transerOperate(operationResult, pkValues, "collect");
                break;
            case "transer": // 背书转让
                // Stays true when the query returns nothing, so an empty result never blocks the
                // push.
                boolean isTransfer = true;
                // 对能否转让是否的票据做校验
                QFilter qFilter = new QFilter("id", "in", ids);
                DynamicObjectCollection receivableBills = QueryServiceHelper.query("cdm_receivablebill",
                        "istransfer", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(receivableBills)) {
                    // All selected bills must allow transfer: with three selected and one
                    // istransfer false, the error is shown and no endorse trade bill is pushed.
                    isTransfer = receivableBills.stream().allMatch(s -> s.getBoolean("istransfer"));
                }
                if (!isTransfer) {
                    getView().showErrorNotification(ResManager.loadKDString("“能否转让”为否的票据不允许进行背书转让操作。",
                            "ReceivableBillEdit_0", "tmc-cdm-formplugin", new Object[0]));
                    return;
                }
                transerOperate(operationResult, pkValues, "endorse");
                break;
            case "retrieve": // 取回
                transerOperate(operationResult, pkValues, "retrieve");
                break;
            case "payinterestdeal":
                transerOperate(operationResult, pkValues, "payinterest");
                break;
            case "rlspledge": //解质押
                transerOperate(operationResult, pkValues, "rlspledge");
                break;
            case "billsplitsub": // 票据拆分
                transerOperate(operationResult, pkValues, "billsplit");
                break;
            case "relationtrackdown":
                relationTrackDown(operationResult);
                break;
            case "draftinfoupdate":
                if (operationResult == null || !operationResult.isSuccess()) {
                    return;
                }

                getView().invokeOperation("refresh");
                break;
            case "guarantee":
            case "unguarantee": // 反担保
                // 打开交易单界面
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("biztype", operateKey);
                customParam.put("billIds", ids);
                param.put("customParam", customParam);
                param.put("formId", "cdm_guarantee_discount");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
                break;
            case "matchrecbill": // 按规则匹配
                // Keys are parsed through toString into Long, so a key that is not numeric throws
                // NumberFormatException before any check runs.
                List<Long> selectIds = selectedRows.stream()
                        .map(row -> Long.parseLong(row.getPrimaryKeyValue().toString()))
                        .collect(Collectors.toList());

                QFilter recFilter = new QFilter("id", "in", selectIds);
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                        "id,claimnoticebillno,draftbillno,rectype,company,draftbillstatus",
                        new QFilter[] {recFilter});
                // Three checks run in order, and the first that finds offending bills throws a
                // KDBizException listing their draft numbers joined by ";": a claim notice already
                // issued, a receipt type already set, and a draft status not allowed by the
                // company parameter.
                if (EmptyUtil.isNoEmpty(recBills)) {
                    List<String> draftBillNos = Arrays.stream(recBills)
                            // 已生成认领通知单所在的记录，给出提示信息：票据%s已发起认领通知，不能操作按规则匹配。
                            .filter(bill -> StringUtils.isNotEmpty(bill.getString("claimnoticebillno")))
                            .map(e -> e.getString("draftbillno"))
                            .collect(Collectors.toList());
                    if (draftBillNos.size() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                        "票据“%s”已发起“认领通知”，不能操作“按规则匹配”。",
                                        "ReceivableBillList_11",
                                        "tmc-cdm-formplugin"),
                                String.join(";", draftBillNos)));
                    }
                    List<String> recTypeDraftBillNos = Arrays.stream(recBills)
                            // 已关联收款的票据不允许匹配
                            .filter(bill -> StringUtils.isNotEmpty(bill.getString("rectype")))
                            .map(e -> e.getString("draftbillno"))
                            .collect(Collectors.toList());
                    if (recTypeDraftBillNos.size() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                        "票据“%s”已关联收款，不能操作“按规则匹配”。",
                                        "ReceivableBillList_12",
                                        "tmc-cdm-formplugin"),
                                String.join(";", recTypeDraftBillNos)));
                    }
                    // Bills are grouped by company id because the allowed-status parameter is read
                    // per company from the "cdm" app parameters.
                    Map<Long, List<DynamicObject>> companyMaps = Arrays.stream(recBills)
                            .collect(Collectors.groupingBy(bill -> bill.getDynamicObject("company").getLong("id")));
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    for (Map.Entry<Long, List<DynamicObject>> longListEntry : companyMaps.entrySet()) {
                        List<DynamicObject> recBillGroup = longListEntry.getValue();
                        long companyId = longListEntry.getKey();
                        // The check is a substring test on the parameter string: with a value
                        // "A,B", status "B" passes and "C" fails; a null parameter would throw.
                        String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");
                        List<String> allowStatusDraftBillNos = recBillGroup.stream()
                                .filter(bill -> !noticeClaimAllowStatus.contains(bill.getString("draftbillstatus")))
                                .map(e -> e.getString("draftbillno"))
                                .collect(Collectors.toList());
                        if (allowStatusDraftBillNos.size() > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString(
                                            "票据“%s”的票据状态不支持“按规则匹配”。",
                                            "ReceivableBillList_13",
                                            "tmc-cdm-formplugin"),
                                    String.join(";", allowStatusDraftBillNos)));
                        }
                    }
                }

                // The map's values are taken as the matched bills; the unmatched count is the
                // selection size minus that count.
                Map<Long, String> successCdmRecBillMap = RecBillAutoMatchHelper.autoMatch(selectIds);

                // A null or empty map reports every selected bill as unmatched, for example 4
                // selected gives 4, 0, 4, and skips the refresh.
                if (!EmptyUtil.isNoEmpty(successCdmRecBillMap) || successCdmRecBillMap.size() <= 0) {
                    this.getView()
                            .showMessage(
                                    String.format(
                                            ResManager.loadKDString("合计执行%1$s条记录，其中已匹配%2$s条，未匹配%3$s条。",
                                                    "ReceivableBillList_4",
                                                    "tmc-cdm-formplugin"),
                                            selectIds.size(),
                                            0,
                                            selectIds.size()
                                            ),
                                    "",
                                    MessageTypes.Default
                            );
                    break;
                }
                List<String> successCdmRecBills = new ArrayList<>(successCdmRecBillMap.values());
                // With 5 selected and 3 matched the message reads 5, 2 unmatched, 3 matched, and
                // the list refreshes to show the new matching state.
                if (successCdmRecBills.size() > 0) {
                    this.getView()
                            .showMessage(
                                    String.format(
                                            (ResManager.loadKDString("合计执行%1$s条记录，其中已匹配%2$s条，未匹配%3$s条。",
                                                    "ReceivableBillList_4",
                                                    "tmc-cdm-formplugin")),
                                            selectIds.size(),
                                            successCdmRecBills.size(),
                                            selectIds.size() - successCdmRecBills.size()),
                                    "",
                                    MessageTypes.Default
                            );
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView()
                            .showMessage(
                                    String.format(
                                            (ResManager.loadKDString("合计执行%1$s条记录，其中已匹配%2$s条，未匹配%3$s条。",
                                                    "ReceivableBillList_4",
                                                    "tmc-cdm-formplugin")),
                                            selectIds.size(),
                                            0,
                                            selectIds.size()
                                    ),
                                    "",
                                    MessageTypes.Default
                            );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pushes a trade bill only after a successful operation; the trade type travels as the
     * "tradeType" option variable to the "pushtradebill" operation.
     */
    private void transerOperate(OperationResult operationResult, ArrayList<String> pkValues, String type) {
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("tradeType", type);
        this.getView().invokeOperation("pushtradebill", option);
    }

    /*
    * 联查
    * */
    private void relationTrackDown(OperationResult opResult) {
        // Only the first successful primary key is used, even when the operation succeeded for
        // several bills.
        if (opResult != null && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            Object pkValue = opResult.getSuccessPkIds().get(0);
            QFilter sourceIdFilter = new QFilter("sourceid", "=", pkValue);
            // Looks up electronic sign deals whose sourceid equals that key; only the first match
            // is used.
            DynamicObject[] electronicSignDeal = TmcDataServiceHelper.load("cdm_electronic_sign_deal", "id,sourceid", new QFilter[]{sourceIdFilter});
            //取交易单主键跳转
            if (EmptyUtil.isEmpty(electronicSignDeal) || EmptyUtil.isEmpty(electronicSignDeal[0].getLong("sourceid")) || electronicSignDeal[0].getLong("sourceid") <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有联查数据。", "CdmBizResource_167", "tmc-cdm-common", new Object[0]));
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setAppId("cdm");
            parameter.setFormId("cdm_electronic_sign_deal");
            // Opens the first matching deal by its own id, in view status, in a new main tab.
            parameter.setPkId(electronicSignDeal[0].getLong("id"));
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);

        }

    }
}
