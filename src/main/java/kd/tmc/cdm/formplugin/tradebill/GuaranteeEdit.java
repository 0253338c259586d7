/*
 * Drives the edit form of a guarantee bill. It fills a grid of draft-bill entries from drafts the
 * user picks or the opening page passes in, keeps the header totals (amount, count, credit total)
 * in step with those rows, and builds the request for the credit-limit pop-up. afterCreateNewData
 * sets defaults and imports incoming drafts, and afterBindData applies biztype controls and
 * refreshes draft details for saved bills. propertyChanged reacts to header edits by clearing the
 * rows and credit fields, so they never disagree with the new header. Draft selection runs as a
 * check in beforeDoOperation, a list pop-up in afterDoOperation and a result in closedCallBack.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.abstracts.guarantee.AbstractGuaranteeTrade;
import kd.tmc.cdm.business.abstracts.guarantee.GuaranteeTradeFactory;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.PersonnelTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * <p>担保业务单插件类</p>
 *
 */
public class GuaranteeEdit extends AbstractTmcBillEdit {

    /**
     * Attaches the before-F7 listeners for guarantor, draft bill, credit limit and draft type.
     * Each lookup then filters or validates against the header values as they are when it opens,
     * not as they were when the form loaded.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addGuarantorF7SelectListener();//担保人F7
        addDraftBillF7SelectListener();
        addCreditLimitF7SelectListener();
        addDraftTypeF7SelectListener();
    }

    /**
     * Sets defaults in a fixed order. The currency comes from the company, then the default draft
     * type is set, then any drafts passed by the opening page are imported, which may overwrite
     * currency, draft type and rptype. The credit type goes last because it reads whatever draft
     * type survived the earlier steps.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCurrency();//初始化币别
        initDraftType();
        initDataFromBillPage();//从票据转入的信息
        initCreditType();
    }

    /**
     * Runs for new and saved bills alike. It applies the biztype-specific controls and guarantor
     * visibility, then, for bills loaded from the database, refreshes the draft detail columns
     * from the current draft records.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initBizTypeRelease();
        this.initDataForDetails();
    }

    /**
     * Only the first ChangeData is read, so the new value, old value and rowIndex describe a
     * single change; rowIndex matters only for entry fields such as creditamount and billamt.
     * Header fields that decide which drafts fit the bill clear every row, recompute totals and
     * clear the credit fields, because those rows and any chosen credit limit were picked under
     * the old header.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeDataArray = e.getChangeSet();
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        Object propVal = changeDataArray[0].getNewValue();
        Object oldValue = changeDataArray[0].getOldValue();
        int rowIndex = changeDataArray[0].getRowIndex();
        switch (key) {
            case "guarantor":
                // Emptying the grid before summing makes amount, count and credit total drop to
                // zero.
                model.deleteEntryData("billentries");
                this.sumDraftAmtAndCount();//计算票据总金额和票据数量
                this.processCreditLimit(); //清空授信信息
                // The guarantor name is copied into guarantortext with change events suspended;
                // otherwise the guarantortext case would run and clear the grid a second time.
                if (EmptyUtil.isNoEmpty(propVal)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantortext",
                            ((DynamicObject) propVal).get("name"));
                }
                break;
            case "currency":
            case "rptype":
            case "guarantortext":
                model.deleteEntryData("billentries");
                this.sumDraftAmtAndCount();//计算票据总金额和票据数量
                this.processCreditLimit(); //清空授信信息
                break;
            case "supportbankdraft":
                // Ticking support for bank drafts is refused for the two accepter-related
                // biztypes. The old value is written back and the method returns.
                if ((Boolean) propVal) {
                    String bizType = (String) this.getModel().getValue("biztype");
                    //业务分类为承兑人相关的保贴类型不支持保贴银票
                    boolean isAccpeter = GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue().equals(bizType)
                            || GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue().equals(bizType);
                    if (isAccpeter) {
                        this.getView().showTipNotification(ResManager.loadKDString("业务分类为承兑人相关的保贴类型不支持保贴银票。", "GuaranteeEdit_7_1", "tmc-cdm-formplugin"));
                        // This setValue is not wrapped in beginInit/endInit, so the change handler
                        // runs again with the old value and takes the branch below.
                        this.getModel().setValue("supportbankdraft", oldValue);
                        return;
                    }
                } else {
                    // When support is turned off, only the first row's draft is checked. If it is
                    // a bank-acceptance draft, the draft type is reset to the default business
                    // type. Setting the draft type runs the drafttype case, which clears the grid.
                    DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
                    if (EmptyUtil.isEmpty(entries)) {
                        return;
                    }
                    DynamicObject draft = entries.get(0).getDynamicObject("draftbill");
                    if (EmptyUtil.isNoEmpty(draft)) {
                        // The draft is reloaded as cdm_draftbillf7 to read its draft bill type; a
                        // missing record leaves everything as it is.
                        DynamicObject draftDb = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_draftbillf7");
                        if (EmptyUtil.isEmpty(draftDb)) {
                            return;
                        }
                        DynamicObject draftType = draftDb.getDynamicObject("draftbilltype");
                        String settlementType = draftType.getString("settlementtype");
                        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) { //银行承兑汇票
                            this.initDraftType();
                        }
                    }
                }
                break;
            case "biztype":
                // A new biztype first re-applies its screen controls, and for accepter types
                // forces rptype to the paying side. The grid is then cleared because the draft
                // filters are chosen by biztype.
                initBizTypeRelease();
                model.deleteEntryData("billentries");
                this.sumDraftAmtAndCount();//计算票据总金额和票据数量
                this.processCreditLimit(); //清空授信信息
                break;
            case "guaranteetype":
                // The guarantor text is blanked quietly. The guarantor controls are then reset for
                // the new type before the grid and credit data are cleared.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantortext", null);
                processGuarantor();//初始化担保人信息
                model.deleteEntryData("billentries");
                this.sumDraftAmtAndCount();//计算票据总金额和票据数量
                this.processCreditLimit(); //清空授信信息
                break;
            case "discountorg":
                // The discount org doubles as the credit limit org. processCreditLimit clears
                // discountorg, and that null also passes through here to creditlimitorg.
                model.setValue("creditlimitorg", propVal);
                break;
            case "drafttype":
                model.deleteEntryData("billentries");
                this.sumDraftAmtAndCount();//计算票据总金额和票据数量
                this.processCreditLimit(); //清空授信信息
                // A new draft type also re-derives the default credit type linked to it.
                this.initCreditType();
                break;
            case "creditamount":
                BigDecimal billAmt = (BigDecimal) this.getModel().getValue("billamt", rowIndex);
                // Rows whose bill amount is zero skip both the range check and the credit total
                // update.
                if (BigDecimal.ZERO.compareTo(billAmt) != 0) {
                    // Empty, zero, negative, or above the row's bill amount is rejected and the
                    // old value is restored quietly. For example, with billamt 1000.00, entering
                    // 1200 or 0 is undone, while 800 is kept and summed into credittotalamount.
                    if (validateCreditAmount(propVal, billAmt)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该行占用授信金额修改范围在[0,%s]。", "GuaranteeEdit_7", "tmc-cdm-formplugin", billAmt));
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditamount", oldValue, rowIndex);
                        return;
                    }
                    this.sumCreditTotalAmount();//占用授信总金额汇总
                }
                break;
            case "draftbill":
                this.sumDraftAmtAndCount();//计算票据总金额和票据数量
                // Changing one row's draft keeps the other rows but drops any chosen credit limit.
                this.processCreditLimit(); //清空授信信息
                break;
            case "billamt":
                // The row's credit amount follows the transfer amount, and this setValue runs the
                // creditamount case to validate and re-sum credit. Amount and count are refreshed
                // afterwards.
                this.getModel().setValue("creditamount", propVal, rowIndex);
                this.sumDraftAmtAndCount();//计算总金额
                break;
            default:
                break;
        }
    }

    @Override
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        super.verifyInput(key, value, e);
        if ("billamt".equals(key)) {
            int index = e.getRowIndex();
            // Empty input, or the text "0", passes without a check.
            if (value == null || "0".equals(value)) {
                return;
            }
            Long pkId = (Long) this.getModel().getValue("id");
            DynamicObjectCollection billEntries = getModel().getEntryEntity("billentries");
            DynamicObject billEntrie = billEntries.get(index);
            DynamicObject draftBill = billEntrie.getDynamicObject("draftbill");
            BigDecimal dataBaseAmt = GuaranteeHelper.getCanScanBillAmount(draftBill.getPkValue(), pkId);
            BigDecimal amount = draftBill.getBigDecimal("amount");
            // The upper bound is the draft amount minus the value returned by
            // GuaranteeHelper.getCanScanBillAmount for this draft and bill id, or the full draft
            // amount when that value is zero. For example, a 10000 draft with 4000 returned allows
            // up to 6000, so 6500 shows the tip and cancels the post-back.
            BigDecimal canScanAmount = dataBaseAmt.compareTo(BigDecimal.ZERO) == 0 ? amount : amount.subtract(dataBaseAmt);
            if (canScanAmount.compareTo(new BigDecimal(String.valueOf(value))) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该行“转让金额”的修改范围在[0.01,%s]。", "GuaranteeEdit_8", "tmc-cdm-formplugin", canScanAmount));
                e.setCancel(true);
            }
            // The row is refreshed whether or not the value was cancelled, so the grid shows the
            // model's current value.
            this.getView().updateView("billentries", index);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject guaranteeDiscountDy = model.getDataEntity(true);
        // The draft list pop-up needs company, currency and draft type. The first missing one is
        // reported and the operation is cancelled.
        if ("selectdraft".equals(opKey)) {
            if (EmptyUtil.isEmpty(guaranteeDiscountDy.getDynamicObject("company"))) {
                getView().showTipNotification(new CdmBizResource().getTipCompanyShort(), 2000);
                args.setCancel(true);
                return;
            }
            if (EmptyUtil.isEmpty(guaranteeDiscountDy.getDynamicObject("currency"))) {
                getView().showTipNotification(new CdmBizResource().getTipCurrCheck(), 2000);
                args.setCancel(true);
                return;
            }
            if (EmptyUtil.isEmpty(guaranteeDiscountDy.getDynamicObject("drafttype"))) {
                getView().showTipNotification(new CdmBizResource().getTipDrafttypeShort(), 2000);
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // This only opens the draft list; the chosen rows arrive later in closedCallBack under
            // the same action id.
            case "selectdraft":
                this.selectDraftBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String key = e.getEntryProp().getName();
        switch (key) {
            // Deleting rows re-sums amount, count and credit total. Unlike the header-change
            // paths, the chosen credit limit is kept.
            case "billentries":
                this.sumDraftAmtAndCount();//计算总金额
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        switch (actionId) {
            // Both actions were registered with a CloseCallBack on this plugin. An empty or
            // cancelled draft selection leaves the bill untouched.
            case "selectdraft":
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                if (EmptyUtil.isEmpty(rows)) {
                    return;
                }
                // The primary keys of the picked list rows become the draft ids. Totals are
                // re-summed even when batchFillBillEntry adds nothing because the companies
                // differ.
                this.batchFillBillEntry(rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
                //计算票据总金额
                this.sumDraftAmtAndCount();
                break;
            case "creditlimit":
                if (returnData instanceof String) {
                    // The credit pop-up returns a JSON string that is read into
                    // CreditLimitF7ResBean. Any other return type is ignored.
                    CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
                    Long creditLimitId = res.getCreditLimitId();
                    model.setValue("creditlimit", creditLimitId);
                    model.setValue("creditcurrency", res.getTargetCurrencyId());
                    // The limit and its currency are stored first. The actual occupied amount is
                    // stored only when it equals credittotalamount. For example, 5000 against a
                    // 5000 total is accepted, but 4800 only shows a tip and leaves
                    // creditactualamount unchanged.
                    if (dataEntity.getBigDecimal("credittotalamount").compareTo(res.getRealBizAmt()) != 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("实际占用授信金额必须和占用授信额度合计相同，请重新占用授信。", "GuaranteeEdit_5", "tmc-cdm-formplugin"));
                        return;
                    }
                    model.setValue("creditactualamount", res.getRealBizAmt());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 担保人类型为本方单位时过滤只能选择资金组织
     */
    private void addGuarantorF7SelectListener() {
        // The control is checked before a listener is attached, since getControl may return
        // nothing for it.
        BasedataEdit guarantor = this.getControl("guarantor");
        if (EmptyUtil.isNoEmpty(guarantor)) {
            guarantor.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                String guaranteeType = (String) this.getModel().getValue("guaranteetype");
                // Only the own-organization guarantee type narrows the list to records with
                // fisbankroll set and passes orgFuncId as a custom parameter. The filter is added
                // to the list's existing filters, so those stay in force. Other types see the list
                // unfiltered.
                if (StringUtils.equals(guaranteeType, PersonnelTypeEnum.BOS_ORG.getValue())) {
                    QFilter filter = new QFilter("fisbankroll", "=", "1");
                    showParameter.setCustomParam("orgFuncId", "08");
                    List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                    filters.add(filter);
                }
            });
        }
    }

    /**
     * 票据F7前设置查询条件
     */
    private void addDraftBillF7SelectListener() {
        BasedataEdit draftBillF7 = this.getControl("draftbill");
        draftBillF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Each open rebuilds the caption from rptype and replaces the list filters with those
            // of the biztype's trade strategy. selectDraftBill uses the same sources, so both
            // entry points offer the same drafts.
            showParameter.setCaption(this.getDraftBillShowFormCaption());
            showParameter.setMultiSelect(true);
            showParameter.getListFilterParameter().setQFilters(this.getDraftQFilters());
        });
    }

    /**
     * 授信额度F7前校验并传入授信占用参数
     */
    private void addCreditLimitF7SelectListener() {
        BasedataEdit creditLimitEdit = this.getControl("creditlimit");
        creditLimitEdit.addBeforeF7SelectListener(evt -> {
            // The lookup is cancelled with a tip while any input checked by creditLimitValidator
            // is missing. createCreditLimitUseBean therefore runs only once company, credit total,
            // credit limit org and credit type are present.
            String message = creditLimitValidator();
            if (EmptyUtil.isNoEmpty(message)) {
                this.getView().showTipNotification(message);
                evt.setCancel(true);
                return;
            }
            FormShowParameter sp = evt.getFormShowParameter();
            // The use bean travels as a custom parameter, and the close callback routes the result
            // to the creditlimit case of closedCallBack.
            sp.setCustomParam("KEY_F7PARAM", this.createCreditLimitUseBean());
            sp.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
        });
    }

    /**
     * 授信占用校验
     *
     * @return 校验不通过的提示信息，通过时为null
     */
    private String creditLimitValidator() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Checks run in order, and the message of the first failed check is returned.
        if (EmptyUtil.isEmpty(dataEntity.getDynamicObject("company"))) {
            return ResManager.loadKDString("请先选择资金组织。", "GuaranteeEdit_6", "tmc-cdm-formplugin");
        }
        if (EmptyUtil.isEmpty(dataEntity.getBigDecimal("credittotalamount"))) {
            return ResManager.loadKDString("请先选择票据。", "GuaranteeEdit_2", "tmc-cdm-formplugin");
        }
        if (EmptyUtil.isEmpty(dataEntity.getDynamicObject("creditlimitorg"))) {
            return ResManager.loadKDString("请选择贴现机构或授信机构。", "GuaranteeEdit_3", "tmc-cdm-formplugin");

        }
        if (EmptyUtil.isEmpty(dataEntity.getDynamicObject("credittype"))) {
            return ResManager.loadKDString("请选择授信类别。", "GuaranteeEdit_4", "tmc-cdm-formplugin");
        }
        return null;
    }

    /**
     * 组装授信占用参数
     *
     * @return 授信占用参数
     */
    private CreditLimitUseBean createCreditLimitUseBean() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        // A new bill has no primary key yet, so one is generated from the entity alias and written
        // into the entity. The bean and the bill then share one id before the first save.
        Long id = (Long) dataEntity.getPkValue();
        if (EmptyUtil.isEmpty(id)) {
            id = DB.genLongId(dataEntity.getDataEntityType().getAlias());
            dataEntity.set("id", id);
        }
        useBean.setPkId(id);
        useBean.setEntityName("cdm_guarantee_discount");
        useBean.setOrgId((Long) dataEntity.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long) dataEntity.getDynamicObject("currency").getPkValue());
        // 贴现机构作授信机构
        DynamicObject creditLimitOrg = dataEntity.getDynamicObject("creditlimitorg");
        useBean.setFinOrgId((Long) creditLimitOrg.getPkValue());
        DynamicObject creditTypeDy = dataEntity.getDynamicObject("credittype");
        useBean.setCreditTypeId((Long) creditTypeDy.getPkValue());
        DynamicObject draftType = dataEntity.getDynamicObject("drafttype");
        useBean.setCreditVariety(draftType.getString("name"));
        // Both the business amount and the maximum are the summed credit amounts of the rows.
        useBean.setBizAmt(dataEntity.getBigDecimal("credittotalamount"));
        useBean.setMaxAmt(dataEntity.getBigDecimal("credittotalamount"));
        useBean.setStartDate(dataEntity.getDate("bizdate"));
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("billentries");
        // The period runs from the bill's bizdate to the latest expiry date among the rows'
        // drafts. With no rows, the end date stays unset.
        DynamicObject maxDateDy = entries.stream().max(Comparator.comparing(e -> e.getDynamicObject("draftbill").getDate("draftbillexpiredate"))).orElse(null);
        if (EmptyUtil.isNoEmpty(maxDateDy)) {
            useBean.setEndDate(maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
        }
        return useBean;
    }

    /**
     * 票据类型的F7过滤
     * 1.结算方式为业务类型
     * 2.支持保贴银票且非承兑人相关业务分类时，也可选择银行承兑汇票
     */
    private void addDraftTypeF7SelectListener() {
        BasedataEdit draftTypeEdit = this.getControl("drafttype");
        draftTypeEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Business-settlement types are always offered. Bank-settlement types are OR-ed in
            // only when supportbankdraft is ticked and the biztype is not accepter-related.
            QFilter settlementTypeFilter = new QFilter("settlementtype", "=", SettleMentTypeEnum.BUSINESS.getValue());
            //业务分类为承兑人相关的保贴类型不支持保贴银票
            String bizType = (String) this.getModel().getValue("biztype");
            boolean isAccpeter = GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue().equals(bizType)
                    || GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue().equals(bizType);
            if ((Boolean) this.getModel().getValue("supportbankdraft") && !isAccpeter) {
                settlementTypeFilter.or(new QFilter("settlementtype", "=", SettleMentTypeEnum.BANK.getValue()));
            }
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // The enabled condition is AND-ed over the combined settlement condition, and the
            // result replaces any earlier list filter.
            showParameter.getListFilterParameter().setFilter(enableFilter.and(settlementTypeFilter));
        });
    }

    /**
     * 设置默认币别（基础币别）
     */
    private void initCurrency() {
        DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
        // Without a company nothing is set. Otherwise the company's base currency becomes the
        // currency, and this setValue also runs the currency change handler.
        if (EmptyUtil.isNoEmpty(companyDO)) {
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                this.getModel().setValue("currency", baseCurrency.getPkValue());
            }
        }
    }

    /**
     * 设置默认票据类型"商业承兑汇票"
     */
    private void initDraftType() {
        // Loads at most one enabled business-settlement draft type, ordered by number ascending,
        // so the lowest number becomes the default. When none exists, drafttype stays as it was.
        DynamicObject[] draftTypes = BusinessDataServiceHelper.load(
                "cdm_billtype",
                "id",
                new QFilter[]{new QFilter("settlementtype", "=", SettleMentTypeEnum.BUSINESS.getValue()),
                        new QFilter("enable", "=", "1")},
                "number asc",
                0,
                1);
        if (EmptyUtil.isNoEmpty(draftTypes)) {
            DynamicObject draftTypeDy = draftTypes[0];//取编码最小的
            this.getModel().setValue("drafttype", draftTypeDy.getPkValue());
        }
    }

    /**
     * 设置默认授信类别为票据类型关联的授信类别
     */
    private void initCreditType() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject draftTypeDy = dataEntity.getDynamicObject("drafttype");
        // Runs only when a draft type is set. Its linked credit type, or null, replaces the
        // current credit type.
        if (EmptyUtil.isNoEmpty(draftTypeDy)) {
            DynamicObject creditType = draftTypeDy.getDynamicObject("credittype");
            this.getModel().setValue("credittype", EmptyUtil.isNoEmpty(creditType) ? creditType : null);
        }
    }

    /**
     * 从票据页面转入信息
     */
    private void initDataFromBillPage() {
        // The opening page may pass billIds, sourceBillId and biztype as custom parameters.
        // Without billIds nothing here runs, so a plain new bill keeps its defaults.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> billIds = (List<Object>) customParams.get("billIds");
        if (EmptyUtil.isEmpty(billIds)) {
            return;
        }
        //上游页面传过来的来源单据id和业务分类,若有则设置
        Object sourceBillId = customParams.get("sourceBillId");
        if (EmptyUtil.isNoEmpty(sourceBillId)) {
            this.getModel().setValue("sourcebillid", sourceBillId);
        }

        String bizType = (String) customParams.get("biztype");
        // biztype is set before rows are filled because batchFillBillEntry chooses its columns by
        // biztype. This setValue also runs the biztype handler, which clears the still-empty grid.
        this.getModel().setValue("biztype", bizType);
        this.batchFillBillEntry(billIds);
        this.sumDraftAmtAndCount();//计算金额笔数等
        // Header defaults come from the draft on the first filled row; with no row filled they
        // are skipped.
        if (this.getModel().getEntryRowCount("billentries") == 0) {
            return;
        }
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("billentries", 0);
        DynamicObject draft = dynamicObject.getDynamicObject("draftbill");
        if (EmptyUtil.isNoEmpty(draft)) {
            //担保、取消担保业务默认值：来源票据【资金组织】，承兑人相关业务取承兑人
            boolean isNotAccpterGuarante = bizType.equals(GuaranteeTradeTypeEnum.GUARANTEE.getValue()) || bizType.equals(GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue());
            long companyId = 0L;
            if (isNotAccpterGuarante) {
                companyId = draft.getDynamicObject("company").getLong("id");
            } else {
                companyId = draft.getDynamicObject("acceptercompany").getLong("id");
            }
            // These defaults are written with change events suspended. Otherwise the currency,
            // rptype and drafttype handlers would clear the rows that were just filled.
            setValWithoutPropChgEvt(this.getView(), this.getModel(), "company", companyId);
            //担保、取消担保业务默认值：来源票据【币种】
            setValWithoutPropChgEvt(getView(), this.getModel(), "currency", draft.getDynamicObject("currency").getPkValue());
            //担保、取消担保业务默认值：来源票据【收付类型】
            String rpType = draft.getString("rptype");
            //担保、取消担保业务默认值：来源票据【是否支持保贴银票】、【票据类型】
            String queryEntity = ReceivePayTypeEnum.PAYBILL.getValue().equals(rpType) ? "cdm_payablebill" : "cdm_receivablebill";
            // The draft is reloaded from the payable or receivable bill entity, chosen by its
            // rptype, to read its draft bill type and payee data.
            DynamicObject draftDb = TmcDataServiceHelper.loadSingle(draft.getPkValue(), queryEntity);
            DynamicObject draftType = draftDb.getDynamicObject("draftbilltype");
            String settlementType = draftType.getString("settlementtype");
            // A bank-settlement draft type also ticks supportbankdraft.
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) { //银行承兑汇票
                setValWithoutPropChgEvt(this.getView(), this.getModel(), "supportbankdraft", true);
            }
            setValWithoutPropChgEvt(this.getView(), this.getModel(), "drafttype", draftType.getPkValue());
            setValWithoutPropChgEvt(this.getView(), this.getModel(), "rptype", draft.getString("rptype"));
            // Guarantee type and guarantor defaults are derived only when exactly one draft came
            // in. With several drafts they are left untouched.
            if (this.getModel().getEntryEntity("billentries").size() == 1) {
                // For a payable bill, the bill's payee type becomes the guarantee type and its
                // receiver becomes the guarantor. The other type uses the free-text receiver name
                // instead of a guarantor record.
                if (ReceivePayTypeEnum.PAYBILL.getValue().equals(rpType)) {
                    String payeeType = draftDb.getString("payeetype");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteetype", payeeType);
                    if (!"other".equals(payeeType)) {
                        //设置担保基础类型--用于切换控制
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteebasetype", payeeType);
                        DynamicObject guarantor = draftDb.getDynamicObject("receiver");
                        if (EmptyUtil.isNoEmpty(guarantor)) {
                            setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantor", guarantor);
                            setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantortext", guarantor.get("name"));
                        }
                    } else {
                        setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantortext", draftDb.get("receivername"));
                    }
                } else {
                    // For a receivable bill, the guarantor is the endorsee of the successful,
                    // undeleted endorsement logged for this draft. The log is looked up first as
                    // an unsplit draft by draftid, then as a split sub-bill by splitedsubbillid.
                    Object drafId = draftDb.getPkValue();
                    QFilter idFilter = new QFilter("draftid", "=", drafId);
                    idFilter.and("issplit", "=", "0");

                    QFilter qFilter = new QFilter("biztype", "=", DraftTradeTypeEnum.ENDORSE.getValue());
                    qFilter.and("bizstatus", "=", LogBizStatusEnum.SUCCESS.getValue());
                    qFilter.and("deleteflag", "=", "0");
                    DynamicObject logInfo = QueryServiceHelper.queryOne("cdm_draftbill_log", "updatebizbillid", new QFilter[]{idFilter, qFilter});
                    if (EmptyUtil.isEmpty(logInfo)) {
                        idFilter = new QFilter("splitedsubbillid", "=", drafId);
                        idFilter.and("issplit", "=", "1");
                        logInfo = QueryServiceHelper.queryOne("cdm_draftbill_log", "updatebizbillid", new QFilter[]{idFilter, qFilter});
                    }
                    // The trade bill named by the log's updatebizbillid supplies the payee type
                    // and endorsee, handled like the payable case. With no log entry nothing more
                    // is set.
                    if (EmptyUtil.isNoEmpty(logInfo)) {
                        QFilter tradeFilter = new QFilter("id", "=", logInfo.get("updatebizbillid"));
                        DynamicObject tradeBilll = TmcDataServiceHelper.loadSingle("cdm_drafttradebill", "payeetypetext,beendorsortext,beendorsor", tradeFilter.toArray());
                        if (EmptyUtil.isNoEmpty(tradeBilll)) {
                            String payeeType = tradeBilll.getString("payeetypetext");
                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteetype", payeeType);
                            if (!"other".equals(payeeType)) {
                                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteebasetype", payeeType);
                                DynamicObject guarantor = tradeBilll.getDynamicObject("beendorsor");
                                if (EmptyUtil.isNoEmpty(guarantor)) {
                                    setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantor", guarantor);
                                    setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantortext", guarantor.get("name"));
                                }
                            } else {
                                setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantortext", tradeBilll.get("beendorsortext"));
                            }
                        }
                    }
                }
            }
        }
    }

    private void initDataForDetails() {
        DynamicObject data = this.getModel().getDataEntity(true);
        // Only bills loaded from the database are refreshed here; new bills receive these values
        // in batchFillBillEntry.
        if (!data.getDataEntityState().getFromDatabase()) {
            return;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("billentries");
        // One query covers every draft in the grid, and duplicate draft ids collapse in the set.
        Set<Long> draftBillIds = entries.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection draftList = QueryServiceHelper.query("cdm_draftbillf7",
                "id,amount,subbillrange,subbillquantity,subbillstartflag,subbillendflag,lockedamount,usedamount,availableamount",
                new QFilter[]{new QFilter("id", "in", draftBillIds)});
        // The map starts empty, so rows whose draft is not returned are simply skipped.
        Map<Long, DynamicObject> draftMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(draftList)) {
            draftMap = draftList.stream().collect(Collectors.toMap(d -> d.getLong("id"), x -> x));
        }

        for (DynamicObject e : entries) {
            DynamicObject draft = draftMap.get(e.getDynamicObject("draftbill").getLong("id"));
            if (EmptyUtil.isEmpty(draft)) {
                continue;
            }
            e.set("billamountfield", draft.getBigDecimal("amount"));
            e.set("subbillrangefield", draft.getString("subbillrange"));
            e.set("subbillquantityfield", draft.getLong("subbillquantity"));
            e.set("subbillstartflagfield", draft.getLong("subbillstartflag"));
            e.set("subbillendflagfield", draft.getLong("subbillendflag"));
        }
        // Values are set on the row entities directly rather than through the model, so no change
        // handlers run and the grid is refreshed explicitly.
        this.getView().updateView("billentries");
    }

    /**
     * 批量填充票据筛选结果到分录
     */
    private void batchFillBillEntry(List<Object> draftIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Drafts are read from cdm_receivablebill together with their guarantinfo lines. The model
        // is cast to AbstractFormDataModel for batch row creation.
        DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_receivablebill", "id,company,availableamount,amount,currency,subbillrange,subbillquantity,subbillstartflag,subbillendflag,guarantinfo,guarantinfo.g_guarantcreditamount,guarantinfo.g_guaranteeid,guarantinfo.g_billamt,guarantinfo.g_guarantsuccess,guarantinfo.g_unguaranteeid,guarantinfo.g_isunguarantee", new QFilter[]{new QFilter("id", "in", draftIds)});
        Set<Long> companyIdSet = Arrays.stream(drafts).map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        // All drafts must belong to one company. A mixed selection shows a tip and adds no rows at
        // all.
        if (companyIdSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选票据资金组织不一致，请重新选择。", "GuaranteeEdit_5_1", "tmc-cdm-formplugin"));
            return;
        }
        // The field list must match the order of values in every addRow below: draftbill, then
        // either creditamount or the seven entry credit fields, then the five draft detail fields
        // and billamt.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("draftbill", new Object[0]);

        String bizType = (String) model.getValue("biztype");
        // Only guarantee and accepter guarantee count as guarantee here; every other biztype takes
        // the cancellation path.
        boolean isGuarantee = StringUtils.equals(bizType, GuaranteeTradeTypeEnum.GUARANTEE.getValue())
                || StringUtils.equals(bizType, GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue());

        if (isGuarantee) {
            vs.addField("creditamount", new Object[0]);//占用授信金额默认为保贴金额
        } else {
            //取消保贴根据票据找已经保贴成功的分录
            vs.addField("entrycreditamount", new Object[0]);
            vs.addField("entrycreditlimitorg", new Object[0]);
            vs.addField("entrycreditlimit", new Object[0]);
            vs.addField("entryguaranttype", new Object[0]);
            vs.addField("entryguarantortext", new Object[0]);
            vs.addField("entrybizdate", new Object[0]);
            vs.addField("guaranteeid", new Object[0]);
        }
        vs.addField("billamountfield", new Object[0]);
        vs.addField("subbillrangefield", new Object[0]);
        vs.addField("subbillquantityfield", new Object[0]);
        vs.addField("subbillstartflagfield", new Object[0]);
        vs.addField("subbillendflagfield", new Object[0]);
        vs.addField("billamt", new Object[0]);

        // Null slots in the loaded array are skipped.
        Arrays.stream(drafts).filter(Objects::nonNull).forEach(draft -> {
            BigDecimal draftAmount = draft.getBigDecimal("amount");
            String subRange = draft.getString("subbillrange");
            long quantity = draft.getLong("subbillquantity");
            long startFlag = draft.getLong("subbillstartflag");
            long endFlag = draft.getLong("subbillendflag");
            if (isGuarantee) {
                //担保业务默认带出未被占用的金额，除去已关联到当前单据的分录
                DynamicObjectCollection guarantInfo = draft.getDynamicObjectCollection("guarantinfo");
                Long pkId = (Long) model.getValue("id");
                // The free amount is the draft amount minus g_billamt of guarantinfo lines that
                // are not cancellations and belong to another bill, so this bill's own earlier
                // lines do not count. For example, a 10000 draft with 3000 held by another bill
                // gets 7000 as both creditamount and billamt.
                BigDecimal reduce = guarantInfo.stream()
                        .filter(s -> !s.getBoolean("g_isunguarantee")
                                && !pkId.equals(s.getDynamicObject("g_guaranteeid").getPkValue()))
                        .map((s) -> s.getBigDecimal("g_billamt"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                vs.addRow(new Object[]{draft.getPkValue(), draftAmount.subtract(reduce),
                        draftAmount, subRange, quantity,
                        startFlag, endFlag, draftAmount.subtract(reduce)});
            } else {
                DynamicObjectCollection guarantInfo = draft.getDynamicObjectCollection("guarantinfo");
                //取消保贴对应保贴，其他取消类型对应承兑人保贴
                String unGuaranteTypeStr = GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue().equals(bizType)
                        ? GuaranteeTradeTypeEnum.GUARANTEE.getValue()
                        : GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue();
                // A guarantinfo line qualifies when it succeeded, its guarantee bill has the
                // matching biztype, and it is either not yet cancelled or cancelled by this very
                // bill, so reopening a cancellation lists its own lines again. One row is added
                // per qualifying line, so one draft can yield several rows or none.
                List<DynamicObject> unGuaranteeData = guarantInfo.stream()
                        .filter(s -> s.getBoolean("g_guarantsuccess")
                                && (EmptyUtil.isEmpty(s.getDynamicObject("g_unguaranteeid"))
                                || (EmptyUtil.isNoEmpty(s.getDynamicObject("g_unguaranteeid"))
                                && s.getDynamicObject("g_unguaranteeid").getPkValue().equals(this.getModel().getValue("id"))))
                                && unGuaranteTypeStr.equals(s.getDynamicObject("g_guaranteeid").getString("biztype")))
                        .collect(Collectors.toList());
                for (DynamicObject entry : unGuaranteeData) {
                    DynamicObject guaranteeBill = entry.getDynamicObject("g_guaranteeid");
                    String guaranteeType = guaranteeBill.getString("guaranteetype");
                    String guarantorText;
                    // For the other guarantee type, the guarantor is the free text on the original
                    // bill. Otherwise it is the guarantor record's name, or null when there is
                    // none.
                    if (StringUtils.equals(guaranteeType, PersonnelTypeEnum.OTHER.getValue())) {
                        guarantorText = guaranteeBill.getString("guarantortext");
                    } else {
                        DynamicObject guarantor = guaranteeBill.getDynamicObject("guarantor");
                        guarantorText = (EmptyUtil.isNoEmpty(guarantor) ? guarantor.getString("name") : null);
                    }
                    // The row copies the original guarantee's credit amount, discount org name,
                    // credit limit number, guarantee type, guarantor text, bizdate and id. Its
                    // billamt is taken from that guarantinfo line.
                    vs.addRow(new Object[]{draft.getPkValue(),
                            entry.getBigDecimal("g_guarantcreditamount"),
                            guaranteeBill.getDynamicObject("discountorg").get("name"),
                            guaranteeBill.getDynamicObject("creditlimit").get("number"),
                            guaranteeBill.getString("guaranteetype"),
                            guarantorText,
                            guaranteeBill.getDate("bizdate"),
                            guaranteeBill.getPkValue(),
                            draftAmount, subRange, quantity,
                            startFlag, endFlag, entry.getBigDecimal("g_billamt")});
                }
            }
        });
        model.batchCreateNewEntryRow("billentries", vs);
    }

    /**
     * Un-guarantee bills carry no credit total, so it is forced to zero. Other biztypes sum
     * creditamount over all rows; for example, rows of 3000 and 2000 give 5000.
     */
    private void sumCreditTotalAmount() {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = model.getDataEntity(true);
        if (StringUtils.equals(dynamicObject.getString("biztype"), GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue())) {
            model.setValue("credittotalamount", BigDecimal.ZERO);
            return;
        }
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("billentries");
        BigDecimal creditTotalAmount = entries.stream().map(o -> o.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("credittotalamount", creditTotalAmount);
    }

    /**
     * 汇总金额票据数量
     */
    private void sumDraftAmtAndCount() {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = model.getDataEntity(true);
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("billentries");

        BigDecimal totalAmount = entries.stream().map(o -> o.getBigDecimal("billamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("amount", totalAmount);
        // count is the number of distinct drafts among rows that have one, so two rows of the same
        // draft count once. For example, three rows over two drafts with billamt 100, 200 and 300
        // give amount 600 and count 2.
        Set<Object> draftIds = entries.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("draftbill"))).map(o -> o.getDynamicObject("draftbill").getPkValue()).collect(Collectors.toSet());
        model.setValue("count", draftIds.size());
        // The credit total is recomputed last, so this method is the single call that refreshes
        // all three totals.
        this.sumCreditTotalAmount();//汇总占用授信总金额
    }

    /**
     * 清空授信信息
     */
    private void processCreditLimit() {
        // Clearing discountorg also passes null to creditlimitorg through its change case.
        // creditactualamount is not cleared here.
        IDataModel model = this.getModel();
        model.setValue("creditlimitorg", null);
        model.setValue("discountorg", null);
        model.setValue("credittype", null);
        model.setValue("creditcurrency", null);
        model.setValue("creditlimit", null);
    }

    private void selectDraftBill() {
        // Opens the cdm_draftbillf7 list as a multi-select pop-up with the same caption and
        // filters as the draftbill F7. The result comes back to closedCallBack under selectdraft.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
                "cdm_draftbillf7",
                true,
                2,
                true
        );
        listShowParameter.setShowTitle(false);
        listShowParameter.setCaption(this.getDraftBillShowFormCaption());
        listShowParameter.getListFilterParameter().setQFilters(this.getDraftQFilters());
        listShowParameter.setMultiSelect(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectdraft"));
        this.getView().showForm(listShowParameter);
    }

    private String getDraftBillShowFormCaption() {
        // Only the receiving rptype gives the receipt-registration caption; any other value,
        // including empty, gives the issuing one.
        return StringUtils.equals((String) this.getModel().getValue("rptype"), ReceivePayTypeEnum.RECEIVEBILL.getValue())
                ? ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin")
                : ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin");
    }

    private List<QFilter> getDraftQFilters() {
        // The draft filters come from the strategy that GuaranteeTradeFactory returns for the
        // current biztype, and the whole model is passed to it.
        AbstractGuaranteeTrade guaranteeTradeType = GuaranteeTradeFactory.getGuaranteeTradeType((String) this.getModel().getValue("biztype"));
        return guaranteeTradeType.getDraftQFilters(this.getModel());
    }

    /**
     * 非取消保贴业务时，按担保人类型设置担保基础类型并初始化担保人
     */
    private void processGuarantor() {
        IDataModel model = this.getModel();
        String bizType = (String) this.getModel().getValue("biztype");
        // Cancellation biztypes (un-guarantee and un-accepter guarantee) return at once and keep
        // the guarantor fields as they are.
        boolean isUnAccpter = GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue().equals(bizType);
        if (StringUtils.equals(bizType, GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue()) || isUnAccpter) {
            return;
        }
        String guaranteeType = (String) model.getValue("guaranteetype");
        // guaranteebasetype mirrors guaranteetype, or is blank for the other type. With no
        // guaranteetype, neither this step nor initGuarantor changes anything.
        if (EmptyUtil.isNotEmpty(guaranteeType)) {
            if (StringUtils.equals(guaranteeType, PersonnelTypeEnum.OTHER.getValue())) {
                this.getModel().setValue("guaranteebasetype", null);
            } else {
                this.getModel().setValue("guaranteebasetype", guaranteeType);
            }
        }
        this.initGuarantor();
    }

    /**
     * 初始化担保人
     * 1.其他类型：担保人输入框
     * 2.其余类型：担保人F7
     */
    private void initGuarantor() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String guaranteeType = (String) model.getValue("guaranteetype");
        // Exactly one of the free-text control and the F7 guarantor control is shown. With no
        // guaranteetype, visibility is left as it is.
        if (EmptyUtil.isNotEmpty(guaranteeType)) {
            boolean isOther = StringUtils.equals(guaranteeType, PersonnelTypeEnum.OTHER.getValue());
            view.setVisible(isOther, "guarantortext");
            view.setVisible(!isOther, "guarantor");
        }
    }

    /**
     * 承兑人相关业务分类默认收付类型为开票，并按业务分类控制界面
     */
    private void initBizTypeRelease() {
        String bizType = (String) this.getModel().getValue("biztype");
        boolean isAccpter = GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue().equals(bizType)
                || GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue().equals(bizType);
        // For accepter-related biztypes rptype is set to the paying side, and this setValue runs
        // propertyChanged's rptype case, which clears rows and credit fields. The strategy for the
        // biztype then sets its own control state, and guarantor handling is re-applied.
        if (isAccpter) {
            this.getModel().setValue("rptype", ReceivePayTypeEnum.PAYBILL.getValue());
        }
        AbstractGuaranteeTrade guaranteeTradeType = GuaranteeTradeFactory.getGuaranteeTradeType((String) this.getModel().getValue("biztype"));
        guaranteeTradeType.initBizTypeReleaseControl(this.getView());
        this.processGuarantor();
    }

    /**
     * 占用授信金额为空、不大于0或大于该行票据金额时需重置
     *
     * @return boolean
     */
    private boolean validateCreditAmount(Object newValue, BigDecimal billAmt) {
        // Returns true when the value must be reset: empty, zero or negative, or above billAmt.
        // For example, with billAmt 500, 500 is kept and 500.01 is reset.
        boolean reset = false;
        if (EmptyUtil.isNoEmpty(newValue)) {
            BigDecimal creditAmount = (BigDecimal) newValue;
            if (creditAmount.compareTo(BigDecimal.ZERO) <= 0 || creditAmount.compareTo(billAmt) > 0) {
                reset = true;
            }
        } else {
            reset = true;
        }
        return reset;
    }

    /**
     * 设置字段值时不触发值更新事件，并刷新该字段
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        // beginInit and endInit suspend change events around setValue so propertyChanged does not
        // run. This is used for defaults copied from a source draft, where the handlers would
        // clear the rows just filled.
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

}
