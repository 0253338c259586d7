/*
 * Drives the edit page of an electronic draft handling bill. Before the data is bound, it writes
 * the amount in Chinese capital characters, puts one digit of the amount on each of a row of
 * labels and shows a combined status text. beforeDoOperation opens the electronic contract, and it
 * cancels the remit-cancel operation unless the draft is waiting to be signed. afterDoOperation
 * acts on finished operations: it opens the reject dialog, the status-change bill or its list, or
 * the back-info form. The reject dialog's close callback copies the reject opinion into the model,
 * then either invokes the receive operation or saves an offline rejection and writes it back to
 * the linked receivable bill.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.ViewElectContractService;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.AmountUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 电票处理单据 编辑页面插件
 */
public class EleDraftBillHandleEdit extends AbstractTmcBillEdit {
    /**
     * Subscribes to the entry toolbar so that itemClick below receives the two sort buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("entrytoolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so that the amount labels and status labels are filled from model
        // values when the page first renders.
        this.buildMainInfo();
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("orderdesc".equals(itemKey) || "orderasc".equals(itemKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // The sort flag is 1 for "orderasc" and 2 for "orderdesc". Only these two keys reach
            // this line, so any key other than "orderasc" here means descending order by
            // endorsement date.
            int sortType = "orderasc".equals(itemKey) ? 1 : 2;
            entryGrid.setRowSort("endorsedate", sortType);
        }
    }

    /**
     * Fills the amount area of the page: first the capital-character text, then the per-digit
     * labels from cents upward, then the currency sign on the label just above the highest digit,
     * and finally the note and circulation status labels.
     */
    private void buildMainInfo(){
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        // 1.绘制金额大写数字
        String amountCN = AmountUtil.number2CNMontrayUnit(amount);
        Label amountLabel = this.getView().getControl("labelamount");
        // 大写金额
        amountLabel.setText(amountCN);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Without a currency the method returns at this point. Only the capital-amount label has
        // been set, so the digit labels and the status labels keep their design-time text.
        if (currency==null){
            return;
        }
        // The currency text is filled from the currency name only when it is empty. The set is
        // wrapped in beginInit/endInit, so the value is written as initial data rather than as an
        // edit.
        if (StringUtils.isEmpty(this.getModel().getValue("currencytext").toString())){
            this.getModel().beginInit();
            this.getModel().setValue("currencytext", currency.get("name"));
            this.getModel().endInit();
        }

        // Index 0 is the cents label and index 11 is the ten-billions label. This order matches
        // the digits read from the right of the amount string.
        List<Label> labelList = new ArrayList<>(12);
        // 分
        labelList.add(this.getView().getControl("centLabel"));
        // 角
        labelList.add(this.getView().getControl("tenCentLabel"));
        // 个位
        labelList.add(this.getView().getControl("unitLabel"));
        // 十位
        labelList.add(this.getView().getControl("tenLabel"));
        // 百位
        labelList.add(this.getView().getControl("hundredLabel"));
        // 千位
        labelList.add(this.getView().getControl("thousandLabel"));
        // 万位
        labelList.add(this.getView().getControl("tenThousandLabel"));
        // 十万位
        labelList.add(this.getView().getControl("hundredThousandLabel"));
        // 百万位
        labelList.add(this.getView().getControl("millionLabel"));
        // 千万位
        labelList.add(this.getView().getControl("tenMillionLabel"));
        // 亿位
        labelList.add(this.getView().getControl("billionLabel"));
        // 十亿位
        labelList.add(this.getView().getControl("tenBillionLabel"));
        // 设置小数格式
        BigDecimal finalAmount = amount.setScale(2, RoundingMode.HALF_UP);
        // Worked example: 1234.5 is scaled to "1234.50" and stripped to "123450". The loop then
        // sets cent=0, tenCent=5, unit=4, ten=3, hundred=2 and thousand=1, and labelList.get(6),
        // the ten-thousands label, receives the currency sign.
        String finalAmountStr=finalAmount.toString();
        // 去除小数点
        finalAmountStr=  finalAmountStr.replace(".","");
        char[] amountArr = finalAmountStr.toCharArray();
        int j =0;
        // i walks the digit characters from the last one to the first, while j counts up through
        // labelList. Each label therefore receives the digit of its own decimal place, up to the
        // ten-billions label.
        for (int i = amountArr.length-1; i >= 0 && j < labelList.size(); i--) {
            // 从低位到高位逐位填写
            Label currLabel = labelList.get(j);
            currLabel.setText(amountArr[i]+"");
            j++;
        }
        // 最高位之后的标签显示币种符号
        // The label index equals the digit count, which is the first label not used by the loop. A
        // currency with no sign leaves that label empty, and an amount that fills every label has
        // no sign label.
        if (amountArr.length < labelList.size()) {
            Label currLabel = labelList.get(amountArr.length);
            currLabel.setText(currency.get("sign")==null?"":currency.get("sign")+"");
        }


        String noteStatus = (String) this.getModel().getValue("notestatus");
        String cirStatus = (String) this.getModel().getValue("cirstatus");
        // Status codes without an enum name become empty strings, so the check below can tell when
        // neither status is known.
        String noteStatusStr = (StringUtils.isEmpty(EleDraftNoteStatusEnum.getName(noteStatus)) ?  "" : EleDraftNoteStatusEnum.getName(noteStatus));
        String cirstatusStr = (StringUtils.isEmpty(EleDraftCirStatusEnum.getName(cirStatus)) ?  "" : EleDraftCirStatusEnum.getName(cirStatus));
        Label noteCirStatusLabel = this.getView().getControl("notecirstatuslabel");
        Label subRangeLabel = this.getView().getControl("subrangelabel");
        // When neither the note status nor the circulation status resolves to a name, the text
        // falls back to the ticket status name, or to empty text. The sub-range label is not
        // written in this fallback.
        if (EmptyUtil.isEmpty(noteStatusStr) && EmptyUtil.isEmpty(cirstatusStr)){
            String ticketStatus = (String) this.getModel().getValue("ticketstatus");
            if (EmptyUtil.isEmpty(ticketStatus)){
                noteCirStatusLabel.setText("");
            }else {
                EleDraftBillStatusEnum ticketStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
                String ticketStatusStr = EmptyUtil.isEmpty(ticketStatusEnum) ?  "" : ticketStatusEnum.getName();
                noteCirStatusLabel.setText(ticketStatusStr);
            }

        }else{
            // Both names are joined with a hyphen even if one is empty, so a note status "A" with
            // no circulation status shows as "A-".
            noteCirStatusLabel.setText(noteStatusStr +"-"+ cirstatusStr);
            subRangeLabel.setText((String)this.getModel().getValue("subrange"));

        }


    }
    /**
     * Handles two operations before they run. "viewcontract" opens the bill's electronic contract
     * and lets the operation go on. Remit-cancel is validated against the draft's status fields
     * and is cancelled with an error when the draft is not in a signable state.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(StringUtils.equals(operateKey,"viewcontract")){
           {
               Object pkValue = this.getModel().getValue("id");
               ViewElectContractService viewElectContractService = new ViewElectContractService();
               // The contract is opened by the current bill's primary key, read from the model
               // field "id".
               viewElectContractService.openEleContractById(this.getView(),pkValue);
           }
        }
        //电票交易查询-提示承兑取消操作 添加校验逻辑，只有在电票的票据状态，提示承兑待签收、提示收票待签收才可以进行取消操作
        if(ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(operateKey)){
            String ticketStatus = (String)this.getModel().getValue("ticketstatus");
            String noteStatus = (String)this.getModel().getValue("notestatus");
            String cirStatus = (String)this.getModel().getValue("cirstatus");
            String subRange = (String)this.getModel().getValue("subrange");
            // isNewECDs decides from the note status and the sub-range which status rules apply to
            // this draft.
            String isNewData = EleDraftHelper.isNewECDs(noteStatus,subRange);
            if (EleDraftIsNewECDS.NEW.getValue().equals(isNewData)){
                // Under the new rules, cancel is allowed only when the circulation status is
                // TF0302 and the note status is CS01 or CS02. Any other combination shows the
                // error and cancels the operation.
                if (!(EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)
                        && (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus) || EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus)))){
                    this.getView().showErrorNotification(ResManager.loadKDString("只有提示承兑待签收、提示收票待签收可以取消操作，其他票据状态不能发起取消操作。","EleDraftBillHandleEdit_1", "tmc-cdm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }else {
                // Under the old rules, only the single ticket status is checked. It must be
                // ACCEPTANCE or INVOICE.
                if (!ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCE.getValue())
                        && !ticketStatus.equals(EleDraftBillStatusEnum.INVOICE.getValue())){
                    this.getView().showErrorNotification(ResManager.loadKDString("只有提示承兑待签收、提示收票待签收可以取消操作，其他票据状态不能发起取消操作。","EleDraftBillHandleEdit_1", "tmc-cdm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

        }
    }


    /**
     * Dispatches on the operation key after the operation has run. The reject and view-record
     * branches return early when the operation failed. The status-change branch uses only the
     * successful ids, and the back-info branch uses the first of them.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        FormOperate formOperate = (FormOperate)event.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("opType", operateKey);
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        if ("notesigninreject".equals(operateKey) || "offlinereject".equals(operateKey)) {
            if(!event.getOperationResult().isSuccess()){
                return;
            }
            // 系统参数：是否只有在签收通知单据拒收时才能拒收票据
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, ((DynamicObject)this.getModel().getValue("company")).getLong("id"),"checksignnotice");
            String rejectOpinion = (String) this.getModel().getValue("signopinion");
            if(checkSignNotice && !SignOpinionEnum.REJECT.getValue().equals(rejectOpinion) ){
                this.getView().showErrorNotification(ResManager.loadKDString("系统参数控制只有在签收通知单据拒收时才能拒收票据。", "EleDraftBillHandleList_8", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            // The modal reject form uses the operation key as its callback id. closedCallBack
            // relies on that id to tell an online rejection from an offline one.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("cdm");
            showParameter.setFormId("cdm_electronic_reject");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if("notesigninreject".equals(operateKey)){
                showParameter.setCloseCallBack(new CloseCallBack(this, "notesigninreject"));
            }else{
                showParameter.setCloseCallBack(new CloseCallBack(this, "offlinereject"));
            }
            this.getView().showForm(showParameter);
        }else if("modifyebstatus".equals(operateKey)){
            // The successful ids are sent to the status-change bill as sourceIdList. A source type
            // is added only for the pay, receive and sign deal entities, and nothing opens when no
            // id succeeded.
            String entityId = formOperate.getEntityId();
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            if(pkValues.size()>0){
                Map<String,Object> param = new HashMap<>();
                Map<String,Object> customParam = new HashMap<>();
                customParam.put("sourceIdList",pkValues);
                if(StringUtils.equals(entityId, "cdm_electronic_pay_deal")){
                    customParam.put("sourcetype","cdm_electronic_pay_deal");
                }else if(StringUtils.equals(entityId, "cdm_electronic_rec_deal")){
                    customParam.put("sourcetype","cdm_electronic_rec_deal");
                }else if(StringUtils.equals(entityId, "cdm_electronic_sign_deal")){
                    customParam.put("sourcetype","cdm_electronic_sign_deal");
                }
                param.put("customParam",customParam);
                param.put("formId","cdm_ebstatuschange");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param,this);
            }
        }else if("viewmodifyrecord".equals(operateKey)){

            if(!event.getOperationResult().isSuccess()){
                return;
            }

            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            // Only the first successful id is checked for existing status-change bills. The same
            // filter then limits the list page that opens; when no such bill exists, a tip is
            // shown instead.
            Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
            QFilter qFilter = new QFilter("entryentity.billsourceid", QCP.equals, pkValue);
            boolean isExistChangeBill = QueryServiceHelper.exists("cdm_ebstatuschange", new QFilter[]{qFilter});
            if(pkValues.size() >0 && isExistChangeBill){
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillFormId("cdm_ebstatuschange");
                List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
                qFiltersCol.add(qFilter);
                getView().showForm(showParameter);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("没有修改记录", "EleDraftRecList_1", "tmc-cdm-formplugin", new Object[0]));
            }
        }
        else if("backinfo".equals(operateKey)){
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cdm_electronic_backinfo");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            // The back-info form receives the first successful id as eleBillId; without one it
            // does not open.
            if(pkValues.size()>0){
                formParameter.setCustomParam("eleBillId",pkValues.get(0));
                this.getView().showForm(formParameter);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 查询变更单
        super.confirmCallBack(e);
        // Acts only when the "existChangeBillConfirm" box is answered Yes. It opens the
        // status-change bill whose primary key is the cached "successIds" string, then removes
        // that cache entry so the value is not reused.
        if (StringUtils.equals("existChangeBillConfirm", e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String successString = this.getPageCache().get("successIds");
            BillShowParameter sp = new BillShowParameter();
            sp.setBillTypeId("cdm_ebstatuschange");
            sp.setFormId("cdm_ebstatuschange");
            sp.setPkId(successString);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(sp);
            this.getPageCache().remove("successIds");
            return;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The return data is null when the dialog closes without returning data. In that case both
        // branches are skipped and only updateView runs.
        Map<String, Object> popWindowInfo = (Map)closedCallBackEvent.getReturnData();
        if ("notesigninreject".equals(closedCallBackEvent.getActionId()) && popWindowInfo != null){
            String rejectOpinion = (String)popWindowInfo.get("rejectOpinion");
            // The reject opinion goes into the remark before receiveop is invoked, so the
            // operation runs on a model that already holds it.
            this.getModel().setValue("remark", rejectOpinion);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            // opType carries the callback id "notesigninreject" into receiveop, together with the
            // "ishasright" flag.
            operateOption.setVariableValue("opType", closedCallBackEvent.getActionId());
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, ((DynamicObject)this.getModel().getValue("company")).getLong("id"),"checksignnotice");
            // When "checksignnotice" is on, receiveop runs only if the sign opinion equals REJECT,
            // and otherwise an error is shown. When it is off, receiveop runs directly. In both
            // paths the success notice appears only when the operation succeeds.
            if(checkSignNotice){
                String signOpinion = this.getModel().getValue("signopinion") == null?"":this.getModel().getValue("signopinion").toString();
                if(!SignOpinionEnum.REJECT.getValue().equals(signOpinion)){
                    this.getView().showErrorNotification(ResManager.loadKDString("系统参数控制只有在签收通知单据拒收时才能拒收票据。", "EleDraftBillHandleList_13", "tmc-cdm-formplugin", new Object[0]));
                }else{
                    OperationResult operationResult = this.getView().invokeOperation("receiveop", operateOption);
                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
                    }
                }
            }else{
                OperationResult operationResult = this.getView().invokeOperation("receiveop", operateOption);
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
                }
            }


        }
        if ("offlinereject".equals(closedCallBackEvent.getActionId()) && popWindowInfo != null){
            String rejectOpinion = (String)popWindowInfo.get("rejectOpinion");
            this.getModel().setValue("remark", rejectOpinion);
            // An offline rejection calls no bank operation. It records the trade type, the current
            // time and user, a bank-failure status and a message with the user name, then saves
            // the bill directly.
            this.getModel().setValue("tradetype", "notesigninreject");
            this.getModel().setValue("signalorrefusetime", new Date());
            this.getModel().setValue("signalorrefuseoper", RequestContext.get().getCurrUserId());
            this.getModel().setValue("ebstatus", EbStatus.BANK_FAIL.getName());
            this.getModel().setValue("bankmsg", RequestContext.get().getUserName()+ " " + ResManager.loadKDString("离线拒收", "EleDraftBillHandleEdit_2", "tmc-cdm-formplugin", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
            // A positive source id marks a linked receivable bill. That bill's transfer status is
            // set to FAILING and saved before validateAndWriteBack runs with the same id.
            if (Long.parseLong(this.getModel().getValue("sourceid").toString()) > 0L) {
                DynamicObject[] recBills = TmcDataServiceHelper.load(new Object[]{this.getModel().getValue("sourceid")}, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                if (recBills != null && recBills.length > 0) {
                    recBills[0].set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                    SaveServiceHelper.save(recBills);
                    ElcDraftBillWriteBackDraftBill.validateAndWriteBack( Long.parseLong(this.getModel().getValue("sourceid").toString()));
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "EleDraftBillHandleEdit_3", "tmc-cdm-formplugin", new Object[0]));

        }
        // Refreshes the page after every close callback, including ones that changed nothing.
        this.getView().updateView();
    }

}
