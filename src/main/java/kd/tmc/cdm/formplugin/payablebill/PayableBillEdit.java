/*
 * Drives the edit page of a payable draft bill: it fills defaults when a bill is created, copied
 * or bound, and keeps dependent fields in step as the user edits. It also narrows F7 lookups and
 * writes their results back, and gates or follows up toolbar operations. Nearly all logic reads
 * and writes the same bill model, and each setValue can re-enter propertyChanged, so the order of
 * writes is part of the behaviour. The draft bill type (settlement type plus medium) decides which
 * fields are visible or required. The amount drives the face amount, sub-bill range, occupied
 * credit and surety money. The skip flag swallows exactly one re-entrant change event where a
 * derived write must not cascade.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Every handler below works on getModel() and getView() of the same bill page, so state is shared
 * only through model fields and the skip flag. Close callbacks are routed by the action id that
 * each before-F7 listener or click handler attached.
 */
@SdkDeprecated
public class PayableBillEdit extends AbstractTmcBillEdit {

    private static final Log logger = LogFactory.getLog(PayableBillEdit.class);

    /**
     * One-shot guard between the writers of derived fields and propertyChanged. It is set to true
     * just before a setValue whose change event must not cascade. The next propertyChanged call
     * clears it and returns at once. For example, calculateSubBill sets it before writing amount,
     * so the amount case does not clear the credit limit or recompute the range it just produced.
     * Only the first change event after it is set is swallowed; the writer clears it again after its
     * setValue, so an unchanged value (which fires no event) does not swallow a later change.
     */
    private boolean skip = false;
    /**
     * Serves both as the click-listener key of the baleac button and as the close-callback action
     * id of the account list it opens, so click and closedCallBack meet on the same string.
     */
    private static final String BALEAC_ACTIONID = "baleac";

    /**
     * Runs each time data is bound to the page. The face amount is filled first, then
     * source-specific locking and defaults, accept date, credit usage, change-mode restrictions
     * and visibility, and finally required flags from the draft type. Later steps read values the
     * earlier ones may have written.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs before the source checks, so the CAS and IFM branches below already see a face
        // amount derived from the current amount.
        fillBillAmount();
        //现金管理来源的付票据，金额不可编辑
        if (SourceEnum.CAS.getValue().equals(this.getModel().getValue("source"))
                && (BillOperationStatus.ADDNEW.equals(((BillShowParameter) getView().getFormShowParameter()).getBillStatus())
                || BillOperationStatus.EDIT.equals(((BillShowParameter) getView().getFormShowParameter()).getBillStatus()))) {
            Object casAmount = this.getModel().getValue("casamount");
            if (EmptyUtil.isEmpty(casAmount)) {
                this.getModel().setValue("casamount", this.getModel().getValue("amount"));
            }
            // Bills whose source is CAS, opened as new or for edit, keep the amount they arrived
            // with; the user cannot change it here.
            this.getView().setEnable(Boolean.FALSE, new String[]{"amount"});
        }
        // Defaults for CAS or IFM bills are applied only in ADDNEW status, and each default fills
        // only a value that is still empty.
        if ((SourceEnum.CAS.getValue().equals(this.getModel().getValue("source"))
                || SourceEnum.IFM.getValue().equals(this.getModel().getValue("source")))
                && BillOperationStatus.ADDNEW.equals(((BillShowParameter) getView().getFormShowParameter()).getBillStatus())) {
            //默认票号
            getDefaultDraftNo();
            //默认到期日期
            Object value = getModel().getValue("draftbillexpiredate");
            if (EmptyUtil.isEmpty(value)) {
                // The expiry date is only derived from the issue date when it is missing, so an
                // expiry carried in by the source bill is kept.
                issuedateChange();
            }
            //设置子票区间
            boolean isSplit = (boolean) getModel().getValue("issplit");
            // A split bill from these sources gets a default sub-bill range only when either flag
            // is still empty.
            if (isSplit) {
                BigDecimal subAmount = (BigDecimal) getModel().getValue("amount");
                //未设置子票区间时进行默认值的填充
                long subStartFlage = (long) getModel().getValue("subbillstartflag");
                long subEndFlage = (long) getModel().getValue("subbillendflag");
                if (EmptyUtil.isEmpty(subStartFlage) || EmptyUtil.isEmpty(subEndFlage)) {
                    getModel().setValue("subbillstartflag", (long) 1);
                    // The end flag is the amount in hundredths, truncated to a long. Example:
                    // amount 500.00 gives 50000, so start is 1, end is 50000 and the range text is
                    // "1-50000".
                    long endFlag = subAmount.multiply(new BigDecimal("100")).longValue();
                    this.getModel().setValue("subbillendflag", endFlag);
                    this.getModel().setValue("subbillrange", "1-" + endFlag);
                }
            }
        }
        // Adjusts accept-date visibility and required state. It fills the date only for bills
        // carried from a source bill with no accept date yet.
        setAcceptDate();

        Object creditlimit = this.getModel().getValue("creditlimit");
        if (EmptyUtil.isNoEmpty(creditlimit)) {
            // The bill's own id is the source bill id under which credit usage was recorded.
            // loadCreditUse copies that usage's currency and real amount into the credit fields,
            // and does nothing for an unsaved bill with id 0.
            long billId = getModel().getDataEntity().getLong("id");
            loadCreditUse(billId);
        }
        // A modifydata custom parameter marks change mode. In that mode a view shown as ADDNEW is
        // switched to EDIT and tagged with modifytag "done", which beforeDoOperation later reads
        // on save.
        if (this.getView().getFormShowParameter().getCustomParam("modifydata") != null) {
            this.setBillStatus();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCustomParam("modifydata") != null) {
            //变更不允许修改【授信机构】、【授信公司】
            this.getView().setEnable(Boolean.FALSE, new String[]{"creditlimitorg", "creditlimitcompany"});
        }
        this.setEleStatus();
        //按来源单据判断是否隐藏工具栏
        if (DraftHelper.needToHideToolForRecAndPayBill(((String) this.getView().getFormShowParameter().getCustomParam("sourceBill")))) {
            setToolBarVisible();
        }
        //处理 承兑标识、承兑人、承兑类型 显隐
        setAcpFlgVisible();
        if (SourceEnum.APPLY.getValue().equals(this.getModel().getValue("source"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"suretymoney"});
        }
        // The pay bill type string controls whether the surety panel and guarantee tab are
        // enabled, and rebuilds the guarantee code list.
        Object payBillType = getModel().getValue("paybilltype");
        setCreditEnableAndValue(payBillType);
        //根据票据类型设置银行行号等字段是否必填
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("draftbilltype");
        // Required flags for bank numbers and accounts can only be set once a draft bill type is
        // chosen; without one, the controls keep their form defaults.
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            setBankNoMust(draftBillType);
        }
    }

    /**
     * Hides the complete set of operation buttons in one call; used only when the source bill asks
     * for a view with no toolbar actions.
     */
    private void setToolBarVisible() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_del", "bar_submit", "bar_unsubmit", "bar_invalid",
                "bar_audit", "bar_unaudit", "generatevoucher", "bar_drawbill", "submiteledraft", "relatedprebill", "bar_remit",
                "bar_payinterest", "bar_track", "bar_print", "bar_refresh"});
    }

    /**
     * 票面金额为空时填充：非支票、本票类型取票据金额，否则为0
     */
    private void fillBillAmount() {
        // Only fills an empty face amount, so a stored value is never overwritten. Check and
        // promissory types get 0; others copy amount. Example: a bank acceptance of 1000 gets 1000
        // and a check of 1000 gets 0. With no draft type the result depends on
        // PayableBillHelp.isCheckOrPromissoryBillType.
        if (EmptyUtil.isEmpty(this.getModel().getValue("supperbillamount"))) {
            Boolean isNotCheckOrPromissoryBillType = !PayableBillHelp.isCheckOrPromissoryBillType(((DynamicObject) this.getModel().getValue("draftbilltype")));
            this.getModel().setValue("supperbillamount", isNotCheckOrPromissoryBillType ? this.getModel().getValue("amount") : BigDecimal.ZERO);
        }
    }

    /**
     * Fills defaults for a brand-new bill. The expiry date comes first from the issue date, then
     * the currency from the settlement company, then the drawer name. The default draft number is
     * looked up only after the currency is set, because it needs both drawer account and currency.
     * Type-dependent status and required flags come last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        issuedateChange();

        //取结算公司的本位币作为默认币种
        DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
        if (!EmptyUtil.isEmpty(companyDO)) {
            // The company's base currency becomes the default currency; when none is found the
            // currency keeps its form default.
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                this.getModel().setValue("currency", baseCurrency.getPkValue());
            }
        }

        //出票人名称取出票人账号的开户组织名称
        DynamicObject accountDO = this.getModel().getDataEntity().getDynamicObject("draweraccount");
        if (EmptyUtil.isNoEmpty(accountDO)) {
            // The drawer name is the name of the organisation that opened the drawer account; no
            // account means no name is set.
            this.getModel().setValue("drawername", accountDO.getDynamicObject("openorg").getString("name"));
        }
        //本票时票号默认取票据库存最小可用票号
        getDefaultDraftNo();
        ((FieldEdit) this.getView().getControl("receiver")).setMustInput(true);
        //承兑标识、承兑人、承兑类型
        this.getView().setVisible(false, new String[]{"acpflg", "acpfer", "baltyp", "baleac"});
        //子票据信息
        this.initializeSubBillInfo();
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {

            String settlementType = draftBillType.getString("settlementtype");
            //设置电子票据状态
            this.setEleStatus();
            // For a bank settlement type an empty acceptor account starts as the text "0";
            // business types leave it untouched.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                //新增时默认承兑人账号为0
                Object accepterAcc = this.getModel().getValue("accepteraccount");
                if (EmptyUtil.isEmpty(accepterAcc)) {
                    this.getModel().setValue("accepteraccount", "0");
                }
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {

            }
            this.setBankNoMust(draftBillType);
            this.setAcceptDateMust(draftBillType);
            //处理 承兑标识、承兑人、承兑类型 显隐
            this.setAcpFlgVisible();
        }
    }

    /**
     * Shows the acceptance fields only for a bank settlement type with electric medium and an
     * acceptor bank whose category type code is "308" or "309". For "308" they are shown; for
     * "309" they stay hidden, but the balance type combo is still rebuilt. The combo gets values
     * "01"/"11" under "308" and "1"/"2" otherwise. Any other case hides them along with the surety
     * pay account.
     */
    private void setAcpFlgVisible() {
        DynamicObject draftbilltypeDO = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            String settlementType = draftbilltypeDO.getString("settlementtype");
            //票据介质
            String billMedium = draftbilltypeDO.getString("billmedium");

            String typeCode = "";
            DynamicObject accepterFinOrgObj = (DynamicObject) this.getModel().getValue("accepterfinorg");  // 承兑人
            if (EmptyUtil.isNoEmpty(accepterFinOrgObj)) {
                DynamicObject bankCate = accepterFinOrgObj.getDynamicObject("bank_cate");
                if (EmptyUtil.isNoEmpty(bankCate)) {
                    // The acceptor's bank category id is used as the key of a bd_bankcgsetting
                    // record, and only the first record's type_code is read. If any link is
                    // missing, typeCode stays empty and the fields are hidden.
                    DynamicObject[] bankCgSettings = TmcDataServiceHelper.load(new Object[]{bankCate.getLong("id")}, EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
                    if (EmptyUtil.isNoEmpty(bankCgSettings)) {
                        typeCode = bankCgSettings[0].getString("type_code");
                    }
                }
            }
            if ((StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) && StringUtils.equals(billMedium, BillMediumEnum.ELECTRIC.getValue()))) {
                //银行 电票
                if (!StringUtils.equals(typeCode, "308") && !StringUtils.equals(typeCode, "309")) {
                    this.getView().setVisible(false, new String[]{"acpflg", "acpfer", "baltyp", "baleac", "suretypayacct"});
                } else {
                    this.getView().setVisible(StringUtils.equals(typeCode, "308"), new String[]{"acpflg", "acpfer", "baltyp", "baleac"});
                    ComboEdit balTypeCombo = this.getControl("baltyp");
                    List<ComboItem> balTypeItems = new ArrayList<>(2);
                    balTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("单位活期保证金", "TradeBillTplEdit_38", "tmc-cdm-formplugin")), StringUtils.equals(typeCode, "308") ? "01" : "1"));
                    balTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("单位定期保证金", "TradeBillTplEdit_39", "tmc-cdm-formplugin")), StringUtils.equals(typeCode, "308") ? "11" : "2"));
                    balTypeCombo.setComboItems(balTypeItems);
                }
            } else {
                this.getView().setVisible(false, new String[]{"acpflg", "acpfer", "baltyp", "baleac", "suretypayacct"});
            }
        }
    }

    /**
     * For electric media, a split bill with no electronic status yet is set to "registering"; a
     * non-split electric bill keeps whatever it has. Any non-electric type clears the status.
     * Without a draft type nothing changes.
     */
    private void setEleStatus() {
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String billMedium = draftBillType.getString("billmedium");
            if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                boolean issplit = (boolean) getModel().getValue("issplit");
                if (issplit) {
                    Object eleDraftStatus = this.getModel().getValue("eledraftstatusnew");
                    if (EmptyUtil.isEmpty(eleDraftStatus)) {
                        this.getModel().setValue("eledraftstatusnew", "registering");
                    }
                }
            } else {
                this.getModel().setValue("eledraftstatusnew", null);
            }
        }
    }

    /**
     * Unlike setAcceptDate, this always overwrites the accept date with the issue date for
     * business and bank settlement types. The accept date is required only for non-electric media.
     * Other types hide it and make it optional, leaving its value as is.
     */
    private void setAcceptDateMust(DynamicObject draftBillType) {
        String settlementType = draftBillType.getString("settlementtype");
        String billMedium = draftBillType.getString("billmedium");
        Date issueDate = (Date) this.getModel().getValue("issuedate");
        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
            this.getView().setVisible(true, new String[]{"acceptdate"});
            this.getModel().setValue("acceptdate", issueDate);
            if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(false);
            } else {
                ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(true);
            }
        } else {
            this.getView().setVisible(false, new String[]{"acceptdate"});
            ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(false);
        }
    }

    /**
     * Used while binding existing data. The accept date is copied from the issue date only when
     * the bill came from a source bill (positive sourcebillid) and has no accept date. Otherwise
     * only visibility and the required flag are set, so a date the user entered survives a rebind.
     */
    private void setAcceptDate() {
        DynamicObject draftBillType = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        long sourceBillId = (long) this.getModel().getValue("sourcebillid");
        if (!EmptyUtil.isEmpty(draftBillType)) {
            if (!EmptyUtil.isEmpty(sourceBillId) && sourceBillId > 0 && EmptyUtil.isEmpty(this.getModel().getValue("acceptdate"))) {
                this.setAcceptDateMust(draftBillType);
            }
            String settlementType = draftBillType.getString("settlementtype");
            String billMedium = draftBillType.getString("billmedium");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                this.getView().setVisible(true, new String[]{"acceptdate"});
                if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                    ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(false);
                } else {
                    ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(true);
                }
            } else {
                this.getView().setVisible(false, new String[]{"acceptdate"});
                ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(false);
            }
        }
    }

    /**
     * Three cases. A business type flagged isproofofcredit makes every drawer, receiver and
     * acceptor bank field optional. Other business and bank types make the three bank-number
     * fields required and leave the other fields as they are. Check, promissory and other types
     * make the bank numbers and acceptor account optional. The acceptor account is additionally
     * required only for electric media outside the proof-of-credit case.
     */
    private void setBankNoMust(DynamicObject draftBillType) {
        String settlementType = draftBillType.getString("settlementtype");
        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
            boolean isBussAndProofOfCredit = StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) && draftBillType.getBoolean("isproofofcredit");
            if (isBussAndProofOfCredit) {
                //非必填
                ((BasedataEdit) this.getView().getControl("draweraccount")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("draweraccountname")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("drawerbankname")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("drawerbankno")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("receiveraccount")).setMustInput(false);
                ((BasedataEdit) this.getView().getControl("receiverbank")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("receiverbankno")).setMustInput(false);
                ((BasedataEdit) this.getView().getControl("acceptercompany")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("accepteraccount")).setMustInput(false);
                ((BasedataEdit) this.getView().getControl("accepteraccountid")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("accepterbankname")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("accepterbankno")).setMustInput(false);
            } else {
                //必填
                ((FieldEdit) this.getView().getControl("drawerbankno")).setMustInput(true);
                ((FieldEdit) this.getView().getControl("receiverbankno")).setMustInput(true);
                ((FieldEdit) this.getView().getControl("accepterbankno")).setMustInput(true);
            }
            String billMedium = draftBillType.getString("billmedium");
            if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                if (isBussAndProofOfCredit) {
                    ((FieldEdit) this.getView().getControl("accepteraccount")).setMustInput(false);
                } else {
                    ((FieldEdit) this.getView().getControl("accepteraccount")).setMustInput(true);
                }
            } else {
                ((FieldEdit) this.getView().getControl("accepteraccount")).setMustInput(false);
            }
        } else {
            // 其他/支票/本票都非必填
            ((FieldEdit) this.getView().getControl("drawerbankno")).setMustInput(false);
            ((FieldEdit) this.getView().getControl("receiverbankno")).setMustInput(false);
            ((FieldEdit) this.getView().getControl("accepterbankno")).setMustInput(false);
            ((FieldEdit) this.getView().getControl("accepteraccount")).setMustInput(false);
        }
    }

    /**
     * Runs before binding, so these hides apply before afterBindData adds its own. A paid-off bill
     * or any change-mode view loses the remit button. A discarded bill loses save, delete, submit,
     * invalid, print and refresh.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //支付完成、预发起变更，隐藏[支付]按钮
        String draftbillstatus = this.getModel().getValue("draftbillstatus") == null ? "" : this.getModel().getValue("draftbillstatus").toString();
        if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.PAYOFFED.getValue())
                || formShowParameter.getCustomParam("modifydata") != null) {
            this.getView().setVisible(false, new String[]{"bar_remit"});
        }
        //已废弃单据，隐藏工具栏按钮
        String billstatus = this.getModel().getValue("billstatus") == null ? "" : this.getModel().getValue("billstatus").toString();
        if (StringUtils.equals(billstatus, BillStatusEnum.DISCARD.getValue())) {
            this.getView().setVisible(false, new String[]{"bar_del", "bar_save", "bar_submit", "bar_invalid", "bar_print", "bar_refresh"});
        }
    }

    /**
     * Registers F7 and button listeners. Each listener reads the model when the lookup opens, not
     * when registered, so later field changes are honoured. The split flag and bank-number rules
     * are also applied here from the draft type, and the face amount is filled.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.companyRegisterListener();
        this.drawerRegisterListener();
        this.draweraccountRegisterListener();
        this.receiveraccountRegisterListener();
        this.issuePromiserAccountRegisterListener();
        this.acceptPromiserAccountRegisterListener();
        this.receiverbankRegisterListener();
        this.creditlimitClick();
        this.baseDraftBillnoRegListener();
        this.receiverRegisterListener();
        this.accepterFinOrgRegisterListener();

        // 支票、本票不允许拆分
        DynamicObject draftbilltypeDO = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            // Check and promissory bills cannot be split, so the split flag is turned off and
            // hidden. Other types show it.
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())
                    || StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                this.getModel().setValue("issplit", '0');
                this.getView().setVisible(false, new String[]{"issplit"});
            } else {
                this.getView().setVisible(true, new String[]{"issplit"});
            }
            this.setBankNoMust(draftbilltypeDO);
        }
        this.fillBillAmount();
        // Button clicks on the acceptor account and balance account fields are delivered to
        // click() below.
        this.addClickListeners(new String[]{"accepteraccount", BALEAC_ACTIONID});

    }

    /**
     * The acceptor lookup gets the close-callback id "accepterfinorg"; closedCallBack then writes
     * the chosen row's primary key back into the field.
     */
    private void accepterFinOrgRegisterListener() {

        // 承兑人
        BasedataEdit accepterFinOrg = this.getControl("accepterfinorg");
        accepterFinOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "accepterfinorg"));

        });

    }

    /**
     * When the payee type is the BOS organisation type, the receiver lookup is restricted to
     * records with fisbankroll = 1 and is given orgFuncId "08". Other payee types get the lookup
     * unfiltered.
     */
    private void receiverRegisterListener() {

        // 收款单位
        if (this.getModel().getProperty("receiver") != null) {
            BasedataEdit receiver = this.getControl("receiver");
            if (receiver != null) {
                receiver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    String payeetype = this.getModel().getValue("payeetype") == null ? "" : this.getModel().getValue("payeetype").toString();
                    if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", "=", "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }
    }

    /**
     * Handles the two field buttons registered in registerListener, and only when a draft type is
     * set. The acceptor account button works for business settlement types. The balance account
     * button works for bank settlement types.
     */
    @Override
    public void click(EventObject evt) {
        String btnKey = ((Control)evt.getSource()).getKey();
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            if ("accepteraccount".equals(btnKey) && SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                Long accepterCompanyId = this.getModel().getValue("acceptercompany") == null ? null :
                        ((DynamicObject) this.getModel().getValue("acceptercompany")).getLong("id");
                // Without an acceptor company there is nothing to filter by, so the user is told
                // to choose one first and no lookup opens.
                if (EmptyUtil.isEmpty(accepterCompanyId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择承兑人全称。",
                            "PayableBillEdit_5_1", "tmc-cdm-formplugin"));
                } else {
                    BasedataEdit baseData = this.getControl("accepteraccountid");
                    // The lookup is limited to the acceptor company's bank accounts in "normal"
                    // status, excluding internal (virtual) accounts. It is then opened by clicking
                    // the hidden accepteraccountid control.
                    baseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                        QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(accepterCompanyId);
                        QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                        showParameter.getListFilterParameter().setFilter(qFilter.and(statusFilter));
                        //过滤掉内部户
                        showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                    });
                    baseData.click();
                }
            } else if (BALEAC_ACTIONID.equals(btnKey) && SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                this.showBdAccountBanksInfo();
            }
        }
    }

    /**
     * Opens the account list for the balance account, or shows a tip when the settlement company
     * has no bank accounts. The existence check uses only the company filter. When accounts exist,
     * the filter gains the drawer company, non-closed status and, if the acceptor loads from
     * bd_finorginfo, its finorg type. The list closes back with BALEAC_ACTIONID.
     */
    private void showBdAccountBanksInfo() {
        String msg = "";
        ListShowParameter lsp = new ListShowParameter();
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        long orgID = company == null ? 0 : company.getLong("id");
        //组织下企业账户维护是否有企业账户
        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(Long.valueOf(orgID));
        boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
        //跳转企业账户维护
        if (isExists) {
            DynamicObject drawerCompany = (DynamicObject) this.getModel().getValue("drawercompany");
            long drawercompanyId = drawerCompany == null ? 0 : drawerCompany.getLong("id");
            filter.and(new QFilter("company", "=", drawercompanyId));
            filter.and(new QFilter("acctstatus", "!=", "closed"));
            DynamicObject accepterfinorg = (DynamicObject) this.getModel().getValue("accepterfinorg"); //承兑人
            long accepterfinorgId = accepterfinorg == null ? 0 : ((DynamicObject) this.getModel().getValue("accepterfinorg")).getLong("id");
            DynamicObject[] finorginfos = TmcDataServiceHelper.load(new Object[]{accepterfinorgId}, EntityMetadataCache.getDataEntityType("bd_finorginfo"));
            if (EmptyUtil.isNoEmpty(finorginfos)) {
                DynamicObject finorgType = finorginfos[0].getDynamicObject("finorgtype");
                filter.and(new QFilter("bank.finorgtype", "=", finorgType.getLong("id")));
            }
            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
        } else {
            msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9", "tmc-cdm-formplugin");
        }
        // msg is set only in the no-account branch, so a non-empty message means the list is never
        // opened.
        if (!EmptyUtil.isEmpty(msg)) {
            this.getView().showTipNotification(msg, 2000);
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, BALEAC_ACTIONID);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * A copied bill must not inherit the source bill's batch, circulation status, linked bills,
     * identity code, contract, usage amounts, guarantee data or linked cash bill entries, so all
     * of these are reset. The occupied credit and surety are recomputed from the copied amount.
     * The default draft number is fetched anew.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        //票号默认取票据库存最小可用票号
        getDefaultDraftNo();
        //清单信息
        clearListInfo();
        getModel().setValue("batchno", null);
        getModel().setValue("elccirculatestatus", null);
        getModel().setValue("isrelatedprebill", false);
        getModel().setValue("relatedelcbillid", 0L);
        getModel().setValue("innercreditlimit", true);
        getModel().setValue("electag", false);
        getModel().setValue("ispayinterest", 0);
        getModel().setValue("contractno", null);
        getModel().setValue("guarantee", null);
        getModel().setValue("billidentitycode", null);
        getModel().setValue("isfromequalspilt", false);
        getModel().setValue("isequalbill", false);
        getModel().setValue("equaltradebilltype", null);
        getModel().setValue("equaltradebillid", 0L);
        getModel().setValue("lockedamount", null);
        getModel().setValue("usedamount", null);
        // Recomputes occupied credit and surety from the copied amount and rate before the
        // original sub-bill values and face amount are cleared.
        fillAmountofcredit();
        this.getModel().setValue("originalsubbillamount", null);
        this.getModel().setValue("originalsubbillrang", null);
        this.getModel().setValue("supperbillamount", null);
        //支付保证金
        getModel().setValue("suretyinput", false);
        DraftHelper.resetGuaranteeInfo(getModel());
        this.getModel().deleteEntryData("releatedcasbillentrys");
    }

    /**
     * Clears the white-list and black-list flags and the list text together, so a copy starts with
     * no list result.
     */
    private void clearListInfo() {
        this.getModel().setValue("whitelist", false);
        this.getModel().setValue("blacklist", false);
        this.getModel().setValue("listinformation", null);
    }

    /**
     * Applies only to promissory types. The base draft number is cleared first, so no stale number
     * survives when the account or currency is missing. With both present,
     * ChequeHelper.getMinChequeNoBy picks the number for the type, account and currency. Its bill
     * number is then copied into draftbillno.
     */
    private void getDefaultDraftNo() {
        Object draftType = this.getModel().getValue("draftbilltype");
        //本票时票号默认取票据库存最小可用票号
        if (!DraftHelper.isPromissory(draftType)) return;
        Object acct = this.getModel().getValue("draweraccount");
        Object currency = this.getModel().getValue("currency");
        DynamicObject billType = (DynamicObject) this.getModel().getValue("draftbilltype");
        this.getModel().setValue("basedraftbillno", null);
        if (acct != null && currency != null) {
            Object id = ChequeHelper.getMinChequeNoBy(
                    billType.getString("id"),
                    ((DynamicObject) acct).getLong("id"),
                    ((DynamicObject) currency).getLong("id"));
            this.getModel().setValue("basedraftbillno", id);
            // The number is read back from the data entity because setValue stores a basedata
            // reference. A null id from the helper leaves both the reference and draftbillno as
            // they were after clearing.
            DynamicObject baseDraftBillno = this.getModel().getDataEntity().getDynamicObject("basedraftbillno");
            if (EmptyUtil.isNoEmpty(baseDraftBillno)) {
                this.getModel().setValue("draftbillno", baseDraftBillno.getString("billno"));
            }
        }
    }

    /**
     * 初始化子票据信息字段
     */
    private void initializeSubBillInfo() {
        Boolean isSplit = (Boolean) this.getModel().getValue("issplit");
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        Object source = this.getModel().getValue("source");
        Boolean isNotCheckOrPromissoryBillType = !PayableBillHelp.isCheckOrPromissoryBillType(((DynamicObject) this.getModel().getValue("draftbilltype")));
        this.getModel().setValue("supperbillamount", isNotCheckOrPromissoryBillType ? amount : BigDecimal.ZERO);
        if (!isSplit) {
            if (EmptyUtil.isNoEmpty(source) && "cas".equalsIgnoreCase(source.toString())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"supperbillamount"});
            }
            this.getModel().setValue("subbillrange", 0);
            this.getModel().setValue("subbillquantity", (long) 0);
            this.getModel().setValue("subbillstartflag", (long) 0);
            this.getModel().setValue("subbillendflag", (long) 0);
        } else {
            if (EmptyUtil.isNoEmpty(source) && "cas".equalsIgnoreCase(source.toString())) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"supperbillamount"});
            }
            this.getModel().setValue("subbillrange", 0);
            this.getModel().setValue("subbillquantity", 0);
            long subBillStartFlag = 1;
            this.getModel().setValue("subbillstartflag", subBillStartFlag);
            BigDecimal standardBillAmount = (BigDecimal) this.getModel().getValue("standardbillamount");
            //子票结束区间 = 票据金额 / 标准票据金额
            long amountInt = amount.divide(standardBillAmount).longValue();
            // amountInt minus the start flag plus one equals amountInt, because the start flag is
            // always 1 here.
            this.getModel().setValue("subbillendflag", amountInt - subBillStartFlag + 1);
        }
    }

    /**
     * 票据金额修改后，重新设置票面金额和子票区间
     */
    private void setSubBillInfoByAmount() {
        Boolean isSplit = (Boolean) this.getModel().getValue("issplit");
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        Boolean isNotCheckOrPromissoryBillType = !PayableBillHelp.isCheckOrPromissoryBillType(((DynamicObject) this.getModel().getValue("draftbilltype")));
        this.getModel().setValue("supperbillamount", isNotCheckOrPromissoryBillType ? amount : BigDecimal.ZERO);
        if (isSplit) {
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("amount", 0);
                this.getModel().setValue("subbillrange", 0);
                this.getModel().setValue("subbillquantity", 0);
                this.getModel().setValue("subbillstartflag", (long) 1);
                this.getModel().setValue("subbillendflag", (long) 0);
                return;
            }
            this.getModel().setValue("subbillstartflag", (long) 1);
            BigDecimal standardBillAmount = (BigDecimal) this.getModel().getValue("standardbillamount");
            this.getModel().setValue("subbillendflag", amount.divide(standardBillAmount).longValue());
        }
    }

    /**
     * 子票据信息和金额计算 (修改子票起始、结束区间，用于计算子票张数、计算金额等信息)
     */
    private void calculateSubBill() {
        Boolean isSplit = (Boolean) this.getModel().getValue("issplit");
        if (!isSplit) {
            this.getModel().setValue("supperbillamount", this.getModel().getValue("amount"));
            this.getModel().setValue("subbillrange", 0);
            this.getModel().setValue("subbillquantity", (long) 0);
            this.getModel().setValue("subbillstartflag", (long) 0);
            this.getModel().setValue("subbillendflag", (long) 0);
            setOriginalInfo();
            return;
        }
        long subBillStartFlag = (long) this.getModel().getValue("subbillstartflag");
        long subBillEndFlag = (long) this.getModel().getValue("subbillendflag");
        if (!(subBillStartFlag > 0 && subBillEndFlag > 0 && subBillStartFlag <= subBillEndFlag)) {
            return;
        }
        // Quantity counts both ends. Example: start 1, end 50000 gives 50000. With standard 0.01
        // the amount becomes 500.00 and the range text is "1-50000".
        long quantityNew = subBillEndFlag - subBillStartFlag + 1;
        BigDecimal quantity = new BigDecimal(quantityNew);
        this.getModel().setValue("subbillrange", "" + subBillStartFlag + "-" + subBillEndFlag);
        this.getModel().setValue("subbillquantity", quantityNew);
        BigDecimal subBillAmount = ((BigDecimal) this.getModel().getValue("standardbillamount")).multiply(quantity);
        // skip swallows only the amount change event, so the amount case does not clear the credit
        // limit or rerun setSubBillInfoByAmount. The face amount write that follows is handled
        // normally.
        skip = true;
        this.getModel().setValue("amount", subBillAmount);
        skip = false;
        this.getModel().setValue("supperbillamount", subBillAmount);
        //按付票类型计算实际占用授信金额，含保证金类型时扣除保证金比例部分
        String paybillType = this.getModel().getDataEntity().getString("paybilltype");
        if (EmptyUtil.isNoEmpty(paybillType)) {
            // A pay bill type containing "guarantee" reduces occupied credit by the surety
            // percentage. Example: 500.00 at rate 20 gives 500 × (1 − 0.20) = 400.00. Other
            // non-empty types occupy the full amount, and an empty type leaves credit untouched.
            if (StringUtils.contains(paybillType, "guarantee")) {
                BigDecimal promisrate = (BigDecimal) this.getModel().getValue("promisrate");
                BigDecimal creditAmount = subBillAmount.multiply((new BigDecimal(1)).subtract(promisrate.multiply(new BigDecimal("0.01"))));
                this.getModel().setValue("creditamount", creditAmount);
            } else {
                this.getModel().setValue("creditamount", subBillAmount);
            }
        }
        setOriginalInfo();
    }

    /**
     * Snapshots the current range, amount and identity code as the original values. This happens
     * on every call for an unsaved bill (id 0), but only for hand-registered sources once saved.
     * Identity code is the draft number for unsplit bills and "number-range" for split ones, for
     * example "N-1-50000". It is empty when there is no draft number.
     */
    private void setOriginalInfo() {
        Object source = this.getModel().getValue("source");
        BigDecimal subBillAmount = (BigDecimal) this.getModel().getValue("amount");
        Object subbillrange = this.getModel().getValue("subbillrange");
        Object draftbillno = this.getModel().getValue("draftbillno");
        boolean issplit = (boolean) this.getModel().getValue("issplit");
        long billId = this.getModel().getDataEntity().getLong("id");
        if (0 == billId) {
            // 新增时设置原始子票范围
            this.getModel().setValue("originalsubbillrang", subbillrange);
            this.getModel().setValue("originalsubbillamount", subBillAmount);
            this.getModel().setValue("availableamount", subBillAmount);
            if (issplit) {
                this.getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno + "-" + subbillrange : "");
            } else {
                this.getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno : "");
            }
        } else {
            // 修改时：当来源为手工登记时，原始子票范围跟随修改
            if (EmptyUtil.isNoEmpty(source) && SourceEnum.HANDREGISTER.getValue().equals(source)) {
                this.getModel().setValue("originalsubbillrang", subbillrange);
                this.getModel().setValue("originalsubbillamount", subBillAmount);
                this.getModel().setValue("availableamount", subBillAmount);
                if (issplit) {
                    this.getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno + "-" + subbillrange : "");
                } else {
                    this.getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno : "");
                }
            }
        }
    }

    /**
     * The base draft number lookup is cancelled with a tip when the drawer account or currency is
     * missing. Otherwise it lists numbers for the drawer account and draft type with cheque status
     * "0". For a saved bill it also lists any number already linked to this bill (relatebillid)
     * through or, so the bill's own number stays selectable. The selection returns under
     * "basedraftbillno".
     */
    private void baseDraftBillnoRegListener() {

        // 基础票号字段
        BasedataEdit baseDraftBillno = this.getControl("basedraftbillno");
        if (baseDraftBillno != null) {
            baseDraftBillno.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Object accout = this.getModel().getValue("draweraccount");
                Object currency = this.getModel().getValue("currency");
                if (accout == null) {
                    this.getView().showTipNotification((new CdmBizResource()).getTipAccountCheck());
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (currency == null) {
                    this.getView().showTipNotification((new CdmBizResource()).getTipCurrCheck());
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("accountbank", "=", ((DynamicObject) accout).getPkValue());
                DynamicObject billType = (DynamicObject) this.getModel().getValue("draftbilltype");
                filter.and(new QFilter("billtype", "=", billType.getPkValue()));
                filter.and(new QFilter("chequestatus", "=", "0"));
                Object pk = this.getModel().getDataEntity().getPkValue();
                // The primary key is unboxed as a long; 0 means the bill has not been saved.
                if ((long) pk != 0L) {
                    filter.or(new QFilter("relatebillid", "=", pk));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "basedraftbillno");
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCaption((new CdmBizResource()).getTitlePromissory());
                showParameter.getListFilterParameter().setFilter(filter);
            });
        }
    }

    /**
     * Only attaches the "receiverbank" close callback. The callback stores the bank and copies its
     * union number into receiverbankno.
     */
    private void receiverbankRegisterListener() {

        // 收款银行
        if (this.getModel().getProperty("receiverbank") != null) {
            BasedataEdit receiverbank = this.getControl("receiverbank");
            if (receiverbank != null) {
                receiverbank.addBeforeF7SelectListener(beforeF7SelectEvent -> {

                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "receiverbank");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * Before a save outside change mode, or any submit, a draft type is required. A
     * hand-registered bill is also refused when DraftHelper says the company and settlement type
     * must go through an issuing application. For every other operation, saving an edited
     * change-mode bill (modifytag "done", billstatus "C") passes modifysave = true to the
     * operation. Guarantee operations are validated first, and canceldrawbill triggers a refresh.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        model.getDataEntity(true);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (("save".equals(opKey) && Objects.isNull(formShowParameter.getCustomParam("modifydata"))) || "submit".equals(opKey)) {
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            String source = this.getModel().getValue("source").toString();
            DynamicObject draftbilltype = (DynamicObject) model.getValue("draftbilltype");
            if (EmptyUtil.isEmpty(draftbilltype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择票据类型",
                        "PayableApplyBillBatchEdit_3_1", "tmc-cdm-formplugin"));
                args.setCancel(true);
                return;
            }
            String settlementtype = draftbilltype.getString("settlementtype");
            // company is read without a null check, so this path expects a settlement company on
            // every bill being saved or submitted.
            boolean needApply = DraftHelper.isNeedContorlApply(company.getLong("id"), settlementtype);
            boolean isManualAdd = StringUtils.equals(source, SourceEnum.HANDREGISTER.getValue());
            if (isManualAdd && needApply) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先完成开票申请。",
                        "RecSupContractPlugin_1", "tmc-cdm-common"));
                args.setCancel(true);
                return;
            }
        } else {
            Object modifytag = model.getValue("modifytag");
            Object billStatus = model.getValue("billstatus");
            if ("done".equals(modifytag) && Objects.nonNull(formShowParameter.getCustomParam("modifydata")) && "save".equals(opKey) && "C".equals(billStatus)) {
                AbstractOperate op = (AbstractOperate) args.getSource();
                op.getOption().setVariableValue("modifysave", "true");
            }
        }
        switch (opKey) {
            // All four guarantee operations share one check. A non-empty message from
            // GuaranteeHelper is shown and cancels the operation for this single bill id.
            case "guarantee":
            case "unguarantee":
            case "accepterguarantee":
            case "unaccepterguarantee":
                DynamicObject bill = this.getModel().getDataEntity(true);
                Object id = bill.getPkValue();
                Set<Object> idSet = new HashSet<>(8);
                idSet.add(id);
                String result = GuaranteeHelper.validatedGuaranteeTrade(idSet, ReceivePayTypeEnum.PAYBILL.getValue(), opKey);
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getView().showTipNotification(result);
                    args.setCancel(true);
                }
                break;
            case "canceldrawbill":
                logger.info("canceldrawbill will refresh");
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Routes lookup results by action id. The credit limit result arrives as a JSON string. Base
     * draft number results write the first selected row. Every other id is handled by the switch
     * below, using only the first selected row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        if (StringUtils.equals("creditlimit", actionId)) {
            if (returnData instanceof String) {
                CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
                Long creditLimitId = res.getCreditLimitId();
                DynamicObject creditLimitDy = this.getModel().getDataEntity().getDynamicObject("creditlimit");
                if (EmptyUtil.isNoEmpty(creditLimitDy)) {
                    long creditLimitOldId = creditLimitDy.getLong("id");
                    // isChange is true when the same limit is picked again. Clearing the field
                    // first makes the second setValue a real change, and the null write clears
                    // credit currency and converted amount in propertyChanged. The four values
                    // below are then written from the result.
                    boolean isChange = EmptyUtil.isNoEmpty(creditLimitOldId) && creditLimitId.compareTo(creditLimitOldId) == 0;
                    if (isChange) {
                        this.getModel().setValue("creditlimit", null);

                    }
                }
                this.getModel().setValue("creditlimit", creditLimitId);
                this.getModel().setValue("creditamount", res.getRealBizAmt());
                this.getModel().setValue("creditcurrency", res.getTargetCurrencyId());
                this.getModel().setValue("amountofcredit", res.getExchangeAmt());
            }
        } else if (StringUtils.equals("basedraftbillno", actionId)) {
            if (null != returnData) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                this.getModel().setValue("basedraftbillno", rows.get(0).getPrimaryKeyValue());
            }
        } else {
            // Results under the remaining ids arrive as row collections; an empty selection (null
            // collection or empty first row) changes nothing.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (rows != null) {
                ListSelectedRow row = rows.get(0);
                if (EmptyUtil.isNoEmpty(row)) {
                    switch(actionId) {
                        case "drawercompany":
                            this.drawercompanyCloseCallback(row);
                            break;
                        case "draweraccount":
                            this.draweraccountCloseCallback(row);
                            break;
                        // The three account lookups share one handler, parameterised by the party
                        // field and account field: receiver, issue promiser and accept promiser.
                        case "receiveraccount":
                            this.receiveraccountCloseCallback(row, "receiver", "receiveraccount");
                            break;
                        case "receiverbank":
                            this.receiverbankCloseCallback(row);
                            break;
                        case "company":
                            this.companyCloseCallBack(row);
                            break;
                        case "accepterfinorg":
                            this.getModel().setValue("accepterfinorg", row.getPrimaryKeyValue());
                            break;
                        case "issuepromiseraccount":
                            this.receiveraccountCloseCallback(row, "issuepromiser", "issuepromiseraccount");
                            break;
                        case "acceptpromiseraccount":
                            this.receiveraccountCloseCallback(row, "acceptpromiser", "acceptpromiseraccount");
                            break;
                        case BALEAC_ACTIONID:
                            this.baleacCloseCallBack(row);
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The balance account field is a text field, so only the selected account's bank account
     * number is copied, not a reference.
     */
    private void baleacCloseCallBack(ListSelectedRow row) {
        DynamicObject bdAccountbank = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
        if (EmptyUtil.isNoEmpty(bdAccountbank)) {
            this.getModel().setValue("baleac", bdAccountbank.getString("bankaccountnumber"));
        }
    }

    /**
     * A newly chosen settlement company also resets the currency to its base currency; if it has
     * none, the currency is kept.
     */
    private void companyCloseCallBack(ListSelectedRow row) {
        this.getModel().setValue("company", row.getPrimaryKeyValue());
        //币种取结算公司的本位币
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) row.getPrimaryKeyValue());
        if (!EmptyUtil.isEmpty(baseCurrency)) {
            this.getModel().setValue("currency", baseCurrency.getPkValue());
        }
    }

    /**
     * The receiver bank number is the union number of the chosen bd_bebank record.
     */
    private void receiverbankCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("receiverbank", row.getPrimaryKeyValue());
        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_bebank");
        if (EmptyUtil.isNoEmpty(bdBebankDO)) {
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * Invalidating a CAS-sourced bill asks for confirmation, and INVALID_CONFIRM then runs
     * invalid. Other sources invoke invalid directly. Deleting or previewing a voucher is blocked
     * when isvoucher is false. Unaudit of a bill with a voucher is cancelled and replaced by a
     * confirmation that re-invokes unaudit on Yes.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case "bar_invalid":
                if (SourceEnum.CAS.getValue().equals(this.getModel().getValue("source"))) {
                    this.getView().showConfirm((new CdmBizResource()).getTipInvalidCom(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("INVALID_CONFIRM", this));
                } else {
                    this.getView().invokeOperation("invalid");
                }
                break;
            case "delvoucher":
            case "previewvoucher":
                Boolean isVoucher = (Boolean) this.getModel().getValue("isvoucher");
                logger.info("isVoucher is:" + isVoucher);
                if (!isVoucher) {
                    this.getView().showTipNotification(ResManager.loadKDString("凭证未生成。",
                            "PayableBillEdit_5", "tmc-cdm-formplugin"));
                    evt.setCancel(true);
                }
                break;
            case "bar_unaudit":
                Boolean isVoucherGen = (Boolean) this.getModel().getValue("isvoucher");
                logger.info("isVoucher is:" + isVoucherGen);
                if (isVoucherGen) {
                    String billnoStr = this.getModel().getValue("billno").toString();
                    this.getView().showConfirm(String.format(ResManager.loadKDString("单据“%s”已经生成凭证，是否继续反审核？",
                            "PayableBillEdit_6", "tmc-cdm-formplugin"), billnoStr),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_UNAUDITBILL_CALLBACK", this));
                    evt.setCancel(true);
                }
                break;
            default:
        }
    }

    /**
     * The track button looks up downstream cash payment bills for this bill.
     * DraftHelper.getCasBillId fills the list parameter that is shown when any ids are found;
     * otherwise a tip says there are none. An unsaved bill (id 0) does nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case "trackcaspayview":
               long draftBillId = this.getModel().getDataEntity(true).getLong("id");
               if (EmptyUtil.isNoEmpty(draftBillId)) {
                   Long[] cdmPayBillIdArr = {draftBillId};
                   ListShowParameter parameter = new ListShowParameter();
                   Set<Long> casPayBillIdSetAll = DraftHelper.getCasBillId(cdmPayBillIdArr, "paybill", "cas_paybill", parameter);
                   if (EmptyUtil.isEmpty(casPayBillIdSetAll)) {
                       this.getView().showTipNotification(ResManager.loadKDString("下游不存在出纳单据。",
                               "PayableApplyBillBatchList_3_1", "tmc-cdm-formplugin"));
                   } else {
                       this.getView().showForm(parameter);
                   }
               }
               break;
            default:
        }
    }

    /**
     * Completes the three confirmations raised elsewhere: delete, invalid for CAS bills, and
     * unaudit of a bill with a voucher. Each runs its operation only on Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("delete");
            }
        } else if ("INVALID_CONFIRM".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().invokeOperation("invalid");
            }
        } else if ("CONFIRM_UNAUDITBILL_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().invokeOperation("unaudit");
            }
        }
    }

    /**
     * Central field-change dispatcher. locamt is ignored, and a set skip flag ends the call. Only
     * the first entry of the change set is read. Many cases write other fields, which re-enter
     * this method, so each case relies on the next one's handling.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object draftbilltype = this.getModel().getValue("draftbilltype");
        // locamt 变更不处理
        if ("locamt".equals(key)) {
            return;
        }
        // 变更时子票区间只更新区间和张数
        boolean isModifyData = false;
        if (this.getView().getFormShowParameter().getCustomParam("modifydata") != null) isModifyData = true;
        if (skip) {
            skip = false;
            return;
        }
        // Only the first ChangeData is used for new and old values.
        ChangeData[] changeData = e.getChangeSet();
        Object propValue = changeData[0].getNewValue();
        Object oldPropValue = changeData[0].getOldValue();
        switch(key) {
            case "issuedate":
                issuedateChange();
                break;
            case "draftbillexpiredate":
                draftbillexpiredateChange(e);
                break;
            // The type change runs in order: defaults from the new type (bill type, expiry, split,
            // drawer company), then acceptor account defaults, then status, required flags, accept
            // date and acceptance visibility. Header data is cleaned only when there was an old
            // type, and credit and surety are recomputed last.
            case "draftbilltype":
                draftbilltypeChange(e, draftbilltype);
                this.draftBillTypeDefault(e, draftbilltype);
                if (EmptyUtil.isNoEmpty(draftbilltype)) {
                    DynamicObject oldValue = (DynamicObject) oldPropValue;
                    DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
                    String settlementtype = draftbilltypeDO.getString("settlementtype");
                    this.setEleStatus();
                    // 根据票据类型设置银行行号等字段是否必填
                    this.setBankNoMust(draftbilltypeDO);
                    // 处理 承兑日期 显隐及必填
                    setAcceptDateMust(draftbilltypeDO);
                    this.setAcpFlgVisible();

                    if (EmptyUtil.isNoEmpty(oldPropValue)) {
                        cleanHeadInfo(settlementtype, oldValue.getString("settlementtype"));
                    }
                }
                fillAmountofcredit();
                break;
            // After the drawer data is cleared and a new default number is fetched, a null new
            // value ends handling. Otherwise company is set to the drawer company's key, so both
            // fields point to the same organisation.
            case "drawercompany":
                companyChange(draftbilltype);
                // 出票公司变更后重新取默认票号
                this.getDefaultDraftNo();
                DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
                if (newValue == null) return;
                this.getModel().setValue("company",  newValue.getPkValue());
                this.getModel().setValue("drawercompany",  newValue.getPkValue());
                break;
            // The drawer bank name and number are refilled from the new account before the default
            // number is fetched. The drawer name follows the account's opening organisation.
            case "draweraccount":
                drawerAccountChange(draftbilltype);
                this.getDefaultDraftNo();
                //出票人名称取出票人账号的开户组织名称
                DynamicObject newAcctValue = (DynamicObject) changeData[0].getNewValue();
                if (EmptyUtil.isNoEmpty(newAcctValue)) {
                    this.getModel().setValue("drawername", newAcctValue.getDynamicObject("openorg").get("name"));
                }
                break;
            case "drawerbankname":
                drawerbanknameChange((DynamicObject) draftbilltype);
                break;
            case "receiver":
                receiverChange();
                break;
            case "drawerorg":
                drawerorgChange();
                break;
            case "payeetype":

                // A payee type change clears the receiver, receiver name, account, bank and bank
                // number, so nothing chosen under the old payee type remains.
                this.getModel().setValue("receiver", null);
                this.getModel().setValue("receivername", null);
                this.getModel().setValue("receiveraccount", null);
                this.getModel().setValue("receiverbank", null);
                this.getModel().setValue("receiverbankno", null);
                this.getView().updateView("receiver");
                break;
            case "amount":
                // Any amount change drops the chosen credit limit; its currency and converted
                // amount are cleared by the creditlimit case. The face amount and sub-bill range,
                // occupied credit and surety, original values, and surety from the occupied credit
                // are then recomputed in that order.
                this.getModel().setValue("creditlimit", null);
                this.setSubBillInfoByAmount();
                this.fillAmountofcredit();
                this.setOriginalInfo();
                this.setSuretyAmount();
                break;
            case "suretymoney":
                BigDecimal suretyMoney = (BigDecimal)this.getModel().getValue("suretymoney");
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
                // Surety must lie in [0, amount]. Example: amount 1000 and surety 1200 shows the
                // range tip and restores the old value, which re-enters here and passes. A valid
                // value recomputes occupied credit as amount minus surety.
                if (suretyMoney.compareTo(BigDecimal.ZERO) < 0 || suretyMoney.compareTo(amount) > 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保证金值范围为[0,%s]。", "CdmBizResource_180", "tmc-cdm-formplugin"),amount),2000);
                    this.getModel().setValue("suretymoney", oldPropValue);
                } else {
                    this.setCreditAmount();
                }
                break;
            // The acceptor name follows the chosen company, and its bank name, number and account
            // are cleared. The credit company takes the same value, which also clears the credit
            // limit through the creditlimitcompany case.
            case "acceptercompany":
                DynamicObject acceptercompanyDO = this.getModel().getDataEntity().getDynamicObject("acceptercompany");
                if (EmptyUtil.isNoEmpty(acceptercompanyDO)) {
                    this.getModel().setValue("acceptername", acceptercompanyDO.getString("name"));
                }
                this.getModel().setValue("accepterbankname", null);
                this.getModel().setValue("accepterbankno", null);
                this.getModel().setValue("accepteraccount", null);
                //带出授信公司
                this.getModel().setValue("creditlimitcompany", acceptercompanyDO);
                break;
            case "currency":
                // 币种变更后重新取默认票号
                this.getDefaultDraftNo();
                break;
            case "receiverbank":
                DynamicObject receiverbankDO = this.getModel().getDataEntity().getDynamicObject("receiverbank");
                if (EmptyUtil.isNoEmpty(receiverbankDO)) {
                    // The receiver bank's union number is read from its bd_bebank record by
                    // primary key.
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(receiverbankDO.getPkValue(), "bd_bebank");
                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
                break;
            case "accepterfinorg":
                // A bank acceptor supplies acceptor name, bank name and union number; clearing it
                // clears all three. In both cases the acceptor account returns to "0". The credit
                // organisation follows the acceptor and thereby clears the credit limit.
                DynamicObject accepterFinOrg = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (accepterFinOrg != null) {
                    // 银行带名称、行号
                    this.getModel().setValue("acceptername", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankname", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankno", accepterFinOrg.getString("union_number"));
                } else {
                    this.getModel().setValue("acceptername", null);
                    this.getModel().setValue("accepterbankname", null);
                    this.getModel().setValue("accepterbankno", null);
                }
                // 承兑人账号默认为0
                this.getModel().setValue("accepteraccount", "0");
                //联动【授信机构】
                this.getModel().setValue("creditlimitorg", accepterFinOrg);
                // 处理 承兑标识、承兑人、承兑类型 显隐
                this.setAcpFlgVisible();
                break;
            // A type change for either promiser clears its party, account, address, date and name,
            // mirroring the payee type case.
            case "issuepromisertype":
                this.getModel().setValue("issuepromiser", null);
                this.getModel().setValue("issuepromiseraccount", null);
                this.getModel().setValue("issuepromiseraddr", null);
                this.getModel().setValue("issuepromiserdate", null);
                this.getModel().setValue("issuepromisername", null);
                this.getView().updateView("issuepromiser");
                break;
            case "acceptpromisertype":
                this.getModel().setValue("acceptpromiser", null);
                this.getModel().setValue("acceptpromiseraccount", null);
                this.getModel().setValue("acceptpromiseraddr", null);
                this.getModel().setValue("acceptpromiserdate", null);
                this.getModel().setValue("acceptpromisername", null);
                this.getView().updateView("acceptpromiser");
                break;
            case "basedraftbillno":
                DynamicObject basedraftbillno = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (basedraftbillno != null) {
                    this.getModel().setValue("draftbillno", basedraftbillno.getString("billno"));
                }
                break;
            case "subbillstartflag":
            case "subbillendflag":
                // In change mode only the range text and quantity follow the flags; amount and
                // credit stay fixed. Example: 101 to 200 gives "101-200" and 100. Outside change
                // mode calculateSubBill recomputes everything.
                if(isModifyData) {
                    long subbillstartflag = (long) this.getModel().getValue("subbillstartflag");
                    long subbillEndflag = (long)this.getModel().getValue("subbillendflag");
                    this.getModel().setValue("subbillrange", subbillstartflag + "-" + subbillEndflag);
                    this.getModel().setValue("subbillquantity", subbillEndflag - subbillstartflag + 1);
                } else {
                    this.calculateSubBill();
                }
                break;
            // Toggling split rebuilds the sub-bill range from the current amount and re-evaluates
            // the electronic status, which becomes "registering" for a split electric bill without
            // status.
            case "issplit":
                this.initializeSubBillInfo();
                //设置电子票据状态
                this.setEleStatus();
                break;
            case "backgroundinfo":
                this.getModel().setValue("backgroundinfodate", null);
                this.getModel().setValue("backgroundinfotransferee", null);
                this.getModel().setValue("backgroundinfocontent", null);
                break;
            // The acceptor account's bank gives the number text and bank name. The bank number is
            // the finorg union number when the finorg has no linked bebank. Otherwise it is the
            // bebank's union number, or the bebank's number when the union number is empty.
            case "accepteraccountid":
                DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("accepteraccountid");
                if (EmptyUtil.isNoEmpty(bankAccount)) {
                    this.getModel().setValue("accepteraccount", bankAccount.getString("number"));
                    this.getModel().setValue("accepterbankname", bankAccount.getDynamicObject("bank").getString("name"));
                    if (bankAccount.getDynamicObject("bank") != null) {
                        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingle(bankAccount.getDynamicObject("bank").getPkValue(),
                                "bd_finorginfo");
                        if (finOrgInfo.getDynamicObject("bebank") == null) {
                            this.getModel().setValue("accepterbankno", finOrgInfo.getString("union_number"));
                        } else {
                            DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfo.getDynamicObject("bebank").getPkValue(),
                                    "bd_bebank");
                            String union_number = beBank.getString("union_number");
                            if (StringUtils.isEmpty(union_number)) {
                                this.getModel().setValue("accepterbankno", beBank.getString("number"));
                            } else {
                                this.getModel().setValue("accepterbankno", union_number);
                            }
                        }
                    }
                }
                break;
            case "creditlimit":
                // Clearing the credit limit also clears the credit currency and converted amount
                // that the lookup had filled.
                if (propValue == null) {
                    this.getModel().setValue("creditcurrency", null);
                    this.getModel().setValue("amountofcredit", null);
                }
                break;
            case "promisrate":
            // A pay bill type or surety rate change recomputes occupied credit and surety. A new
            // value containing "credit" copies the acceptor into the credit organisation. For
            // promisrate the value is a number, so that copy never happens. Only pay bill type
            // changes the surety panel and guarantee tab state.
            case  "paybilltype":
                this.fillAmountofcredit();
                if (propValue != null && StringUtils.contains(propValue.toString(), "credit")) {
                    this.getModel().setValue("creditlimitorg", this.getModel().getValue("accepterfinorg"));
                }
                if ("paybilltype".equals(key)) {
                    setCreditEnableAndValue(propValue);
                }
                break;
            case "creditamount":
                BigDecimal creditamount = (BigDecimal) propValue;
                BigDecimal totalamount = (BigDecimal) this.getModel().getValue("amount");
                // Occupied credit above the amount is refused and the old value restored. Example:
                // amount 1000 and credit 1200 reverts. setSuretyAmount then recomputes surety from
                // the credit left in the field.
                if (creditamount.compareTo(totalamount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("实际占用授信金额必须小于等于票面金额。",
                            "PayableBillEdit_9", "tmc-cdm-formplugin"));
                    this.getModel().setValue("creditamount", (BigDecimal) oldPropValue);
                }
                this.setSuretyAmount();
                break;
            case "draftbillno":
                this.setOriginalInfo();
                break;
            case "creditlimitorg":
            case "creditlimitcompany":
                //授信机构发生改变后，清除下授信编号
                this.getModel().setValue("creditlimit", null);
                break;
            case "accepteraccount":
                Object accepterAcc = this.getModel().getValue("accepteraccount");
                // When the account text is emptied, the acceptor account reference is cleared too.
                // skip swallows that reference's change event so its case does not run.
                if (EmptyUtil.isEmpty(accepterAcc)) {
                    //清空承兑公司帐号选择字段，防止清空文本框，数据还在
                    skip = true;
                    this.getModel().setValue("accepteraccountid", null);
                    skip = false;
                }
                break;
            case "suretyonline": //在线保证金开关
                Boolean isOnlineBal = (Boolean) this.getModel().getValue("suretyonline");
                // Balance type and surety pay account appear only while online surety is on.
                if (isOnlineBal) {
                    this.getView().setVisible(true, new String[]{"baltyp"});
                    this.getView().setVisible(true, new String[]{"suretypayacct"});
                } else {
                    this.getView().setVisible(false, new String[]{"baltyp"});
                    this.getView().setVisible(false, new String[]{"suretypayacct"});
                }
                break;
            default:
        }
    }

    /**
     * 付票类型含保证金时：保证金金额 = 票据金额 - 实际占用授信金额
     */
    private void setSuretyAmount() {
        String paybillType = this.getModel().getDataEntity().getString("paybilltype");
        if (EmptyUtil.isNoEmpty(paybillType) && StringUtils.contains(paybillType, "guarantee")) {
            BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
            BigDecimal creditAmount = (BigDecimal)this.getModel().getValue("creditamount");
            if (EmptyUtil.isEmpty(creditAmount) || BigDecimal.ZERO.compareTo(creditAmount) == 0) {
                BigDecimal promisrate = (BigDecimal)this.getModel().getValue("promisrate");
                creditAmount = amount.multiply((new BigDecimal(1)).subtract(promisrate.divide(new BigDecimal(100))));
            }
            BigDecimal suretyMoney = amount.subtract(creditAmount);
            skip = true;
            this.getModel().setValue("suretymoney", suretyMoney);
            skip = false;
        }
    }

    /**
     * 付票类型含授信时：实际占用授信金额 = 票据金额 - 保证金金额
     * 赋值前设置事件锁，防止字段联动
     */
    private void setCreditAmount() {
        String paybillType = this.getModel().getDataEntity().getString("paybilltype");
        if (!EmptyUtil.isEmpty(paybillType) && StringUtils.contains(paybillType, "credit")) {
            BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
            BigDecimal suretyMoney = (BigDecimal)this.getModel().getValue("suretymoney");
            if (EmptyUtil.isEmpty(suretyMoney)) {
                suretyMoney = BigDecimal.ZERO;
            }
            BigDecimal creditAmount = amount.subtract(suretyMoney);
            skip = true;
            this.getModel().setValue("creditamount", creditAmount);
            skip = false;
        }
    }

    /**
     * Reacts to finished operations. Successful remit, pay-interest and redeem push a trade bill
     * with the matching trade type. Invalid hides the edit toolbar. Draw-bill, receive and
     * pre-bill operations refresh and notify. Guarantee operations open the guarantee page for
     * this bill. Any successful save or submit refreshes the view.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch(operateKey) {
            case "remit":
                transerOperate(operationResult, "payoff");
                break;
            case "payinterestdeal":
                transerOperate(operationResult, "payinterest");
                break;
            case "redeem":
                transerOperate(operationResult, "redeem");
                break;
            case "invalid":
                if (operationResult.isSuccess()) {
                    this.getView().setVisible(false, new String[]{"bar_del", "bar_save", "bar_submit", "bar_invalid", "bar_print", "bar_refresh"});
                    this.getView().showSuccessNotification((new CdmBizResource()).getTipInvalidSuccess());
                }
                break;
            case "remitreceive":
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("提示收票成功",
                            "PayableBillEdit_1_0", "tmc-cdm-formplugin"));
                } else {
                    // On failure, all error and validation messages are joined without separators
                    // into one error notification.
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : list) {
                        sb.append(iOperateInfo.getMessage());
                    }
                    this.getView().showErrorNotification(sb.toString());
                }
                break;
            case "drawbillsave":
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("确认出票成功",
                            "PayableBillEdit_1_1", "tmc-cdm-formplugin"));
                } else {
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : list) {
                        sb.append(iOperateInfo.getMessage());
                    }
                    this.getView().showErrorNotification(sb.toString());
                }
                break;
            case "canceldrawbill":
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消出票成功。",
                            "PayableBillEdit_1_2", "tmc-cdm-formplugin"));
                } else {
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    if (list != null && !list.isEmpty()) {
                    }
                }
                break;
            // After a successful link, the link page opens in a new main tab with this bill as
            // source (srcbilltype cdm_payablebill, srcbillid and id array).
            case "relatedprebill": //关联预付
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    DynamicObject payBill = this.getModel().getDataEntity();
                    FormShowParameter para = new FormShowParameter();
                    para.setFormId("cdm_relatedprebill");
                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    para.setCustomParam("srcbilltype", "cdm_payablebill");
                    para.setCustomParam("srcbillid", payBill.getLong("id"));
                    para.setCustomParam("id", new Long[]{payBill.getLong("id")});
                    this.getView().showForm(para);
                }
                break;
            case "cancelrelatedprebill": //取消关联预付
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("取消关联成功！","PayableBillList_4", "tmc-cdm-formplugin"));
                }
                break;
            case "guarantee":
            case "unguarantee":
            case "accepterguarantee":
            case "unaccepterguarantee":
                // The guarantee page gets the operation key as biztype and this bill's key as both
                // the single billIds entry and the sourceBillId.
                DynamicObject bill = this.getModel().getDataEntity(true);
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("biztype", operateKey);
                customParam.put("billIds", Collections.singletonList(bill.getPkValue()));
                customParam.put("sourceBillId", bill.getPkValue());
                param.put("customParam", customParam);
                param.put("formId", "cdm_guarantee_discount");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
                break;
            default:
        }
        if (SourceEnum.CAS.getValue().equals(this.getModel().getValue("source")) && "A".equalsIgnoreCase((String) this.getModel().getValue("billstatus"))) {
        }
        // The refresh is skipped when save or submit fails, so the user keeps the entered data and
        // sees the errors.
        if (EmptyUtil.isNoEmpty(operationResult) && operationResult.isSuccess() && ("save".equals(operateKey) || "submit".equals(operateKey))) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 计算实际占用授信金额及保证金金额
     * 银行/商业承兑汇票：含保证金类型时 授信金额 = 票据金额 * (1 - 保证金比例)，否则 授信金额 = 票据金额
     * 其他票据类型：授信金额 = 0
     * 含保证金类型时：保证金金额 = 票据金额 * 保证金比例
     */
    private void fillAmountofcredit() {
        String paybillType = this.getModel().getDataEntity().getString("paybilltype");
        if (EmptyUtil.isEmpty(paybillType)) {
            return;
        }
        DynamicObject draftbilltype = (DynamicObject) this.getModel().getValue("draftbilltype");
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        if (draftbilltype != null) {
            String settlementtype = draftbilltype.getString("settlementtype");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue()) || StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                if (StringUtils.contains(paybillType, "guarantee")) {
                    BigDecimal promisrate = (BigDecimal) this.getModel().getValue("promisrate");
                    BigDecimal amountofcredit = amount.multiply((new BigDecimal(1)).subtract(promisrate.divide(new BigDecimal(100))));
                    this.getModel().setValue("creditamount", amountofcredit);
                } else {
                    this.getModel().setValue("creditamount", amount);
                }
            } else {
                // Check, promissory and other settlement types occupy no credit.
                this.getModel().setValue("creditamount", BigDecimal.ZERO);
            }
        }
        if (StringUtils.contains(paybillType, "guarantee")) {
            BigDecimal amount2 = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal promisrate = (BigDecimal) this.getModel().getValue("promisrate");
            BigDecimal suretymoney = amount2.multiply(promisrate.multiply(new BigDecimal("0.01")));
            this.getModel().setValue("suretymoney", suretymoney);
        }
    }

    /**
     * Pushes a trade bill only after a successful operation, telling pushtradebill which trade
     * type to create through the tradeType option variable.
     */
    private void transerOperate(OperationResult operationResult, String type) {
        if (operationResult != null && operationResult.isSuccess()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeType", type);
            this.getView().invokeOperation("pushtradebill", option);
        }
    }

    /**
     * The button opens the bank list for the issue promiser. Its account field name doubles as the
     * close-callback id handled in closedCallBack.
     */
    private void issuePromiserAccountRegisterListener() {
        TextEdit issuePromiserAccount = this.getControl("issuepromiseraccount");
        issuePromiserAccount.addButtonClickListener(new ClickListener() {
            public void click(EventObject evt) {
                PayableBillEdit.this.showBankInfo("issuepromiser", "issuepromisertype", "issuepromiseraccount");
            }
        });
    }

    /**
     * Same as above for the accept promiser and its account field.
     */
    private void acceptPromiserAccountRegisterListener() {
        TextEdit acceptPromiserAccount = this.getControl("acceptpromiseraccount");
        acceptPromiserAccount.addButtonClickListener(new ClickListener() {
            public void click(EventObject evt) {
                PayableBillEdit.this.showBankInfo("acceptpromiser", "acceptpromisertype", "acceptpromiseraccount");
            }
        });
    }

    /**
     * Same for the receiver. The payee type field decides, when no receiver is chosen, whether a
     * tip is shown.
     */
    private void receiveraccountRegisterListener() {
        TextEdit receiveraccount = this.getControl("receiveraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            public void click(EventObject evt) {
                PayableBillEdit.this.showBankInfo("receiver", "payeetype", "receiveraccount");
            }
        });
    }

    /**
     * With a drawer company set, the account lookup shows only that company's accounts in "normal"
     * status. Internal accounts are always excluded. The result comes back under "draweraccount".
     */
    private void draweraccountRegisterListener() {

        //出票人账号
        if (this.getModel().getProperty("draweraccount") != null) {
            BasedataEdit draweraccount = this.getControl("draweraccount");
            if (draweraccount != null) {
                draweraccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject drawercompanyDO = this.getModel().getDataEntity().getDynamicObject("drawercompany");
                    if (EmptyUtil.isNoEmpty(drawercompanyDO)) {
                        long orgID = drawercompanyDO.getPkValue() == null ? 0 : Long.parseLong(drawercompanyDO.getPkValue().toString());
                        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(Long.valueOf(orgID));
                        QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                        qfilter.add(statusFilter);
                    }
                    //过滤掉内部户
                    showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                    CloseCallBack closeCallBack = new CloseCallBack(this, "draweraccount");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * The drawer company lookup is limited, through the range parameter, to bank organisations the
     * current user is authorised for in this app and entity under the fixed permission item id.
     */
    private void drawerRegisterListener() {

        //出票公司
        if (this.getModel().getProperty("drawercompany") != null) {
            BasedataEdit company = this.getControl("drawercompany");
            if (company != null) {
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    Long userPK = RequestContext.get().getCurrUserId();
                    String appId = this.getView().getFormShowParameter().getAppId();
                    String dataEntityName = this.getModel().getDataEntityType().getName();
                    List<Long> orgIdSet = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, dataEntityName, "47150e89000000ac");
                    showParameter.setCustomParam("range", orgIdSet);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "drawercompany");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * Only routes the settlement company result to companyCloseCallBack, which also resets the
     * currency.
     */
    private void companyRegisterListener() {
        if (this.getModel().getProperty("company") != null) {
            BasedataEdit company = this.getControl("company");
            if (company != null) {
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "company");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * Before the credit limit lookup opens, the bill must pass creditLimitValidator. It is then
     * described in a CreditLimitUseBean passed as KEY_F7PARAM. The result comes back as JSON under
     * "creditlimit". The credit subject depends on settlement type: bank uses the credit
     * organisation, and business uses the credit company or the drawer account's bank.
     */
    private void creditlimitClick() {

        logger.info("creditlimitClick is start");
        BasedataEdit creditLimitEdit = this.getControl("creditlimit");
        if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
            creditLimitEdit.addBeforeF7SelectListener(evt -> {
                //校验
                String message = creditLimitValidator();
                //校验失败时，提示校验信息，并取消F7选择操作
                if (EmptyUtil.isNoEmpty(message)) {
                    getView().showErrorNotification(message);
                    evt.setCancel(true);
                    return;
                }
                CreditLimitUseBean useBean = new CreditLimitUseBean();

                // 设置指标使用基础信息
                Long id = (Long) this.getModel().getValue("id");
                // An unsaved bill gets a generated id now, stored into the model, so the usage
                // record refers to the same key the bill will be saved under.
                if (id == null || id.equals(0L)) {
                    id = DB.genLongId(this.getModel().getDataEntityType().getAlias());
                    this.getModel().setValue("id", id);
                }
                useBean.setPkId(id);
                useBean.setBillNo((String) this.getModel().getValue("billno"));
                useBean.setEntityName("cdm_payablebill");
                useBean.setOrgId((Long)((DynamicObject)this.getModel().getValue("company")).getPkValue());
                useBean.setCurrencyId((Long)((DynamicObject)this.getModel().getValue("currency")).getPkValue());

                //设置额度使用基础信息
                //银行：即结算方式为银票时，使用【授信机构】，取授信主体信息
                //业务：结算方式为商票时，【内部额度】为是时使用【授信公司】，否则使用出票人账号的开户银行
                DynamicObject draftbilltype = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
                if (EmptyUtil.isNoEmpty(draftbilltype)) {
                    String settlementType = draftbilltype.getString("settlementtype");
                    if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                        DynamicObject creditlimitorg = this.getModel().getDataEntity().getDynamicObject("creditlimitorg");
                        if (EmptyUtil.isEmpty(creditlimitorg)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先填写授信机构。",
                                    "PayableBillEdit_11", "tmc-cdm-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                        useBean.setFinOrgId(creditlimitorg.getLong("id"));
                        useBean.setCreditFinType("bd_finorginfo");
                    } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                        Boolean innerCreditLimit = (Boolean) this.getModel().getValue("innercreditlimit");
                        // Internal credit uses the credit company as a bos_org subject; otherwise
                        // the drawer account's bank is the bd_finorginfo subject, which needs both
                        // account and bank name.
                        if (innerCreditLimit) {
                            DynamicObject creditlimitcompany = this.getModel().getDataEntity().getDynamicObject("creditlimitcompany");
                            if (EmptyUtil.isEmpty(creditlimitcompany)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请先填写授信机构。",
                                        "PayableBillEdit_11", "tmc-cdm-formplugin"));
                                evt.setCancel(true);
                                return;
                            }
                            useBean.setFinOrgId(creditlimitcompany.getLong("id"));
                            useBean.setCreditFinType("bos_org");
                        } else {
                            Object drawerBankName = this.getModel().getValue("drawerbankname");
                            DynamicObject drawerAccount = this.getModel().getDataEntity().getDynamicObject("draweraccount");
                            if (EmptyUtil.isEmpty(drawerBankName) || EmptyUtil.isEmpty(drawerAccount)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请先填写出票人账号和出票人开户银行。",
                                        "PayableBillEdit_12", "tmc-cdm-formplugin"));
                                evt.setCancel(true);
                                return;
                            }
                            DynamicObject bank = drawerAccount.getDynamicObject("bank");
                            useBean.setFinOrgId(bank.getLong("id"));
                            useBean.setCreditFinType("bd_finorginfo");
                        }
                    }
                    DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
                    if (EmptyUtil.isNoEmpty(credittypeDO)) {
                        useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
                    } else {
                        // With no credit type on the draft type, the first cfm_credittype flagged
                        // iscomprehensive is used.
                        DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive", new QFilter[]{new QFilter("iscomprehensive", "=", "1")});
                        useBean.setCreditTypeId((Long) creditType.getPkValue());
                    }
                }
                useBean.setCreditVariety(EmptyUtil.isNoEmpty(draftbilltype) ? draftbilltype.getString("name") : null);
                //来源为付款申请生成时，需要传入付款申请单
                if (StringUtils.equals(SourceEnum.APPLY.getValue(), (String)this.getModel().getValue("source"))) {
                    DynamicObject[] applyIds = TmcDataServiceHelper.load("cdm_payablebill_ap_manual",
                            "id",
                            new QFilter[]{new QFilter("entryentity.id", "=", this.getModel().getValue("sourcebillid"))});
                    if (EmptyUtil.isNoEmpty(applyIds)) {
                        useBean.setSourceBillId(applyIds[0].getLong("id"));
                        useBean.setSourceType("cdm_payablebill_ap_manual");
                    }
                }

                // Business amount is the occupied credit and maximum is the full amount; the
                // period runs from issue date to expiry date.
                useBean.setBizAmt((BigDecimal) this.getModel().getValue("creditamount"));
                useBean.setMaxAmt((BigDecimal) this.getModel().getValue("amount"));
                useBean.setStartDate((Date) this.getModel().getValue("issuedate"));
                useBean.setEndDate((Date) this.getModel().getValue("draftbillexpiredate"));
                FormShowParameter sp = evt.getFormShowParameter();
                sp.setCustomParam("KEY_F7PARAM", useBean);
                sp.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
            });
        }

    }


    /**
     * 授信额度关联校验
     */
    private String creditLimitValidator() {
        StringBuilder message = new StringBuilder();

        //业务金额
        if (EmptyUtil.isEmpty((BigDecimal) this.getModel().getValue("creditamount"))
                || ((BigDecimal) this.getModel().getValue("creditamount")).compareTo(BigDecimal.ZERO) == 0) {
            message.append((new CdmBizResource()).getPbAmountChecknull());
        }
        //票据到期日
        if (EmptyUtil.isEmpty((Date) this.getModel().getValue("draftbillexpiredate"))) {
            message.append((new CdmBizResource()).getPbDraftbillexpiredateChecknull());
        }
        //出票账号
        if (this.getModel().getValue("draweraccount") == null) {
            message.append((new CdmBizResource()).getPbDraweraccountChecknull());
        }
        //币种
        if (this.getModel().getValue("currency") == null) {
            message.append((new CdmBizResource()).getPbCurrencyChecknull());
        }

        return message.toString();
    }

    /**
     * Only a change between two real dates is checked, so setting or clearing the date passes. A
     * date after the latest allowed expiry is reset to that expiry. A date not after the issue
     * date is reset to it too. Example: issued 10 Jan with six months' validity, a pick of 1 Aug
     * becomes 10 Jul.
     */
    private void draftbillexpiredateChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Date newValue = (Date) changeSet[0].getNewValue();
        Date oldValue = (Date) changeSet[0].getOldValue();
        if (oldValue == null || newValue == null) return;
        Date draftBillExpireDate = getDraftBillExpireDate();
        Date issuedate = this.getModel().getDataEntity().getDate("issuedate");
        if (draftBillExpireDate != null && newValue.after(draftBillExpireDate)) {
            this.getView().showErrorNotification((new CdmBizResource()).getRbDraftBillExpiredateCheck());
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        } else if (draftBillExpireDate != null && issuedate != null && !newValue.after(issuedate)) {
            this.getView().showErrorNotification((new CdmBizResource()).getRbDraftBillExpiredateCheck2());
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }
    }

    /**
     * The handling depends on the party entity and on which list showBankInfo opened. Suppliers
     * and customers without an internal org, or internal ones when the receiver's company is
     * internal, return a bank entry row. Users return a payee row. All other cases return an
     * account row. Only for the receiver are the bank and bank number also filled.
     */
    private void receiveraccountCloseCallback(ListSelectedRow row, String partyKey, String accountKey) {
        Object entryKey = row.getEntryPrimaryKeyValue();
        DynamicObject receiver = this.getModel().getDataEntity().getDynamicObject(partyKey);
        String entityName = receiver.getDataEntityType().getName();
        DynamicObject innerOrg = null;
        boolean isInternalOrg = false;
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            innerOrg = BaseDataHelper.getInternalOrg(receiver);
            IDataModel model = this.getModel();
            DynamicObject draftTradeBill = model.getDataEntity();
            if (partyKey.equalsIgnoreCase("receiver")) {
                isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
            }
        }
        boolean isEmptyInerOrg = EmptyUtil.isEmpty(innerOrg);
        boolean isNullInerOrg = innerOrg == null;
        logger.info("isInternalOrg" + isInternalOrg + "entityName is :" + entityName + "isEmptyInerOrg:" + isEmptyInerOrg + ",isNullInerOrg is null:" + isNullInerOrg);
        if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg == null) {
            this.dealSupplierOrCustomer(partyKey, accountKey, entryKey, receiver);
        } else if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg != null && isInternalOrg) {
            this.dealSupplierOrCustomer(partyKey, accountKey, entryKey, receiver);
        } else {
            if (StringUtils.equals(entityName, "bos_user")) {
                this.getModel().setValue(accountKey, row.getNumber());
                if (partyKey.equalsIgnoreCase("receiver")) {
                    this.fillUserData(row);
                }
            } else {
                logger.info("is other");
                this.getModel().setValue(accountKey, row.getNumber());
                if (partyKey.equalsIgnoreCase("receiver")) {
                    this.fillOther(row);
                }
            }
        }
    }

    /**
     * Loads the party with the selected bank entry and walks its entries to the one whose key
     * equals the selected entry key. No match leaves the account field unchanged.
     */
    private void dealSupplierOrCustomer(String partyKey, String accountKey, Object entryKey,
           DynamicObject receiver) {
        DynamicObject bank = TmcDataServiceHelper.loadSingle(receiver.getDataEntityType().getName(), "bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", entryKey)});
        if (!EmptyUtil.isEmpty(bank)) {
            DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
            if (!EmptyUtil.isEmpty(entryBank)) {
                Iterator iterator = entryBank.iterator();

                //查找所选分录
                DynamicObject entry;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    entry = (DynamicObject)iterator.next();
                } while(!entry.getPkValue().equals(entryKey));

                this.getModel().setValue(accountKey, entry.getString("bankaccount"));
                if (partyKey.equalsIgnoreCase("receiver")) {
                    this.fillSupplierOrCustomer(entry);
                }
            }
        }
    }

    /**
     * For an account-list row, the receiver bank number is the union number of the account's bank.
     * The receiver bank becomes that bank's bebank, or is cleared when it has none.
     */
    private void fillOther(ListSelectedRow row) {
        DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
        if (!EmptyUtil.isEmpty(accountbanksDO)) {
            DynamicObject bankDO = accountbanksDO.getDynamicObject("bank");
            if (!EmptyUtil.isEmpty(bankDO)) {
                this.getModel().setValue("receiverbankno", bankDO.getString("union_number"));
                DynamicObject bebankDO = bankDO.getDynamicObject("bebank");
                if (!EmptyUtil.isEmpty(bebankDO)) {
                    this.getModel().setValue("receiverbank", bebankDO.getPkValue());
                } else {
                    this.getModel().setValue("receiverbank", null);
                }
            }
        }
    }

    /**
     * For a user payee row, the payee's bank becomes the receiver bank, and its union number is
     * read from the same entity type by key.
     */
    private void fillUserData(ListSelectedRow row) {
            DynamicObject payeerDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "er_payeer");
            if (EmptyUtil.isNoEmpty(payeerDO)) {
                DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
                this.getModel().setValue("receiverbank", payerbankDO);
                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
                this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
            }
    }

    /**
     * For a supplier or customer bank entry, the entry's bank becomes the receiver bank. Its union
     * number is loaded from that bank's own entity type.
     */
    private void fillSupplierOrCustomer(DynamicObject entry) {
        this.getModel().setValue("receiverbank", entry.getDynamicObject("bank"));
        if (EmptyUtil.isNoEmpty(entry.getDynamicObject("bank"))) {
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(
                        entry.getDynamicObject("bank").getPkValue(),
                        entry.getDynamicObject("bank").getDataEntityType().getName());
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * The account's number from the list row is written as the account name before the account
     * itself, whose change then refills bank name and number.
     */
    private void draweraccountCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("draweraccountname", row.getNumber());
        this.getModel().setValue("draweraccount", row.getPrimaryKeyValue());
    }

    /**
     * Writes company before drawercompany, so the drawercompany case finds company already
     * matching.
     */
    private void drawercompanyCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("company", row.getPrimaryKeyValue());
        this.getModel().setValue("drawercompany", row.getPrimaryKeyValue());
    }

    /**
     * The drawer bank name and number come straight from the chosen drawer organisation.
     */
    private void drawerorgChange() {
        DynamicObject drawerorgDO = (DynamicObject) this.getModel().getValue("drawerorg");
        this.getModel().setValue("drawerbankname", drawerorgDO.getString("name"));
        this.getModel().setValue("drawerbankno", drawerorgDO.getString("union_number"));
    }

    /**
     * A new receiver first clears account, bank and bank number, then refills them from the
     * receiver's defaults. Users use their default er_payeer record. Suppliers and customers
     * without an internal org use bank entries flagged default; if several are flagged, the last
     * one wins. Internal ones and other types get only the name.
     */
    private void receiverChange() {

        this.getModel().setValue("receiveraccount", null);
        this.getModel().setValue("receiverbank", null);
        this.getModel().setValue("receiverbankno", null);
        DynamicObject receiverDO = this.getModel().getDataEntity().getDynamicObject("receiver");

        if (EmptyUtil.isNoEmpty(receiverDO)) {
            this.getModel().setValue("receivername", receiverDO.getString("name"));
            String entityName = receiverDO.getDataEntityType().getName();
            DynamicObject innerOrg = null;

            if (!(StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer"))) {
                if (StringUtils.equals(entityName, "bos_user")) {
                    DynamicObject payeerDO = TmcDataServiceHelper.loadSingle("er_payeer",
                            "payerbank,payeraccount",
                            new QFilter[]{
                                    new QFilter("payer.id", "=", receiverDO.getPkValue()),
                                    new QFilter("isdefault", "=", "1")
                            });
                    if (EmptyUtil.isNoEmpty(payeerDO)) {
                        this.getModel().setValue("receiveraccount", payeerDO.getString("payeraccount"));
                        DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
                        this.getModel().setValue("receiverbank", payerbankDO.getPkValue());
                        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
                        this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                    }
                }
            } else {
                innerOrg = BaseDataHelper.getInternalOrg(receiverDO);
                if (innerOrg == null) {
                    DynamicObject bank = TmcDataServiceHelper.loadSingle(entityName,
                            "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.bank.union_number",
                            new QFilter[]{
                                    new QFilter("id", "=", receiverDO.getPkValue())
                            });
                    DynamicObjectCollection entryBanks = bank.getDynamicObjectCollection("entry_bank");
                    Iterator iterator = entryBanks.iterator();

                    while (iterator.hasNext()) {
                        DynamicObject entryBank = (DynamicObject)iterator.next();
                        Boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                        if (isdefaultBank) {
                            String bankaccount = entryBank.getString("bankaccount");
                            DynamicObject bankDO = entryBank.getDynamicObject("bank");
                            this.getModel().setValue("receiveraccount", bankaccount);
                            if (!EmptyUtil.isEmpty(bankDO)) {
                                this.getModel().setValue("receiverbank", bankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(bankDO.getPkValue(), bankDO.getDataEntityType().getName());
                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every drawer account field, since the old account belongs to the old company. For a
     * business settlement type, the acceptor becomes the drawer company, and that change re-enters
     * acceptercompany. The currency becomes the company's base currency when it has one.
     */
    private void companyChange(Object draftbilltype) {

        this.getModel().setValue("drawername", null);
        this.getModel().setValue("draweraccount", null);
        this.getModel().setValue("draweraccountname", null);
        this.getModel().setValue("drawerbankname", null);
        this.getModel().setValue("drawerbankno", null);
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("drawercompany");
            if (EmptyUtil.isNoEmpty(companyDO)) {

                if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {

                    this.getModel().setValue("acceptercompany", companyDO);
                    this.getModel().setValue("acceptername", companyDO.getString("name"));
                }

                //币种取出票公司的本位币
                DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
                if (!EmptyUtil.isEmpty(baseCurrency)) {
                    this.getModel().setValue("currency", baseCurrency.getPkValue());
                }
            }
        }
    }

    /**
     * For bank settlement types, the acceptor name first takes the drawer bank name. Setting
     * accepterfinorg to the account's bank then re-enters that case, which overwrites the name,
     * resets the account to "0" and sets the credit organisation. Bank name and number are finally
     * taken from the bank's bd_finorginfo record.
     */
    private void drawerbanknameChange(DynamicObject draftbilltype) {
        String settlementtype = draftbilltype.getString("settlementtype");
        if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
            String drawerbankname = (String) this.getModel().getValue("drawerbankname");
            this.getModel().setValue("acceptername", drawerbankname);
            DynamicObject drawerAccount = this.getModel().getDataEntity().getDynamicObject("draweraccount");
            this.getModel().setValue("accepterfinorg", drawerAccount == null ? null : (drawerAccount.getDynamicObject("bank")));
            DynamicObject draweraccountDO = this.getModel().getDataEntity().getDynamicObject("draweraccount");
            if (EmptyUtil.isNoEmpty(draweraccountDO)) {
                DynamicObject finorginfoDO = TmcDataServiceHelper.loadSingle(draweraccountDO.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                if (EmptyUtil.isNoEmpty(finorginfoDO)) {
                    this.getModel().setValue("accepterbankname", finorginfoDO.getString("name"));
                    this.getModel().setValue("accepterbankno", finorginfoDO.getString("union_number"));
                }
            }
        }
    }

    /**
     * Drawer bank name and number come from account maintenance matched on the bank account number
     * when a record exists. Otherwise they come from the account's bank, using its bebank union
     * number or number when linked. For a business type where drawer and acceptor company match,
     * the acceptor account fields copy the drawer account. Automatic accept and receive flags are
     * then set from the bank code.
     */
    private void drawerAccountChange(Object draftBillType) {
        this.getModel().setValue("drawerbankname", null);
        this.getModel().setValue("drawerbankno", null);
        DynamicObject drawerAccount = this.getModel().getDataEntity().getDynamicObject("draweraccount");
        if (EmptyUtil.isNoEmpty(drawerAccount)) {
            this.getModel().setValue("draweraccountname", drawerAccount.getString("number"));
            // With no draft type, only the account name is set; bank data and acceptor fields wait
            // for a type.
            if (EmptyUtil.isEmpty(draftBillType)) {
                return;
            }
            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", drawerAccount.getString("bankaccountnumber"));
            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                    "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                    this.getModel().setValue("drawerbankname", accountmaintenances[0].getDynamicObject("billbank").getString("name"));
                }
                this.getModel().setValue("drawerbankno", accountmaintenances[0].getString("billbankname"));
                logger.info("PayableBillEdit accountmaintenances not empty,billbank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
            } else {
                if (EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                    return;
                }
                DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(drawerAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                this.getModel().setValue("drawerbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                if (finOrgInfoDO.getDynamicObject("bebank") == null) {
                    this.getModel().setValue("drawerbankno", finOrgInfoDO.getString("union_number"));
                } else {
                    DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfoDO.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                    String union_number = beBank.getString("union_number");
                    if (StringUtils.isEmpty(union_number)) {
                        this.getModel().setValue("drawerbankno", beBank.getString("number"));
                    } else {
                        this.getModel().setValue("drawerbankno", union_number);
                    }
                }
                logger.info("PayableBillEdit accountmaintenances is empty ");
            }
            if (EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                return;
            }
            DynamicObject draftBillTypeDy = (DynamicObject)draftBillType;
            String settlementType = draftBillTypeDy.getString("settlementtype");
            DynamicObject drawerCompany = (DynamicObject) this.getModel().getValue("drawercompany");
            DynamicObject accepterCompany = (DynamicObject) this.getModel().getValue("acceptercompany");
            long drawerCompanyId = drawerCompany == null ? 0L : drawerCompany.getLong("id");
            long accepterCompanyId = accepterCompany == null ? 0L : accepterCompany.getLong("id");
            DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(drawerAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                    && accepterCompanyId != 0L && drawerCompanyId == accepterCompanyId) {
                this.getModel().setValue("accepteraccount", drawerAccount.getString("bankaccountnumber"));
                this.getModel().setValue("accepteraccountid", drawerAccount.getPkValue());
                this.getModel().setValue("accepterbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                if (finOrgInfoDO.getDynamicObject("bebank") == null) {
                    this.getModel().setValue("accepterbankno", finOrgInfoDO.getString("union_number"));
                } else {
                    DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfoDO.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                    String union_number = beBank.getString("union_number");
                    if (EmptyUtil.isNoEmpty(union_number)) {
                        this.getModel().setValue("accepterbankno", beBank.getString("union_number"));
                    } else {
                        this.getModel().setValue("accepterbankno", beBank.getString("number"));
                    }
                }
            }
            fillAutoFieldByBankCode(finOrgInfoDO, draftBillTypeDy);
        }
    }

    /**
     * 电票且为银行或商业承兑汇票时，按出票账号开户行联行号前三位匹配基础配置（cdm_baseconfig）中贴现银行的总行代码，
     * 设置“是否自动承兑”（autoaccept）和“是否自动收票”（autoreceive），只取第一个匹配项
     * 配置值：A 是，B 否
     */
    private void fillAutoFieldByBankCode(DynamicObject finOrgInfoDO, DynamicObject draftBillTypeDy) {

        String settlementType = draftBillTypeDy.getString("settlementtype");
        String billmedium = draftBillTypeDy.getString("billmedium");

        // Only the medium value "2" qualifies, together with a bank or business settlement type
        // and a loaded finorg.
        if (!BillMediumEnum.ELECTRIC.getValue().equals(billmedium) || (!StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) &&
                !StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) || EmptyUtil.isEmpty(finOrgInfoDO)) {
            return;
        }
        String union_number = finOrgInfoDO.getString("union_number");
        if (EmptyUtil.isEmpty(union_number) || union_number.length() < 3) {
            return;
        }
        String unionNumberPrefix = union_number.substring(0, 3);
        //查询基础配置信息
        DynamicObjectCollection configColl = QueryServiceHelper.query("cdm_baseconfig", "id,discountbank,discountbank.banktype,discountbank.banktype.type_code," +
                "discountbank.iscallbyworkcalendar,discountbank.autoaccept,discountbank.autoreceive", null);
        if (EmptyUtil.isEmpty(configColl)) {
            return;
        }
        long baseConfigId = configColl.get(0).getLong("id");
        // Rows are grouped by config id and only the rows of the first id are scanned. Example:
        // union number "123456" gives prefix "123", which matches the first bank whose type code
        // contains "123".
        Map<Long, List<DynamicObject>> baseConfigMap = configColl.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        List<DynamicObject> discountbankColl = baseConfigMap.get(baseConfigId);
        //循环判断贴现银行配置
        for (DynamicObject discountbank : discountbankColl) {
            //总行代码包含联行号前三位时匹配
            if (!EmptyUtil.isEmpty(discountbank.getLong("discountbank.banktype")) && !EmptyUtil.isEmpty(discountbank.getString("discountbank.banktype.type_code"))) {
                String typeCodeStr = discountbank.getString("discountbank.banktype.type_code");
                if (typeCodeStr.contains(unionNumberPrefix)) {
                    //判断是自动承兑和自动收票 进行处理
                    String autoaccept = discountbank.getString("discountbank.autoaccept");
                    String autoreceive = discountbank.getString("discountbank.autoreceive");
                    this.setAutoParamField(autoaccept, "autoaccept");
                    this.setAutoParamField(autoreceive, "autoreceive");
                    //然后跳出循环
                    return;
                }
            }
        }
    }

    /**
     * "A" sets the flag true and "B" false; any other value, including null, leaves it unchanged.
     */
    private void setAutoParamField(String configValue, String field) {
        if ("A".equals(configValue)) {
            this.getModel().setValue(field, true);
        } else if ("B".equals(configValue)) {
            this.getModel().setValue(field, false);
        }
    }

    /**
     * Bank types get "0" as acceptor account when it is empty; all other types get an empty
     * account. Acceptor bank name and number can be edited for every type except business, where
     * they come from the acceptor account.
     */
    private void draftBillTypeDefault(PropertyChangedArgs e, Object draftBillType) {
        if (EmptyUtil.isEmpty(draftBillType)) {
            return;
        }
        DynamicObject draftBillTypeDy = (DynamicObject) draftBillType;
        String settlementType = draftBillTypeDy.getString("settlementtype");
        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
            Object accepterAcc = this.getModel().getValue("accepteraccount");
            if (EmptyUtil.isEmpty(accepterAcc)) {
                this.getModel().setValue("accepteraccount", "0");
            }
        } else {
            this.getModel().setValue("accepteraccount", "");
        }
        this.getView().setEnable(Boolean.valueOf(!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())), new String[]{"accepterbankname", "accepterbankno"});
    }

    /**
     * The new type sets the default expiry, the bill type and split availability. Check types also
     * take the current org as company, and promissory types fetch a default draft number. On an
     * existing bill the context variable IGNORE_RELOADDATAMODEL is set before these writes.
     */
    private void draftbilltypeChange(PropertyChangedArgs e, Object draftbilltype) {

        if (EmptyUtil.isEmpty(draftbilltype)) {
            return;
        }
        DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
        Date draftBillExpireDate = getDraftBillDefaultExpireDate();
        if (draftBillExpireDate != null) {
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }
        String settlementtype = draftbilltypeDO.getString("settlementtype");
        String billMedium = draftbilltypeDO.getString("billmedium");
        if (((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus() != BillOperationStatus.ADDNEW) {
            this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", true);
        }
        if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
            // Medium "1" selects the first constant of each pair, and any other medium selects the
            // ELECT one.
            if ("1".equals(billMedium)) {
                this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BANK);
            } else {
                this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BANK_ELECT);
            }
        } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
            if ("1".equals(billMedium)) {
                this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BUSINESS);
            } else {
                this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BUSINESS_ELECT);
            }
        } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
            this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_CHECK);
            this.getModel().setValue("company", Long.valueOf(RequestContext.get().getOrgId()));
        } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
            this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_PROMISSORY);
            getDefaultDraftNo();
        }

        if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())
                || StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
            this.getModel().setValue("issplit", '0');
            this.getView().setVisible(false, new String[]{"issplit"});
        } else {
            this.getView().setVisible(true, new String[]{"issplit"});
        }

        this.getModel().setValue("draftbilltype", (DynamicObject) e.getChangeSet()[0].getNewValue());

        if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
            Object value = this.getModel().getValue("company");
            // Clearing and then restoring the drawer company makes its change case run with the
            // current company. That reruns companyChange, the default draft number and the
            // acceptor defaults for the new type. The null write stops after companyChange.
            this.getModel().setValue("drawercompany", null);
            this.getModel().setValue("drawercompany", value);
        }
    }

    /**
     * Applies only to bills that are not new. Switching between bank and business clears acceptor
     * data. Bank or business to promissory or check also clears the sub-bill range, and drawer
     * data when the old type was bank or the new one is check. Leaving a promissory type, or
     * moving to check from anything else, clears drawer data.
     */
    private void cleanHeadInfo(String newSettlementType, String oldSettleMenttype) {

        if (((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus() != BillOperationStatus.ADDNEW) {

            boolean cleanAccept = false;
            boolean cleanSubbill = false;
            boolean cleanDrawer = false;
            if (((SettleMentTypeEnum.BANK.getValue().equals(oldSettleMenttype)) && (SettleMentTypeEnum.BUSINESS.getValue().equals(newSettlementType))) ||
                    ((SettleMentTypeEnum.BUSINESS.getValue().equals(oldSettleMenttype)) && (SettleMentTypeEnum.BANK.getValue().equals(newSettlementType)))) {
                cleanAccept = true;
            } else if (((SettleMentTypeEnum.BANK.getValue().equals(oldSettleMenttype)) || (SettleMentTypeEnum.BUSINESS.getValue().equals(oldSettleMenttype)))
                    && ((SettleMentTypeEnum.PROMISSORY.getValue().equals(newSettlementType)) || (SettleMentTypeEnum.CHECK.getValue().equals(newSettlementType)))) {
                cleanAccept = true;
                cleanSubbill = true;
                if (SettleMentTypeEnum.BANK.getValue().equals(oldSettleMenttype) || SettleMentTypeEnum.CHECK.getValue().equals(newSettlementType)) {
                    cleanDrawer = true;
                }
            } else if (SettleMentTypeEnum.PROMISSORY.getValue().equals(oldSettleMenttype) || SettleMentTypeEnum.CHECK.getValue().equals(newSettlementType)) {
                cleanDrawer = true;
            }

            if (cleanAccept) {
                this.getModel().setValue("accepterfinorg", null);
                this.getModel().setValue("acceptername", null);
                this.getModel().setValue("acceptercompany", null);
                this.getModel().setValue("accepteraccount", null);
                this.getModel().setValue("accepteraccountid", null);
                this.getModel().setValue("accepterbankname", null);
                this.getModel().setValue("accepterbankno", null);
            }

            if (cleanSubbill) {
                this.getModel().setValue("standardbillamount", null);
                this.getModel().setValue("subbillrange", null);
                this.getModel().setValue("subbillquantity", null);
                this.getModel().setValue("subbillstartflag", null);
                this.getModel().setValue("subbillendflag", null);
            }

            if (cleanDrawer) {
                this.getModel().setValue("draweraccountname", null);
                this.getModel().setValue("drawerbankname", null);
                this.getModel().setValue("drawerbankno", null);
            }
        }
    }

    /**
     * Example: a default term of 6 months and issue date 10 Jan give default expiry 10 Jul. An
     * empty expiry becomes 10 Jul, and a later one such as 1 Aug is pulled back to 10 Jul. An
     * earlier one is kept. Without a draft type, unit or issue date, nothing changes.
     */
    private void issuedateChange() {
        //到期日为空或晚于默认到期日时，取默认到期日
        Date draftBillExpireDate = getDraftBillDefaultExpireDate();
        Date date = this.getModel().getDataEntity().getDate("draftbillexpiredate");
        if (date==null && draftBillExpireDate!=null) {
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }else if(draftBillExpireDate!=null && date!=null && date.after(draftBillExpireDate)){
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }
    }

    /**
     * 最晚到期日 = 出票日 + 票据类型的有效期
     */
    private Date getDraftBillExpireDate() {

        DynamicObject draftbilltypeDO = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("validitytime");
            String unit = draftbilltypeDO.getString("unit");
            Date issuedate = (Date) this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                // When the month step lands on a different day of month than the issue date, the
                // date is moved back by its own day of month via getNextDay with a negative count.
                if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

    /**
     * 默认到期日 = 出票日 + 票据类型的默认期限
     */
    private Date getDraftBillDefaultExpireDate() {

        DynamicObject draftbilltypeDO = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int defaulttime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            Date issuedate = (Date) this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, defaulttime);
                if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issuedate, defaulttime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

    /**
     * Opens the account list matching the party type. Suppliers and customers with an internal org
     * show their own bank list when this is the receiver account and the company is internal.
     * Otherwise they show the internal org's accounts. Others show their bank list, or a tip when
     * they have no bank entries. Organisations show their accounts, and users their payee records.
     * With no party chosen, a tip is shown unless the party type is OTHER.
     */
    private void showBankInfo(String partyKey, String partyTypeKey, String accountKey) {
        IDataModel model = this.getModel();
        DynamicObject draftTradeBill = model.getDataEntity();
        DynamicObject receiver = draftTradeBill.getDynamicObject(partyKey);
        if (EmptyUtil.isNoEmpty(receiver)) {
            String receiverEntityType = receiver.getDataEntityType().getName();
            Object receiverId = receiver.getPkValue();
            Object innerOrgId = null;

            if (StringUtils.equals(receiverEntityType, "bd_supplier") || StringUtils.equals(receiverEntityType, "bd_customer")) {
                DynamicObject innerOrg = BaseDataHelper.getInternalOrg(receiver);
                if (innerOrg == null) {
                    QFilter qFilter = new QFilter("id", "=", receiverId);
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(receiverEntityType, "entry_bank", qFilter.toArray());
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        this.getView().showTipNotification((new CdmBizResource()).getTipCsNull());
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }
            ListShowParameter lsp = new ListShowParameter();
            boolean isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
            switch(receiverEntityType) {
                case "bd_supplier":
                    if (innerOrgId != null) {
                        if (isInternalOrg && "receiveraccount".equalsIgnoreCase(accountKey)) {
                            lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                        } else {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }
                    } else {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bd_customer":
                    if (innerOrgId != null) {
                        if (isInternalOrg && "receiveraccount".equalsIgnoreCase(accountKey)) {
                            lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                        } else {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }
                    } else {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bos_org":
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(receiverId);
                    break;
                case "bos_user":
                    lsp = ListConstructorHelper.getPayeerInfoShowParameter(receiverId);
                    break;
                default:
            }

            if (lsp != null) {
                CloseCallBack closeCallBack = new CloseCallBack(this, accountKey);
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }
        } else {
            Object payeetypeObj = this.getModel().getValue(partyTypeKey);
            if (null != payeetypeObj) {
                String payeetype = payeetypeObj.toString();
                if (!StringUtils.equals(payeetype, PayeeTypeEnum.OTHER.getValue())) {
                    this.switchPromiser(partyKey);
                }
            } else {
                this.switchPromiser(partyKey);
            }
        }

    }

    /**
     * Picks the "choose a party first" tip for the promiser or receiver field.
     */
    private void switchPromiser(String partyKey) {
        switch(partyKey) {
            case "issuepromiser":
                this.getView().showTipNotification((new CdmBizResource()).getIssuePromiserMsg());
                break;
            case "acceptpromiser":
                this.getView().showTipNotification((new CdmBizResource()).getAcceptPromiserMsg());
                break;
            case "receiver":
                this.getView().showTipNotification((new CdmBizResource()).getTipReceiverShort());
            default:
        }
    }

    /**
     * Reads the first unreleased (isrelease "0") cfm_credituse record for the bill. Its currency
     * and real amount fill the credit currency and converted amount. An empty id or no record
     * leaves both fields as they are.
     */
    private void loadCreditUse(Long sourceBillId) {
        if (EmptyUtil.isEmpty(sourceBillId)) {
            return;
        }
        QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse",
                "sourcebillentryid, currency, realamt", new QFilter[]{source_qFilter, isrele_qFilter});
        if (EmptyUtil.isNoEmpty(creditUses)) {
            DynamicObject creditUse = creditUses[0];
            Long currencyId = creditUse.getDynamicObject("currency").getLong("id");
            BigDecimal realamt = creditUse.getBigDecimal("realamt");
            this.getModel().setValue("creditcurrency", currencyId);
            this.getModel().setValue("amountofcredit", realamt);
        }
    }


    /**
     * Only a bill view shown in ADDNEW status is switched to EDIT and tagged modifytag "done".
     * beforeDoOperation later reads that tag to mark a change-mode save.
     */
    private void setBillStatus() {
        IDataEntityProperty property = this.getModel().getProperty("billstatus");
        if (property != null && this.getView() instanceof IBillView) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            logger.info("setBillStatus:" + status.toString());
            if (status == OperationStatus.ADDNEW) {
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
                this.getModel().setValue("modifytag", "done");
            }

        }
    }

    /**
     * 根据付票类型设置保证金面板、担保信息页签的可用性及担保类型字段值。
     *
     * @param payBillType 付票类型
     */
    private void setCreditEnableAndValue(Object payBillType) {

        if(payBillType == null){
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap_surety"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"guaranteeinfopage"});
        }else{
            String billingTypeStr = payBillType.toString();
            //保证金面板
            this.getView().setEnable(Boolean.valueOf(billingTypeStr.contains("guarantee")), new String[]{"advconap_surety"});

            this.getView().setEnable(Boolean.valueOf(billingTypeStr.contains("assure") || billingTypeStr.contains("pledge") || billingTypeStr.contains("mortgage")), new String[]{"guaranteeinfopage"});

            StringBuilder guarantee = new StringBuilder(",");
            for (String billingType : billingTypeStr.split(",")
            ) {
                if ("assure".equals(billingType)) {
                    guarantee.append("2").append(",");
                } else if ("pledge".equals(billingType)) {
                    guarantee.append("5").append(",");
                } else if ("mortgage".equals(billingType)) {
                    guarantee.append("4").append(",");
                }
            }
            this.getModel().setValue("guarantee", guarantee.toString());

        }
    }

}
