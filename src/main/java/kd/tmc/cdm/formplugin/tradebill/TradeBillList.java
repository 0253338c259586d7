/*
 * A list plugin for draft trade bills (cdm_drafttradebill) that adds checks, confirmations and
 * follow-up screens around the list's toolbar clicks and operations. beforeItemClick and
 * beforeDoOperation look at the selected bills and may cancel the action and show a confirm box.
 * confirmCallBack then re-invokes the operation, with the confirm flag cleared so the checks are
 * skipped. For "bar_drawbill", qualifying endorse bills first get a finish date from a modal form:
 * closedCallBack writes that date and then runs drawbillsave. afterDoOperation refreshes the list,
 * opens tracking views or opens the manual write-off form, depending on the operation key.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class TradeBillList extends AbstractTmcBillBaseList {
    private static Log logger = LogFactory.getLog(TradeBillList.class);

    /**
     * Gate for the checks in beforeDoOperation. confirmCallBack sets it to false when the user
     * agrees, so the submit, save or invalid operation that a confirmed dialog re-invokes runs
     * without raising the same prompt again. beforeDoOperation sets it back to true.
     */
    private boolean confirm = true;

    // 操作完成后需要刷新列表的操作编码
    private static final String[] needUpdateOpKeyArr = {"submitele", "drawbillsave", "canceldrawbill","syncebstatus","drawbillfail"};
    private static final List<String> canWriteOffTypeArr = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.REDEEM.getValue());

    /**
     * Handles the result of each operation. It refreshes the list for the keys in
     * needUpdateOpKeyArr, then branches on the key to open a tracking view or the write-off form.
     * The tracking and write-off branches act only when the operation reported at least one
     * successful primary key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        //指定操作完成后刷新列表
        if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
            getView().invokeOperation("refresh");
        }
        switch (operateKey) {
            case "relationtrackdown":
                // Only the first successful primary key is traced, even when several bills
                // succeeded.
                if (opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
                    Object pkValue = args.getOperationResult().getSuccessPkIds().get(0);
                    //加载业务处理单
                    DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(pkValue,
                            "cdm_drafttradebill", "id,sourceid,entrys.draftbill");
                    // Collects the ids of the draft bills referenced by the trade bill's entries.
                    // If the trade bill cannot be loaded, the list stays empty and the later query
                    // filters on an empty "in" list.
                    List<Long> idList = new ArrayList<>(8);
                    if (tradeBill != null) {
                        // 取分录中票据的ID
                        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
                        for (DynamicObject dynamicObject : entrys) {
                            idList.add(dynamicObject.getDynamicObject("draftbill").getLong("id"));
                        }
                    }
                    //加载电票签收单
                    QFilter sourceIdFilter = new QFilter("sourceid", "in", idList);
                    // Electronic receipt deals are matched by their sourceid against the draft
                    // bill ids, not against the trade bill id. The link runs trade bill to entry
                    // draft bill to receipt deal.
                    DynamicObject[] recDeals = TmcDataServiceHelper.load("cdm_electronic_rec_deal",
                            "id,sourceid", new QFilter[]{sourceIdFilter});
                    List<Long> ids = new ArrayList<>(8);
                    for (DynamicObject dynamicObject : recDeals) {
                        ids.add(dynamicObject.getLong("id"));
                    }
                    // 按实体编码组装跟踪参数
                    List<Tuple<String, List<Long>>> tuples = new ArrayList<>();
                    // The entity tuple is added only when receipt deals were found.
                    // showTrackParameter is still called, with an empty list, when there are none.
                    if (!EmptyUtil.isEmpty(ids)) {
                        tuples.add(new Tuple<>("cdm_electronic_rec_deal", ids));
                    }
                    TmcBotpHelper.showTrackParameter(tuples, getView());
                }
                break;
            // Builds the filter parameters for the cas_manualwriteoff form from the successfully
            // pre-checked bills. Those parameters are org, accounts, currency, direction and
            // business finish date range.
            case "beforewriteoff":
                DynamicObjectCollection tradeBillColl = null;
                if(opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0){
                    tradeBillColl = QueryServiceHelper.query("cdm_drafttradebill",
                            "id,bizfinishdate,currency,bankaccount,company,tradetype",
                            new QFilter[]{new QFilter("id", "in", opResult.getSuccessPkIds())});
                    // Trade type, company and currency are read from the first returned row only.
                    // Every selected bill is therefore treated as sharing these three values.
                    String tradeTypeStr = tradeBillColl.get(0).getString("tradetype");
                    long company = tradeBillColl.get(0).getLong("company");
                    long currency = tradeBillColl.get(0).getLong("currency");
                    List<Long> currencyList = new ArrayList<>(1);
                    currencyList.add(currency);
                    List<Long> bankaccountlist = new ArrayList<>(16);
                    Set<Date> finishBizDateSet = new HashSet<>(16);
                    for (DynamicObject tradeBill : tradeBillColl) {
                        Long bankaccount = tradeBill.getLong("bankaccount");
                        //付款业务的出票人账户在后面取
                        if(!DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)) {
                            bankaccountlist.add(bankaccount);
                        }
                        finishBizDateSet.add(tradeBill.getDate("bizfinishdate"));
                    }
                    // Direction starts as "pay". Discount and collect switch it to "rec", payoff
                    // and redeem keep "pay", and any other trade type also stays "pay".
                    String direction = "pay";
                    if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)
                            || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeTypeStr)){
                        direction = "rec";
                    }else if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)
                            || DraftTradeTypeEnum.REDEEM.getValue().equals(tradeTypeStr)){
                        direction = "pay";
                    }
                    if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)) {
                        // For payoff bills the accounts come from the drawer account of each
                        // entry's draft bill instead of the bill's own bankaccount. Querying an
                        // entry field returns one row per entry, and the Set removes repeated
                        // accounts before they are appended.
                        DynamicObjectCollection tradeBillCollPayOff = QueryServiceHelper.query("cdm_drafttradebill",
                                "id,tradetype,entrys,entrys.draftbill,entrys.draftbill.draweraccount",
                                new QFilter[]{new QFilter("id", "in", opResult.getSuccessPkIds())});
                        Set<Long> payOffDrawBankAccSet = tradeBillCollPayOff.stream().map(e -> e.getLong("entrys.draftbill.draweraccount")).collect(Collectors.toSet());
                        bankaccountlist.addAll(payOffDrawBankAccSet);
                    }

                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("cas_manualwriteoff");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("tradebillidSet",opResult.getSuccessPkIds());
                    showParameter.getCustomParams().put("sourcebill", "cdm_drafttradebill");
                    showParameter.getCustomParams().put("billids",opResult.getSuccessPkIds());
                    showParameter.getCustomParams().put("filter_org",company);
                    showParameter.getCustomParams().put("filter_accountbank",bankaccountlist);
                    showParameter.getCustomParams().put("filter_currency",currencyList);
                    showParameter.getCustomParams().put("fitler_direction",direction);
                    //选择的单据业务日期的范围,仅取前后
                    if(EmptyUtil.isNoEmpty(finishBizDateSet)){
                        // Sorting the distinct finish dates and taking the first and last gives
                        // the range sent to the write-off form. For example, days 5, 2 and 10
                        // yield a bizstartdate of day 2 and a bizenddate of day 10; a single date
                        // gives equal start and end.
                        List<Date> sortedDates = finishBizDateSet.stream().sorted().collect(Collectors.toList());
                        int size = sortedDates.size();
                        showParameter.getCustomParams().put("bizstartdate",sortedDates.get(0));
                        showParameter.getCustomParams().put("bizenddate",sortedDates.get(size - 1));
                    }
                    getView().showForm(showParameter);
                }
                break;
            case "trackwriteoffpay":
                // Write-off tracking for the selected rows. The boolean passed to
                // TradeBillHelper.trackWriteOff is true here and false for "trackwriteoffrec"
                // below.
                TradeBillHelper.trackWriteOff(this.getView(),"cdm_drafttradebill",true,this.getSelectedIdList());
                break;
            case "trackwriteoffrec":
                TradeBillHelper.trackWriteOff(this.getView(),"cdm_drafttradebill",false,this.getSelectedIdList());
                break;
            default:
                break;
        }
    }

    /**
     * Runs before a toolbar item acts. It can cancel the click after showing a tip or a confirm
     * box, or start the finish-date flow for "bar_drawbill".
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblunaudit":{
                // With no selected rows, it shows a tip and returns without cancelling the event.
                if(selectedRows.size() == 0){
                    this.getView().showTipNotification((new CdmBizResource()).getTipInvalidNorow());
                    return;
                }
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id","in",idsSet);
                // Keeps only bills whose isvoucher field equals "1". Only selected bills that
                // already have a voucher trigger the confirmation.
                QFilter voucherFilter = new QFilter("isvoucher","=","1");
                DynamicObjectCollection tradeBillList = QueryServiceHelper.query("cdm_drafttradebill",
                        "id,isvoucher,billno", new QFilter[]{idFilter,voucherFilter});
                if(null != tradeBillList && tradeBillList.size() > 0){
                    Set<String> voucherBillNos =  tradeBillList.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
                    logger.info("isVoucher list is:"+ voucherBillNos);
                    // The joiner has an empty delimiter, so each bill number is followed by its
                    // own ";\r\n". For example, two bills A and B produce "A;\r\nB;\r\n" inside
                    // the message.
                    StringJoiner msg = new StringJoiner("");
                    for(String billNo: voucherBillNos){
                        msg.add(billNo);
                        msg.add(";\r\n");
                    }
                    String billnoStr = msg.toString();
                    getView().showConfirm(String.format(ResManager.loadKDString("单据“%s”已经生成凭证，是否继续反审核？",
                                    "TradeBillList_2", "tmc-cdm-formplugin"),
                            billnoStr),MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(
                            "CONFIRM_UNAUDITBILLTRADELIST_CALLBACK", this));
                    // The click is cancelled only when voucher bills exist. Answering Yes then
                    // reaches confirmCallBack, which invokes "unaudit". Without voucher bills the
                    // click proceeds unchanged.
                    evt.setCancel(true);
                }
                break;
            }
            case "bar_drawbill": {
                if(selectedRows.size() == 0){
                    this.getView().showTipNotification((new CdmBizResource()).getTipInvalidNorow());
                    return;
                }
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id","in",idsSet);
                DynamicObject[] tradeBillList = BusinessDataServiceHelper.load("cdm_drafttradebill",
                        "id,company,bizdate,electag,drafttype,bizfinishdate,tradetype,source,draftbilltranstatus,billno", new QFilter[]{idFilter});
                Set<Long> willUpdateSet = new HashSet<>();
                Set<Date> dateSet = new HashSet<>();
                // Every selected bill is checked. The first bill whose draftbilltranstatus equals
                // "success" stops the whole click with a tip naming that bill, and no date form or
                // drawbillsave follows.
                for(DynamicObject tradeBill:tradeBillList){
                    String draftbilltranstatus = tradeBill.getString("draftbilltranstatus");
                    if(EmptyUtil.isNoEmpty(draftbilltranstatus) && "success".equals(draftbilltranstatus)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据 %s:票据交易状态为空或交易失败才允许确认完成",
                                "TradeBillDrawBillValidator_9", "tmc-cdm-formplugin",
                                new Object[0]), tradeBill.getString("billno")));
                        evt.setCancel(true);
                        return;
                    }
                    String tradetype = tradeBill.getString("tradetype");
                    // Only endorse bills can need a finish date. Other trade types go straight
                    // through to drawbillsave unless a "success" status stopped the loop.
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype)) {
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        //参数：允许修改日期、成功后写回；且来源单据不是票据调配
                        boolean isAllowmodifydate = (boolean) TmcParameterHelper.getAppParameter(appId, tradeBill.getDynamicObject("company").getLong("id"),
                                "isallowmodifydate");
                        boolean isElect = Objects.equals(tradeBill.getDynamicObject("drafttype").get("billmedium"),
                                BillMediumEnum.ELECTRIC.getValue());
                        boolean isElectTag = tradeBill.getBoolean("electag");
                        boolean issucwriteback = (boolean) TmcParameterHelper.getAppParameter(appId,tradeBill.getDynamicObject("company").getLong("id"),
                                "issucwriteback");
                        boolean isDraftallocate = "cdm-draftallocate".equalsIgnoreCase(tradeBill.getString("source"));
                        // A bill qualifies only if all of these hold: it is not both an
                        // electronic-medium draft type and electag-marked, both app parameters for
                        // its company are true, and its source is not "cdm-draftallocate".
                        // closedCallBack repeats this same test to decide which bills receive the
                        // date.
                        if((!isElect || !isElectTag) && isAllowmodifydate && issucwriteback && !isDraftallocate){
                            willUpdateSet.add(tradeBill.getLong("id"));
                            dateSet.add(tradeBill.getDate("bizdate"));
                        }
                    }
                }
                // If any bill qualifies, drawbillsave is deferred until the modal form closes with
                // data. Otherwise it runs immediately.
                if(EmptyUtil.isNoEmpty(willUpdateSet)){
                    fillBizFinishDate(dateSet, willUpdateSet);
                }else{
                    logger.info("willUpdateSet is null");
                    callDraftSave();
                }
                break;
            }
        }
    }

    /**
     * 确认框关闭后按回调标识继续执行对应操作
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 反审核提示
        if ("CONFIRM_UNAUDITBILLTRADELIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("unaudit");
        }
        // 提交提示
        if ("CONFIRM_SUBMITBILLTRADELIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Clearing confirm before re-invoking lets beforeDoOperation return at once. Without
            // it, submit would raise the same confirmation again. Save and invalid below follow
            // the same pattern.
            confirm = false;
            this.getView().invokeOperation("submit");
        }

        if ("CONFIRM_SAVEDISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            confirm = false;
            this.getView().invokeOperation("save");
        }

        if ("CONFIRM_SUBMIT_DISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            confirm = false;
            this.getView().invokeOperation("submit");
        }

        if ("CONFIRM_INVALID_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            confirm = false;
            this.getView().invokeOperation("invalid");
        }

    }

    /**
     * 弹窗维护业务完成日
     */
    private void fillBizFinishDate(Set<Date> dateSet, Set<Long> willUpdateSet) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cdm_bizfinishdate");
        // The action id must match the one tested in closedCallBack; otherwise the returned date
        // would not be written back.
        para.setCloseCallBack(new CloseCallBack(this, "cdm_bizfinishdate_back"));
        // The business date is prefilled only when all qualifying bills share exactly one bizdate.
        // With two or more distinct dates the form opens without a default.
        if (EmptyUtil.isNoEmpty(dateSet) && dateSet.size() == 1) {
            List<Date> dateList = new ArrayList<>(dateSet);
            para.setCustomParam("bizdate", dateList.get(0));
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(para);
    }

    /**
     * 接收业务完成日弹窗返回的日期并回写，然后执行确认完成
     *
     * @param event 返回数据体
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (StringUtils.equals("cdm_bizfinishdate_back", actionId)) {
            // The return data is null when the form closes without returning a result. In that
            // case no date is written and drawbillsave is not invoked.
            ParamMap dataMap = (ParamMap) returnData;
            if (dataMap != null) {
                IListView listview = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listview.getSelectedRows();
                // The bills are reloaded from the current list selection rather than from the set
                // built in beforeItemClick. The qualification test is then repeated, so only bills
                // passing it get the returned finishdate.
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id","in",idsSet);
                DynamicObject[] tradeBillList = BusinessDataServiceHelper.load("cdm_drafttradebill",
                        "id,company,bizdate,electag,drafttype,bizfinishdate,tradetype,source", new QFilter[]{idFilter});
                Date finishDate = (Date) dataMap.get("finishdate");
                for(DynamicObject cdmBill:tradeBillList){
                    String tradetype = cdmBill.getString("tradetype");
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype)) {
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        //参数：允许修改日期、成功后写回
                        boolean isAllowmodifydate = (boolean) TmcParameterHelper.getAppParameter(appId, cdmBill.getDynamicObject("company").getLong("id"),
                                "isallowmodifydate");
                        boolean isElect = Objects.equals(cdmBill.getDynamicObject("drafttype").get("billmedium"),
                                BillMediumEnum.ELECTRIC.getValue());
                        boolean isElectTag = cdmBill.getBoolean("electag");
                        boolean issucwriteback = (boolean) TmcParameterHelper.getAppParameter(appId,cdmBill.getDynamicObject("company").getLong("id"),
                                "issucwriteback");
                        boolean isDraftallocate = "cdm-draftallocate".equalsIgnoreCase(cdmBill.getString("source"));
                        if((!isElect || !isElectTag) && isAllowmodifydate && issucwriteback && !isDraftallocate){
                            cdmBill.set("bizfinishdate", finishDate);
                        }
                    }
                }
                // The bills are saved inside a transaction from TX.requiresNew. The
                // try-with-resources statement closes the handle when the save returns or throws.
                try (TXHandle tx = TX.requiresNew()) {
                    TmcDataServiceHelper.save(tradeBillList);
                }
            }
            // drawbillsave runs only after the date has been written, so the operation sees the
            // updated bizfinishdate.
            if (dataMap != null) {
                logger.info("list closedCallBack");
                callDraftSave();
            }
        }
    }

    /**
     * Invokes drawbillsave on the list with a fresh OperateOption. A failed result is only logged,
     * and the list is still refreshed afterwards because drawbillsave is one of the refresh keys.
     */
    private void callDraftSave(){
        OperateOption op = OperateOption.create();

        OperationResult operationResult = this.getView().invokeOperation("drawbillsave", op);
        if (! operationResult.isSuccess()){
            logger.info("list operationResult.getMessage:" + operationResult.getMessage());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A false confirm skips every check below. This is the path for operations re-invoked from
        // confirmCallBack after the user agreed. The flag is consumed here, so only that one
        // operation goes unchecked.
        if (!confirm) {
            confirm = true;
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] pkArr = selectedRows.getPrimaryKeyValues();
        Set<Object> discountCompanyIds = new HashSet<>();
        StringJoiner msg= new StringJoiner("");
        StringJoiner interestMsg = new StringJoiner("");
        StringJoiner allMsg = new StringJoiner("");
        // Loads the full selected bills, since the checks read nested fields such as company,
        // drafttype, recbody and entrys.
        DynamicObject[] drafttradebills = BusinessDataServiceHelper.load(pkArr, MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));

        if ("submit".equals(opKey)) {
            // Gathers the companies of discount bills only. One query can then find which of them
            // have a direct-connect setting, instead of querying once per bill.
            for (DynamicObject drafttradebill : drafttradebills) {
                if (isDiscountBill(drafttradebill)) {
                    discountCompanyIds.add(drafttradebill.getDynamicObject("company").getPkValue());
                }
            }
            ArrayList<Long> directConnCompanyIds = getDirectConnCompanyIds(discountCompanyIds.toArray(new Object[] {}));

            for (DynamicObject drafttradebill : drafttradebills) {
                String busicontractno = drafttradebill.getString("busicontractno");
                Long company = drafttradebill.getDynamicObject("company").getLong("id");
                DynamicObject draftType = drafttradebill.getDynamicObject("drafttype");
                if (isDiscountBill(drafttradebill)) {
                    DynamicObject reBody = drafttradebill.getDynamicObject("recbody");
                    String number = null;
                    String billMedium = draftType.getString("billmedium");
                    if(!ObjectUtils.isEmpty(reBody)){
                        DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
                        if(EmptyUtil.isNoEmpty(bank_cate)){
                            number = bank_cate.getString("number");
                        }
                    }
                    // A discount bill is listed in the contract-number message only when all of
                    // these hold: busicontractno is empty, the recbody bank category number is
                    // "BC-0032", the draft type medium is electric, and its company is in the
                    // direct-connect list. Otherwise the bill is listed in the interest message
                    // when TradeBillAmountHelper.notConfirmDisounctInterest returns false.
                    if (StringUtils.isEmpty(busicontractno) && number != null && number.equals("BC-0032") && BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && directConnCompanyIds.contains(company)) {
                        msg.add(drafttradebill.getString("billno"));
                        msg.add(";\r\n");
                    }else{
                        boolean isNeedConfirm = TradeBillAmountHelper.notConfirmDisounctInterest(drafttradebill);
                        if(!isNeedConfirm) {
                            interestMsg.add(drafttradebill.getString("billno"));
                            interestMsg.add(";\r\n");
                        }
                    }
                    boolean iseditdiscountentry = drafttradebill.getBoolean("iseditdiscountentry");
                    DynamicObjectCollection entry = drafttradebill.getDynamicObjectCollection("entrys");
                    // A discount bill with more than one entry and iseditdiscountentry off cancels
                    // the submit and shows its own confirm. If the user agrees, confirmCallBack
                    // re-invokes submit with confirm cleared.
                    if(EmptyUtil.isNoEmpty(entry) && entry.size() > 1 && !iseditdiscountentry){
                        this.getView().showConfirm(ResManager.loadKDString("打开编辑利息明细开关才能完成提交电票在线贴现，是否继续？",
                                            "TradeBillTplEdit_36", "tmc-cdm-formplugin"),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                                    "CONFIRM_SUBMIT_DISCOUNT_CALLBACK", this));
                        args.setCancel(true);
                    }
                }
            }
            String billnoStr = msg.toString();
            String interestBillnoStr = interestMsg.toString();
            if (billnoStr != null && billnoStr.length() > 0) {
                allMsg.add(String.format(ResManager.loadKDString("(%s)单据浦发银行电票直连贴现必须维护交易合同号，是否继续？",
                                        "TradeBillList_1", "tmc-cdm-formplugin"),
                        billnoStr));
            }
            if (interestBillnoStr != null && interestBillnoStr.length() > 0) {
                allMsg.add(String.format(ResManager.loadKDString("(%s)实付贴现利息与贴现试算结果不一致，是否继续？",
                                "TradeBillList_1_1", "tmc-cdm-formplugin"),
                        interestBillnoStr));
            }
            // Both message groups are joined with no separator into one confirm box. The submit is
            // cancelled; answering Yes re-invokes it through CONFIRM_SUBMITBILLTRADELIST_CALLBACK
            // with confirm cleared.
            String allMsgStr = allMsg.toString();
            if (allMsgStr != null && allMsgStr.length() > 0) {
                this.getView().showConfirm(allMsgStr,
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                                "CONFIRM_SUBMITBILLTRADELIST_CALLBACK", this));
                args.setCancel(true);
            }
        }

        if ("invalid".equals(opKey)) {
            // A single bill that has a sourcebillid set and is marked isdrawfail is enough to
            // cancel the invalid operation and ask for confirmation first.
            boolean exsitHasSourceAndDrawFailed = Arrays.stream(drafttradebills).anyMatch(e->EmptyUtil.isNoEmpty(e.getLong("sourcebillid")) && e.getBoolean("isdrawfail"));
            if (exsitHasSourceAndDrawFailed) {
                this.getView().showConfirm(ResManager.loadKDString("业务处理单存在上游单据并且已经进行确认失败，直接作废会导致上游单据无法操作反审核或逆向删除（如上游单据需逆向处理可通过删除业务处理单处理），请确认是否继续作废？",
                                        "TradeBillList_1_2", "tmc-cdm-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                                        "CONFIRM_INVALID_CALLBACK", this));
                args.setCancel(true);
            }
        }

    }

    //判断是否为贴现业务单
    private boolean isDiscountBill(DynamicObject drafttradebill) {
        // The comparison is against the trade type value of DraftTradeTypeEnum.DISCOUNT, and a
        // null tradetype counts as not discount.
        String tradtype = drafttradebill.getString("tradetype");
        return tradtype != null && tradtype.equals(DraftTradeTypeEnum.DISCOUNT.getValue());
    }

    //判断公司是否在电票直连关系表
    private ArrayList<Long> getDirectConnCompanyIds(Object[] companyIds) {
        // Loads the cdm_electicdirconset rows for the given companies restricted to one fixed
        // directconnchannel id. It returns their company ids: an empty list when nothing matches,
        // and possibly repeated ids when a company has several rows.
        List<Long> directConnCompanyIds = new ArrayList<>(8);
        QFilter orgFilter = new QFilter("company", "in", companyIds);
        orgFilter.and("directconnchannel", "=", Long.valueOf(544782186595789012L));
        DynamicObject[] electricDirects = BusinessDataServiceHelper.load("cdm_electicdirconset",
                "defaultaccount,company", orgFilter.toArray());
        if (electricDirects != null && electricDirects.length >= 1) {
            for (DynamicObject electricDirect : electricDirects) {
                directConnCompanyIds.add(electricDirect.getDynamicObject("company").getLong("id"));
            }
            return (ArrayList) directConnCompanyIds;
        }
        return (ArrayList) directConnCompanyIds;
    }
}
