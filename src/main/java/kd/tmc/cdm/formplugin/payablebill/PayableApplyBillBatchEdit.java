/*
 * Drives the edit form of a batch payable-draft application and keeps its entry rows, header
 * totals, credit-limit usage and surety amounts consistent. Lifecycle hooks set defaults and show,
 * hide or require fields according to the draft bill type's settlement type and medium.
 * propertyChanged sends each edit to helpers that recompute row credit and surety shares and the
 * header sums. The flag skip lets the plugin write a field once without its own handler reacting.
 * Selectors registered in registerListener return through closedCallBack, and confirm dialogs
 * return through confirmCallBack, with the page cache holding the previous draft bill type in
 * between.
 */
package kd.tmc.cdm.formplugin.payablebill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Most handlers read the current row index of the entry grid, so they act on whichever row is
 * current rather than on all rows.
 */
public class PayableApplyBillBatchEdit extends AbstractTmcBillEdit {

    private static final Log logger = LogFactory.getLog(PayableApplyBillBatchEdit.class);
    /**
     * Key of the entry grid. Entry fields written without a row index, such as draftbillexpiredate
     * or drawercompany in several helpers, go to the model's current row of this grid.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * One-shot guard shared by all handlers. The code sets it to true just before writing a field
     * itself. propertyChanged then returns early and resets it only when the changed key is
     * payeetype, receiver, amount, amounttotal or entry_suretyamount. For any other key the flag
     * stays true until one of those five keys next changes. Example: setSuretyAmount sets it and
     * then writes entry_suretyamount, so the range check and setCreditAmount in that key's handler
     * do not run for the derived value.
     */
    private boolean skip = false;

    /**
     * Returns at once when the context variable IGNORE_RELOADDATAMODEL holds true, leaving the new
     * bill untouched. Otherwise it fills defaults in a fixed order: the current row's expiry, then
     * the company's base currency and each row's drawer name, then minimum draft numbers. The
     * draft numbers come after the currency because their lookup needs it. Last come a required
     * receiver and the settlement-type defaults for the accepter account and accept date.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The variable is cast only when it is non-null, so a missing variable means the defaults
        // are applied.
        Object ignoreReloadDataModel = getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if (null != ignoreReloadDataModel && (Boolean) ignoreReloadDataModel) {
            return;
        }
        issuedateChange();// 默认值
        DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
        if (!EmptyUtil.isEmpty(companyDO)) {
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                getModel().setValue("currency", baseCurrency.getPkValue());
            }
            // drawername is the name of the opening organisation of the row's drawer account; rows
            // without an account keep their current name.
            DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject accountDO = collection.get(i).getDynamicObject("draweraccount");
                if (EmptyUtil.isNoEmpty(accountDO)) {
                    this.getModel().setValue("drawername", accountDO.getDynamicObject("openorg").getString("name"), i);
                }
            }
        }
        // Besides filling basedraftbillno, this call also resets the payable flag on every row.
        getDefaultDraftNo();
        // 设置收款人必填
        ((FieldEdit) this.getView().getControl("receiver")).setMustInput(true);

        // 按默认票据类型的结算方式设置默认值
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            // Bank settlement gets "0" as the accepter account only when the field is empty, so a
            // value already present is kept; business settlement sets nothing here.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                Object accepterAcc = this.getModel().getValue("accepteraccount");
                if (EmptyUtil.isEmpty(accepterAcc)) {
                    getModel().setValue("accepteraccount", "0");
                }
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                // 商票
            }
            // Makes the accept date visible but optional for bank and business types, and copies
            // each row's issue date into its accept date.
            setAcceptDateMust(draftBillType);
        }
    }

    /**
     * Applies the header flag iseditsuretyamount. When true, every row's entry_suretyamount
     * becomes editable and the header suretymoney is hidden and cleared. When false, the row cells
     * are locked and suretymoney is shown as amounttotal × promisrate / 100. Example: amounttotal
     * 200000 and promisrate 30 give 200000 × 0.3 = 60000. Dividing by 100 always ends in a finite
     * decimal, so divide needs no rounding mode here.
     */
    private void setDefaultSuretyMoney() {
        boolean isEditSuretyAmount = (boolean) this.getModel().getValue("iseditsuretyamount");
        DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_ENTITY);
        if (isEditSuretyAmount) {
            for (int i = 0; i < entrys.size(); i++) {
                getView().setEnable(true, i, "entry_suretyamount");
            }
            this.getView().setVisible(false, "suretymoney");
            this.getModel().setValue("suretymoney", null);
        } else {
            for (int i = 0; i < entrys.size(); i++) {

                getView().setEnable(false, i, "entry_suretyamount");
            }
            BigDecimal promisRate = (BigDecimal) this.getModel().getValue("promisrate");
            BigDecimal amountTotal = (BigDecimal) this.getModel().getValue("amounttotal");
            BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
            this.getView().setVisible(true, "suretymoney");
            this.getModel().setValue("suretymoney", suretyMoney);
        }
    }

    /**
     * Runs after the data are bound to the view, so it only adjusts visibility, required flags and
     * derived values for the loaded bill. Credit usage is reloaded only when a credit limit is
     * linked, and surety defaults are applied only to a bill opened as new. The surety and
     * guarantee tabs are set last, from the billing type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 控制承兑日期的显示
        setAcceptDate();

        // 按票据类型设置字段显示与必填
        Object draftbilltype = this.getModel().getValue("draftbilltype");
        draftbilltypeChangeNew(draftbilltype);

        Object creditlimit = this.getModel().getValue("creditlimit");
        if (EmptyUtil.isNoEmpty(creditlimit)) {
            // The bill's own id is the source bill id under which credit-use records are stored.
            long billId = getModel().getDataEntity().getLong("id");
            loadCreditUse(billId);
        }

        if (BillOperationStatus.ADDNEW.equals(((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus())) {
            this.setDefaultSuretyMoney();
        }

        Object billingType = this.getModel().getValue("billingtype");
        this.setCreditEnableAndValue(billingType);
    }

    /**
     * Reads unreleased credit-use records (isrelease "0") whose sourcebillid is this bill. It
     * copies the first record's currency id and realamt into creditcurrency and amountofcredit. A
     * null id or no matching record leaves both fields as they are.
     */
    private void loadCreditUse(Long sourceBillId) {

        if (EmptyUtil.isEmpty(sourceBillId)) {
            return;
        }
        QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "sourcebillentryid, currency, realamt",
                new QFilter[]{source_qFilter, isrele_qFilter});
        if (EmptyUtil.isNoEmpty(creditUses)) {
            // Only the first record returned by the load is used; any others for the same bill are
            // ignored.
            DynamicObject creditUse = creditUses[0];
            Long currency = creditUse.getDynamicObject("currency").getLong("id");
            BigDecimal realamt = creditUse.getBigDecimal("realamt");
            this.getModel().setValue("creditcurrency", currency);
            this.getModel().setValue("amountofcredit", realamt);
        }

    }

    /**
     * 银行或商业汇票时显示承兑日期，其他票据类型隐藏
     */
    private void setAcceptDate() {
        // Changes visibility only, reading the type from the data entity; with no draft bill type
        // the accept date keeps its current visibility.
        DynamicObject draftBillType = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (!EmptyUtil.isEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                    || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                this.getView().setVisible(true, "acceptdate");
            } else {
                this.getView().setVisible(false, "acceptdate");
            }
        }
    }

    /**
     * 银行或商业汇票时显示承兑日期，默认与开票日期一致，非必填；其他票据类型隐藏
     */
    private void setAcceptDateMust(DynamicObject draftBillType) {
        // Like setAcceptDate, but it also turns off the required flag in both branches. For bank
        // and business types it overwrites every row's acceptdate with that row's issuedate,
        // replacing dates typed by hand. A null type changes nothing.
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                    || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                this.getView().setVisible(true, "acceptdate");
                ((DateEdit) this.getControl("acceptdate")).setMustInput(false);
                DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (!EmptyUtil.isEmpty(entrys)) {
                    for (int i = 0; i < entrys.size(); i++) {
                        Date issueDate = (Date) this.getModel().getValue("issuedate", i);
                        this.getModel().setValue("acceptdate", issueDate, i);
                    }
                }
            } else {
                this.getView().setVisible(false, "acceptdate");
                ((DateEdit) this.getControl("acceptdate")).setMustInput(false);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A null status becomes the empty string so the comparison below can run. Only a discarded
        // bill loses the delete, save, submit, audit, draft-submit, track, print and refresh
        // buttons.
        String billstatus = this.getModel().getValue("billstatus") == null ? ""
                : this.getModel().getValue("billstatus").toString();

        if (StringUtils.equals(billstatus, BillStatusEnum.DISCARD.getValue())) {
            getView().setVisible(false, "bar_del", "bar_save", "bar_submit", "bar_audit",
                    "submitdraft", "bar_track", "bar_print", "bar_refresh");
        }
    }

    /**
     * Post-processing for three entry operations. newentry fills defaults on the new row,
     * invalidnetry marks the selected rows void and re-saves the bill, and deleteentry recomputes
     * the header sums. Other operation keys pass through untouched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // 新增分录时设置默认值，承兑日期默认为开票日期
        if (operateKey.equals("newentry")) {
            // The new row is the grid's current row, so issuedateChange and the accept date below
            // apply only to it.
            issuedateChange(); // 默认值
            // Also resets payable to "no" on all rows, not only on the new one.
            getDefaultDraftNo();
            this.getModel().getDataEntity().getDynamicObject("company");
            // 设置收款人必填
            ((FieldEdit) this.getView().getControl("receiver")).setMustInput(true);
            // The accept date starts equal to the new row's issue date.
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            Date issueDate = (Date) this.getModel().getValue("issuedate", index);
            this.getModel().setValue("acceptdate", issueDate, index);
        }
        if (operateKey.equals("invalidnetry")) {
            // Nothing is changed when the operation itself did not succeed.
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
            if (selectRows != null && selectRows.length > 0) {
                // Any surety bill whose entries reference this bill id blocks voiding for all
                // selected rows, whatever their own flags.
                Long id = (Long) this.getModel().getValue("id");
                QFilter debtBillIdFilter = new QFilter("entry.debtbillid","=",id);
                DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill","id",new QFilter[] {debtBillIdFilter});
                if (!EmptyUtil.isEmpty(suretyBills)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能对开票登记、作废、存入保证金都为“否”的分录操作作废。",
                            "PayableApplyBillBatchEdit_15", "tmc-cdm-formplugin", new Object[0]));
                    return;
                }
                // Stops at the first selected row that is already invoiced (payable) or void; one
                // such row rejects the whole selection.
                boolean hasPayable = false;
                // 选中行中是否存在已开票登记或已作废的分录
                for (int selectRow : selectRows) {
                    hasPayable = entrys.get(selectRow).getBoolean("payable") || entrys.get(selectRow).getBoolean("invalid");
                    if (hasPayable) {
                        break;
                    }
                }
                if (hasPayable) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只能作废开票登记为“否”且作废为“否”的数据。", "PayableApplyBillBatchEdit_3_4", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    // Flags are set on the row objects directly, not through setValue, so no
                    // propertyChanged events fire for them.
                    for (int selectRow : selectRows) {
                        DynamicObject dynamicObject = entrys.get(selectRow);
                        dynamicObject.set("invalid", Boolean.TRUE);

                    }
                    // The credit limit and status are read before the save and refresh below,
                    // which reload the model.
                    DynamicObject creditlimit = (DynamicObject) getModel().getValue("creditlimit");
                    String billstatus = (String) getModel().getValue("billstatus");
                    if (EmptyUtil.isNoEmpty(creditlimit)) {
                        // creditamount is the sum of entry_amountofcredit over rows that are not
                        // void, recomputed only when a credit limit is linked. Example: rows of
                        // 300, 200 (now void) and 500 give 800.
                        BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                                .stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        getModel().setValue("creditamount", allAmountofcredit);
                    }

                    // amounttotal sums amount over the rows still valid, using the same void
                    // filter.
                    BigDecimal amounttotal = this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    getModel().setValue("amounttotal", amounttotal);
                    // Saves the in-memory bill directly, then refreshes so the view shows the
                    // stored state.
                    SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity()});


                    this.getView().invokeOperation("refresh");
                    // Credit usage is updated only for a submitted or audited bill with a credit
                    // limit. It uses creditamount as read after the refresh, that is, the saved
                    // value.
                    if (EmptyUtil.isNoEmpty(creditlimit) &&
                            (BillStatusEnum.SUBMIT.getValue().equals(billstatus)
                                    || BillStatusEnum.AUDIT.getValue().equals(billstatus))) {
                        BigDecimal creditamount = (BigDecimal) this.getModel().getValue("creditamount");
                        Long pk = (Long) getModel().getValue("id");
                        CreditLimitServiceHelper.updateCreditLimitUse("cdm_payablebill_ap_manual", pk, creditamount,true);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("作废成功", "PayableApplyBillBatchEdit_3_3", "tmc-cdm-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要作废的开票申请明细", "PayableApplyBillBatchEdit_3_2", "tmc-cdm-formplugin", new Object[0]));
            }
        }
        // With no rows left, both header sums become zero; otherwise they are summed again over
        // rows that are not void.
        if ("deleteentry".equals(operateKey)) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);

            if (entrys == null || entrys.size() < 1) {
                getModel().setValue("amounttotal", BigDecimal.ZERO);
                getModel().setValue("creditamount", BigDecimal.ZERO);
                return;
            }

            BigDecimal amounttotal = this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            getModel().setValue("amounttotal", amounttotal);

            BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                    .stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            getModel().setValue("creditamount", allAmountofcredit);


        }
    }

    /**
     * 设置默认的最小票号
     */
    private void getDefaultDraftNo() {
        // Sets payable to "no" on every row, then fills basedraftbillno from
        // ChequeHelper.getMinChequeNoBy using a row's drawer account, the header currency and the
        // draft bill type. When a current row exists, only that row is refilled; otherwise every
        // row is. The field is cleared first, so it stays empty when the account or currency is
        // missing.
        DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < collection.size(); i++) {
            getModel().setValue("payable", '0', i);// 设置否
        }
        getModel().getValue("draftbilltype");
        // If no row entity comes back for the current index, the loop below handles all rows
        // instead.
        DynamicObject dataEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        if (EmptyUtil.isEmpty(dataEntity)) {
            for (int i = 0; i < collection.size(); i++) {
                dataEntity = collection.get(i);
                DynamicObject acct = dataEntity.getDynamicObject("draweraccount");
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                DynamicObject billType = (DynamicObject) getModel().getValue("draftbilltype");
                getModel().setValue("basedraftbillno", null, i);
                if (acct != null && currency != null) {
                    Object minDraftNo = ChequeHelper.getMinChequeNoBy(billType.getString("id"), acct.getLong("id"), currency.getLong("id"));
                    getModel().setValue("basedraftbillno", minDraftNo, i);
                }
            }
        } else {
            DynamicObject acct = dataEntity.getDynamicObject("draweraccount");
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            DynamicObject billType = (DynamicObject) getModel().getValue("draftbilltype");
            // No row index is passed here, so the write lands on the current row found above.
            getModel().setValue("basedraftbillno", null);
            if (acct != null && currency != null) {
                Object minDraftNo = ChequeHelper.getMinChequeNoBy(billType.getString("id"), acct.getLong("id"), currency.getLong("id"));
                getModel().setValue("basedraftbillno", minDraftNo);
            }
        }
    }

    /**
     * 开票日期变更
     */
    private void issuedateChange() {
        // Gives the current row the default expiry computed from the draft bill type's default
        // term. A row without an expiry gets the default, and a row whose expiry is later than the
        // default is pulled back to it. An earlier expiry, or a null default, leaves the row
        // unchanged.
        Date draftBillExpireDate = this.getDraftBillDefaultExpireDate(); // 票据到期日
        // Requires a current row; the row at this index supplies the existing expiry that is
        // compared with the default.
        int index = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
        Date date = entryentity.get(index).getDate("draftbillexpiredate");
        if ((date == null && draftBillExpireDate != null)
                || (draftBillExpireDate != null && date != null && date.after(draftBillExpireDate))) {
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }
    }

    /**
     * 按票据类型的有效期计算票据到期日的上限
     */
    private Date getDraftBillExpireDate() {
        // Upper bound for a row's expiry: the issue date plus the draft bill type's validitytime
        // in its unit. Month units add months. If the result's day of month differs from the issue
        // date's, the result is moved back by its own day number, landing on the last day of the
        // previous month; a result on the 3rd moves back 3 days. Day units add days. No type, no
        // issue date or any other unit gives null.
        DynamicObject draftbilltypeDO = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("validitytime");// 有效期
            String unit = draftbilltypeDO.getString("unit");// 单位
            Date issueDate = (Date) this.getModel().getValue("issuedate");// 开票日期
            // 开票日期加有效期
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issueDate != null) {// 月份
                draftbillexpiredate = DateUtils.getNextMonth(issueDate, validitytime);
                if (draftbillexpiredate.getDate() != issueDate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issueDate != null) {// 天数
                draftbillexpiredate = DateUtils.getNextDay(issueDate, validitytime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

    /**
     * 按票据类型的默认期限计算默认票据到期日
     */
    private Date getDraftBillDefaultExpireDate() {
        // Same calculation as getDraftBillExpireDate but with defaulttime and defaultunit, giving
        // the suggested expiry rather than the allowed maximum.
        DynamicObject draftbilltypeDO = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("defaulttime");// 默认期限
            String unit = draftbilltypeDO.getString("defaultunit");// 单位

            Date issuedate = (Date) this.getModel().getValue("issuedate");// 开票日期

            // 开票日期加默认期限
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {// 月份
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {// 天数
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

    /**
     * Validates a changed expiry only when both the old and new values exist, so the first fill of
     * an empty row is not checked. An error is raised and the row reset to the validity bound in
     * two cases. The first is a date after the bound. The second, when a bound exists, is a date
     * not after the issue date of the edited row. The reset re-enters this handler with the bound itself,
     * which passes the first check, so the correction stops there.
     */
    private void draftbillexpiredateChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Date newValue = (Date) changeSet[0].getNewValue();
        Date oldValue = (Date) changeSet[0].getOldValue();
        if (oldValue != null && newValue != null) {
            Date draftBillExpiredate = this.getDraftBillExpireDate();
            DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
            Date issuedate = entryentity.get(changeSet[0].getRowIndex()).getDate("issuedate");
            if (draftBillExpiredate != null && newValue.after(draftBillExpiredate)) {
                this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck());
                this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);
            } else if (draftBillExpiredate != null && issuedate != null && !newValue.after(issuedate)) {
                this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck2());
                this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);
            }
        }
    }

    /**
     * 修改票据类型时
     */
    private void draftBillTypeDefault(Object draftBillType) {
        // Sets accepter defaults for a newly chosen draft bill type. Bank settlement keeps an
        // existing accepter account or fills "0", and every other type clears it to the empty
        // string. The accepter bank name and number stay editable for every type except business
        // settlement.
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            DynamicObject draftBillTypeDy = (DynamicObject) draftBillType;

            String settlementType = draftBillTypeDy.getString("settlementtype");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                Object accepterAcc = this.getModel().getValue("accepteraccount");
                if (EmptyUtil.isEmpty(accepterAcc)) {
                    getModel().setValue("accepteraccount", "0");
                }
            } else {
                getModel().setValue("accepteraccount", "");
            }

            getView().setEnable(!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()),
                    "accepterbankname", "accepterbankno");
        }
    }


    /**
     * 票据类型变化
     */
    private void draftbilltypeChange(Object draftbilltype) {
        // Applies a confirmed change of draft bill type. It writes the default expiry to the
        // current row and sets visibility and required flags by settlement type and medium. For
        // promissory notes it also refreshes the draft numbers. For non-cheque types the drawer
        // company is reset to the header company. A null type changes nothing.
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;

            // 票据到期日
            Date draftBillExpireDate = this.getDraftBillDefaultExpireDate();
            if (draftBillExpireDate != null) {
                this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
            }
            // 默认值
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            String billMedium = draftbilltypeDO.getString("billmedium");

            // 银行类型
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                if ("1".equals(billMedium)) {// 纸质
                    this.setBankPaperVisibleMustInput();
                } else {
                    this.setBankEleVisibleMustInput();
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {// 商业类型
                if ("1".equals(billMedium)) {// 纸质
                    this.setBusinessPaperVisibleMustInput();
                } else {
                    this.setBusinessEleVisibleMustInput();
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {// 支票类型
                this.setCheckVisibleMustInput();
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {// 本票类型
                this.setPromissoryVisibleMustInput();
                this.getDefaultDraftNo();
            }
            this.getModel().setValue("draftbilltype", draftbilltypeDO.getPkValue());
            if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                // 非支票时重新以公司作为分录的出票人所属法人
                Object company = this.getModel().getValue("company");
                DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (EmptyUtil.isNoEmpty(entryentitys) && entryentitys.size() > 0) {
                    // Clearing the field before setting it makes the second write a real change
                    // even when the company equals the old drawer company, so the drawercompany
                    // handler runs. Both writes carry no row index.
                    getModel().setValue("drawercompany", null);
                    getModel().setValue("drawercompany", company);
                }
            }
            this.getView().setVisible(Boolean.TRUE, "company");
            // Clearing the stored answer makes the next draft type change ask for confirmation
            // again.
            this.getPageCache().remove("draftbilltype_confirm");
        }

    }

    /**
     * 按票据类型设置字段显示与必填
     */
    private void draftbilltypeChangeNew(Object draftbilltype) {
        // Counterpart of draftbilltypeChange used at bind time. It applies the same visibility and
        // required flags by settlement type and medium, but writes no values and leaves the page
        // cache alone.
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            // 默认值
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            String billMedium = draftbilltypeDO.getString("billmedium");
            // 银行类型
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                if ("1".equals(billMedium)) {// 纸质
                    this.setBankPaperVisibleMustInput();
                } else {
                    this.setBankEleVisibleMustInput();
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {// 商业类型
                if ("1".equals(billMedium)) {// 纸质
                    this.setBusinessPaperVisibleMustInput();
                } else {
                    this.setBusinessEleVisibleMustInput();
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {// 支票类型
                this.setCheckVisibleMustInput();
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {// 本票类型
                this.setPromissoryVisibleMustInput();
            }
            this.getView().setVisible(Boolean.TRUE, "company");
        }
    }

    /**
     * 银行承兑纸票：设置字段显示与必填
     */
    private void setBankPaperVisibleMustInput() {
        // 隐藏
        this.getView().setVisible(false, "acceptercompany");
        // Bank acceptance, paper. The accepter comes from the financial-organisation fields and
        // the drawer from a company, so the company-side accepter and the financial-organisation
        // drawer fields are hidden. Drawer company and receiver bank are required. The receiver
        // account is not required, which is the only difference from the electronic variant.
        this.getView().setVisible(false, "drawerorg");
        this.getView().setVisible(false, "drawername");
        this.getView().setVisible(false, "draweraccountname");

        // 显示
        this.getView().setVisible(true, "company");
        this.getView().setVisible(true, "accepterfinorg");
        this.getView().setVisible(true, "accepteraccount");
        this.getView().setVisible(true, "accepterbankname");
        this.getView().setVisible(true, "accepterbankno");
        this.getView().setVisible(true, "drawercompany");
        this.getView().setVisible(true, "draweraccount");

        // 出票人所属法人必填
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        // 收款人行名 必填
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);

        // 不必填
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * 银行承兑电票：设置字段显示与必填
     */
    private void setBankEleVisibleMustInput() {
        // 隐藏
        this.getView().setVisible(false, "acceptercompany");
        // Bank acceptance, electronic: same visibility as the paper variant, but the receiver
        // account is also required.
        this.getView().setVisible(false, "drawerorg");
        this.getView().setVisible(false, "drawername");
        this.getView().setVisible(false, "draweraccountname");

        // 显示
        this.getView().setVisible(true, "company");
        this.getView().setVisible(true, "accepterfinorg");
        this.getView().setVisible(true, "accepteraccount");
        this.getView().setVisible(true, "accepterbankname");
        this.getView().setVisible(true, "accepterbankno");
        this.getView().setVisible(true, "drawercompany");
        this.getView().setVisible(true, "draweraccount");

        // 出票人所属法人
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        // 收款人账号
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);
        // 收款人行名 必填
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);

        // 不必填
        ((ComboEdit) this.getControl("payeetype")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * 商业承兑纸票：设置字段显示与必填
     */
    private void setBusinessPaperVisibleMustInput() {
        // 隐藏
        this.getView().setVisible(false, "company");
        // Business acceptance, paper. The accepter is a company, so the header company and the
        // accepter financial organisation are hidden. Accepter company, drawer company, payee
        // type, receiver account and receiver bank are required; the drawer financial organisation
        // is not.
        this.getView().setVisible(false, "accepterfinorg");
        this.getView().setVisible(false, "drawerorg");
        this.getView().setVisible(false, "drawername");
        this.getView().setVisible(false, "draweraccountname");

        // 显示
        this.getView().setVisible(true, "acceptercompany");
        this.getView().setVisible(true, "accepteraccount");
        this.getView().setVisible(true, "accepterbankname");
        this.getView().setVisible(true, "accepterbankno");
        this.getView().setVisible(true, "drawercompany");
        this.getView().setVisible(true, "draweraccount");
        // 必填
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(true);// 承兑人
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);// 出票人所属法人
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);// 收款人类型

        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);// 收款人账号
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);// 收款人行名

        // 不必填
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);// 出票人所属金融组织
    }

    /**
     * 商业承兑电票：设置字段显示与必填
     */
    private void setBusinessEleVisibleMustInput() {
        // 隐藏
        this.getView().setVisible(false, "drawerorg");
        // Business acceptance, electronic: the same rules as the paper variant, except that the
        // header company stays visible.
        this.getView().setVisible(false, "drawername");
        this.getView().setVisible(false, "draweraccountname");
        this.getView().setVisible(false, "accepterfinorg");

        // 显示
        this.getView().setVisible(true, "acceptercompany");
        this.getView().setVisible(true, "company");
        this.getView().setVisible(true, "accepteraccount");
        this.getView().setVisible(true, "accepterbankname");
        this.getView().setVisible(true, "accepterbankno");
        this.getView().setVisible(true, "drawercompany");
        this.getView().setVisible(true, "draweraccount");

        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);
        // 不必填
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * 支票：设置字段显示与必填
     */
    private void setCheckVisibleMustInput() {
        // Cheque. The drawer is a financial organisation with an account name and bank name, so
        // all accepter fields and the drawer company, name and account are hidden. Drawer
        // organisation and payee type are required; receiver account, receiver bank, accepter
        // company and drawer company are not.
        this.getView().setVisible(false, "acceptercompany");// 承兑人
        this.getView().setVisible(false, "accepterfinorg");// 承兑金融组织
        this.getView().setVisible(false, "accepteraccount");// 承兑人银行账户
        this.getView().setVisible(false, "accepterbankname");// 承兑人开户行名
        this.getView().setVisible(false, "accepterbankno");// 承兑人行号
        this.getView().setVisible(false, "drawercompany");
        this.getView().setVisible(false, "drawername");
        this.getView().setVisible(false, "draweraccount");
        this.getView().setVisible(true, "company");
        this.getView().setVisible(true, "drawerorg");
        this.getView().setVisible(true, "draweraccountname");
        this.getView().setVisible(true, "drawerbankname");

        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);

        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(false);
    }

    /**
     * 本票：设置字段显示与必填
     */
    private void setPromissoryVisibleMustInput() {
        // 不显示的控件
        this.getView().setVisible(false, "company");
        // Promissory note. Company, accepter and financial-organisation drawer fields are hidden,
        // leaving only the drawer company and drawer account. Drawer company and payee type are
        // required; receiver bank, receiver account, accepter company and drawer organisation are
        // not.
        this.getView().setVisible(false, "acceptercompany");// 承兑人
        this.getView().setVisible(false, "accepterfinorg");// 承兑金融组织
        this.getView().setVisible(false, "accepteraccount");// 承兑人银行账户
        this.getView().setVisible(false, "accepterbankname");// 承兑人开户行名
        this.getView().setVisible(false, "accepterbankno");// 承兑人行号
        this.getView().setVisible(false, "drawerorg");
        this.getView().setVisible(false, "drawername");
        this.getView().setVisible(false, "draweraccountname");

        // 显示的控件
        this.getView().setVisible(true, "drawercompany");
        this.getView().setVisible(true, "draweraccount");

        // 必填
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);// 出票人所属法人
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);

        // 设为非必填
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(false);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * Cancels save and submit when no draft bill type is chosen. entryimport opens the import form
     * without cancelling the operation. addsuretyentry needs the header currency and an amount,
     * read from the current row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            DynamicObject draftbilltype = (DynamicObject) this.getModel().getValue("draftbilltype");
            if (EmptyUtil.isEmpty(draftbilltype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择票据类型", "PayableApplyBillBatchEdit_3_1", "tmc-cdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if ("entryimport".equals(opKey)) {
            this.entryImportStart();
        } else if ("addsuretyentry".equals(opKey)) {
            if (EmptyUtil.isEmpty(this.getModel().getValue("currency"))
                    || EmptyUtil.isEmpty(this.getModel().getValue("amount"))) {
                this.getView().showTipNotification(ResManager.loadKDString("币种，开票金额不能为空",
                        "PayableApplyBillBatchEdit_0", "tmc-cdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

    }

    /**
     * Receives clicks from controls added through addClickListeners, such as accepteraccount, and
     * ignores them. The anonymous listeners on accepteraccount and receiveraccount handle their
     * own button clicks.
     */
    @Override
    public void click(EventObject evt) {

    }

    /**
     * After a bill is copied, draft numbers are refilled and the credit limit is dropped, with
     * innercreditlimit set to true, so the copy carries no credit-limit link. The header sums are
     * then rebuilt from rows that are not void, and every row's suretyinput flag is reset to
     * false.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getDefaultDraftNo();

        // 清空授信额度
        this.getModel().setValue("creditlimit", null);
        this.getModel().setValue("innercreditlimit", true);

        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);

        if (entrys == null || entrys.size() < 1) {
            getModel().setValue("amounttotal", BigDecimal.ZERO);
            getModel().setValue("creditamount", BigDecimal.ZERO);
            return;
        }

        BigDecimal amounttotal = this.getModel().getEntryEntity(ENTRY_ENTITY)
                .stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        getModel().setValue("amounttotal", amounttotal);

        BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                .stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        getModel().setValue("creditamount", allAmountofcredit);

        //分录是否存入保证金
        for (int i = 0; i < entrys.size(); i++) {
            getModel().setValue("suretyinput", false, i);
        }


    }

    /**
     * Marks the import in the page cache, then opens cas_entryimport modally with this bill's
     * entity name and the entry key as parameters. The rows come back through closedCallBack under
     * the action id cas_entryimport, which processes them and removes the cache mark.
     */
    private void entryImportStart() {
        this.getPageCache().put("cdm_entryimportCache", "true");
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("cas_entryimport");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        String billFormId = getModel().getDataEntityType().getName();
        logger.info("billFormId: " + billFormId);
        Map<String, Object> params = new HashMap<>();
        params.put("BillFormId", billFormId);
        params.put("BillEntryId", ENTRY_ENTITY);
        showForm.setCustomParams(params);
        showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));

        this.getView().showForm(showForm);
    }

    /**
     * For bar_del, a bill whose source is not hand registration asks for confirmation and cancels
     * the click; confirmCallBack then runs delete on Yes. Hand-registered bills delete without a
     * prompt. For submitdraft, a billing type containing guarantee with no rows in the surety grid
     * asks for confirmation and cancels the click. Otherwise afterpush is invoked directly.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_del":// 删除校验
                String source = this.getModel().getValue("source").toString();
                if (!StringUtils.equals(source, SourceEnum.HANDREGISTER.getValue())) {
                    String message = String.format(new CdmBizResource().getRbSourceCheck(), SourceEnum.getName(source));
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delete", this));
                    evt.setCancel(true);
                }
                break;
            case "submitdraft":
                // 开票类型含保证金且保证金分录为空时需确认
                boolean suretyMissing = false;
                String billingType = this.getModel().getDataEntity().getString("billingtype");
                if (EmptyUtil.isNoEmpty(billingType)) {
                    if (StringUtils.contains(billingType, "guarantee")) {
                        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entry_surety");
                        // Counts the rows in the surety grid's entry data; zero rows means no
                        // surety has been deposited yet.
                        int size = entryGrid.getEntryData().getDataEntitys().length;
                        if (size < 1) {
                            // 保证金为空
                            suretyMissing = true;
                        }
                    }
                }
                if (suretyMissing) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("开票申请有未缴存的保证金，提交开票登记后只能在开票登记单据内操作存入保证金，是否继续？",
                                    "PayableApplyBillBatchEdit_3", "tmc-cdm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirm_close", this));
                    evt.setCancel(true);
                }else {
                    this.getView().invokeOperation("afterpush");
                }

                break;
            default:
                break;
        }

    }


    /**
     * Handles three confirm dialogs by callback id. These are delete, draftbilltype_confirm and
     * confirm_close; confirm_close is the submitdraft prompt and runs afterpush on Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("delete");
            }
        } else if (StringUtils.equals("draftbilltype_confirm", messageBoxClosedEvent.getCallBackId())) {
            // The answer is cached as the string of the result value. The draftbilltype change
            // event raised when the old type is restored below then finds a non-empty answer and
            // clears it instead of asking again.
            this.getPageCache().put("draftbilltype_confirm", String.valueOf(messageBoxClosedEvent.getResult().getValue()));
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 票据类型变化
                Object draftbilltype = this.getModel().getValue("draftbilltype");
                draftbilltypeChange(draftbilltype);// 设置票据类型字段变化
                this.draftBillTypeDefault(draftbilltype);// 设置票据类型变更默认值
                //修改票据类型
                DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
                for (int i = 0; i < entryentity.size(); i++) {
                    // skip is set before each row's write because each amount event consumes it.
                    // Without it, the amount handler would see zero and write the old value back.
                    // Example: three rows give three skipped amount events.
                    skip = true;
                    getModel().setValue("amount", BigDecimal.ZERO, i); // 修改开票金额
                    skip = false;
                }
                // skip is cleared after each row's write, also when an amount already zero raised
                // no event, so this write does run the amounttotal handler, which recomputes
                // suretymoney.
                getModel().setValue("amounttotal", BigDecimal.ZERO); // 票据总额
                getPageCache().remove("draftbilltype");
            } else {
                // On No, the old type id stored by propertyChanged is written back, or the field
                // is cleared when there was none. The resulting change event finds the cached
                // answer and only removes it.
                String oldDraftBillTypeId = this.getPageCache().get("draftbilltype");
                // 原票据类型为空时恢复为空
                if (StringUtils.isEmpty(oldDraftBillTypeId)) {
                    this.getModel().setValue("draftbilltype", null);
                } else {
                    this.getModel().setValue("draftbilltype", Long.parseLong(oldDraftBillTypeId));
                }
            }
        } else if (StringUtils.equals("confirm_close", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("afterpush");
            }
        }
    }

    /**
     * Central field-change handler. Only the first change in the set is read, so the new value,
     * old value and row index all come from it. The draft bill type is read once up front and
     * passed to the helpers.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object draftbilltype = this.getModel().getValue("draftbilltype");
        ChangeData[] changeData = e.getChangeSet();
        Object propValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();

        // Consumes a pending skip only for the five listed keys; any other key is handled normally
        // while the flag stays set.
        if (skip) {
            if (key.equals("payeetype") || key.equals("receiver") || key.equals("amount") || key.equals("amounttotal") || key.equals("entry_suretyamount")) {
                skip = false;
                return;
            }
        }

        switch (key) {
            case "issuedate": // 开票日期
                // 按票据类型默认期限带出票据到期日
                this.issuedateChange();
                break;
            case "draftbillexpiredate":
                // 票据到期日不能超过按有效期计算的到期日，且须晚于开票日期
                this.draftbillexpiredateChange(e);
                break;
            // On the first change the cache is empty, so the old type id is stored and a confirm
            // is shown while the new type already sits in the model. A cached "6" applies the
            // change directly, and any other cached answer is just cleared. The accept-date rule
            // at the end runs with the new type in every case.
            case "draftbilltype":
                // 修改票据类型需确认，确认后重置开票金额
                String result = this.getPageCache().get("draftbilltype_confirm");
                if (String.valueOf(MessageBoxResult.Yes.getValue()).equals(result)) { // 已确认
                    this.draftbilltypeChange(draftbilltype);
                    this.draftBillTypeDefault(draftbilltype);// 设置票据类型变更默认值
                } else if (EmptyUtil.isEmpty(result)) {
                    DynamicObject oldDraftBillType = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    // An empty old type is stored as the empty string, which confirmCallBack
                    // restores as null.
                    String oldDraftBillTypeId = EmptyUtil.isEmpty(oldDraftBillType) ? ""
                            : String.valueOf(oldDraftBillType.getPkValue());
                    this.getPageCache().put("draftbilltype", oldDraftBillTypeId);
                    this.getView().showConfirm(
                            ResManager.loadKDString("修改票据类型会恢复默认的开票金额，是否继续？"
                                    , "PayableApplyBillBatchEdit_1", "tmc-cdm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("draftbilltype_confirm", this));
                } else {
                    this.getPageCache().remove("draftbilltype_confirm");
                }
                this.setAcceptDateMust((DynamicObject) draftbilltype);
                break;
            case "drawercompany": // 出票人所属法人变化，清空出票人账户、名称、开户行信息
                // companyChange clears the drawer fields of the current row and may reset the
                // accepter and currency; the draft numbers are then refilled. The field is then
                // written again with the new value's primary key. A null new value stops here.
                this.companyChange(draftbilltype);
                getDefaultDraftNo();// 更新最小票号
                DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
                if (newValue == null) {
                    break;
                }
                this.getModel().setValue("drawercompany", newValue.getPkValue());
                break;
            case "draweraccount": // 出票人账号变化
                this.draweraccountChange(draftbilltype);
                getDefaultDraftNo();
                DynamicObject newAcctValue = (DynamicObject) changeData[0].getNewValue();
                // The name comes from the account's opening organisation and goes to the changed
                // row. An emptied account, as on a newly added row, is skipped.
                if (EmptyUtil.isNoEmpty(newAcctValue)) {//避免清空新增分录时出错问题
                    this.getModel().setValue("drawername", newAcctValue.getDynamicObject("openorg").get("name"), rowIndex);
                }
                break;
            case "receiver": // 收款人修改
                receiverChange();
                break;
            case "drawerorg": // 出票人所属金融组织
                this.drawerorgChange();
                break;
            case "payeetype": // 收款人类型
                // Changing the payee type clears the receiver, name, account, bank and bank
                // number, then refreshes the current row. "other" makes the free-text receiver
                // name required instead of the receiver reference.
                getModel().setValue("receiver", null);
                getModel().setValue("receivername", null);
                getModel().setValue("receiveraccount", null);
                getModel().setValue("receiverbank", null);
                getModel().setValue("receiverbankno", null);
                this.getView().updateView(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));

                //付款类型为其他时必填收款人名称
                if ("other".equals(propValue)) {
                    ((TextEdit) this.getControl("receivername")).setMustInput(true);
                    ((BasedataEdit) this.getControl("receiver")).setMustInput(false);
                } else {
                    ((TextEdit) this.getControl("receivername")).setMustInput(false);
                    ((BasedataEdit) this.getControl("receiver")).setMustInput(true);
                }
                break;
            case "amount": // 开票金额改变，重算汇总金额
                // The total is recomputed from rows that are not void before the zero check below.
                BigDecimal amounttotal = this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                getModel().setValue("amounttotal", amounttotal);

                // A null or zero amount is rejected by writing the old value back with skip set,
                // so the restoring event does not re-enter this handler; the total is then summed again.
                if (null == propValue || BigDecimal.ZERO.compareTo((BigDecimal) propValue) == 0) {// 为空或为0时恢复原值
                    skip = true;
                    getModel().setValue("amount", oldValue, rowIndex);
                    getModel().setValue("amounttotal", this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    return;
                } else {
                    // A real amount drops the selected credit limit and recomputes this row's
                    // credit share and surety. Example, with a billing type containing guarantee
                    // and promisrate 20: amount 1000 gives entry_amountofcredit 1000 × (1 − 0.2) =
                    // 800 and entry_suretyamount 1000 − 800 = 200. The credit-share write raises
                    // its own event, which resums creditamount.
                    this.getModel().setValue("creditlimit", null);
                    this.fillEntryAmountofcreditByAmount(rowIndex);
                    this.setSuretyAmount(rowIndex);
                }
                break;

            case "entry_suretyamount": // 分录保证金金额
                // The row surety must lie within [0, amount], and the amount must be non-zero; a
                // rejected value is written back with skip set. Either way, setCreditAmount then
                // recomputes the row's credit share. Example: amount 1000 with surety 1200 is out
                // of range and reverted. Surety 300 with a billing type containing credit gives a
                // credit share of 700.
                BigDecimal suretyAmount = (BigDecimal) getModel().getValue("entry_suretyamount", rowIndex);
                BigDecimal entryAmount = (BigDecimal) getModel().getValue("amount", rowIndex);
                if (entryAmount.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录，“开票金额”不能为空。", "CdmBizResource_181", "tmc-cdm-formplugin", new Object[0]), rowIndex + 1), 2000);
                    skip = true;
                    this.getModel().setValue("entry_suretyamount", oldValue, rowIndex);
                } else if (suretyAmount.compareTo(BigDecimal.ZERO) < 0
                        || suretyAmount.compareTo(entryAmount) > 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行，分录保证金值范围为[0,%2$s]。", "CdmBizResource_179", "tmc-cdm-formplugin", new Object[0]), rowIndex + 1, entryAmount), 2000);
                    skip = true;
                    this.getModel().setValue("entry_suretyamount", oldValue, rowIndex);
                }
                this.setCreditAmount(rowIndex);
                break;
            case "acceptercompany":
                // acceptername follows the accepter company. creditlimitcompany is set even when
                // the company is null, which in turn clears the credit limit through its own case.
                DynamicObject acceptercompanyDO = getModel().getDataEntity().getDynamicObject("acceptercompany");
                if (EmptyUtil.isNoEmpty(acceptercompanyDO)) {
                    this.getModel().setValue("acceptername", acceptercompanyDO.getString("name"));
                }
                getModel().setValue("creditlimitcompany", acceptercompanyDO);
                break;
            case "currency":
                getDefaultDraftNo();
                break;
            case "receiverbank":
                // Looks up the current row's chosen bank in bd_bebank and copies its union_number
                // into receiverbankno.
                DynamicObject dataEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                DynamicObject receiverbankDO = dataEntity.getDynamicObject("receiverbank");
                if (EmptyUtil.isNoEmpty(receiverbankDO)) {
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(receiverbankDO.getPkValue(), "bd_bebank");
                    getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
                break;
            case "accepterfinorg":
                // Copies the organisation's name into both acceptername and accepterbankname and
                // its union_number into accepterbankno, or clears all three. creditlimitorg
                // follows, and its own case then clears the credit limit.
                DynamicObject accepterFinOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (accepterFinOrg != null) {
                    this.getModel().setValue("acceptername", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankname", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankno", accepterFinOrg.getString("union_number"));
                } else {
                    this.getModel().setValue("acceptername", null);
                    this.getModel().setValue("accepterbankname", null);
                    this.getModel().setValue("accepterbankno", null);
                }
                getModel().setValue("creditlimitorg", accepterFinOrg);
                break;
            case "accepteraccountid":
                // From the chosen account, the number goes to accepteraccount and the bank's name
                // to accepterbankname. The bank number is the financial organisation's
                // union_number when it has no bebank. Otherwise it is the bebank's union_number,
                // falling back to the bebank's number when that is empty.
                DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("accepteraccountid");
                if (EmptyUtil.isNoEmpty(bankAccount)) {
                    this.getModel().setValue("accepteraccount", bankAccount.getString("number"));
                    if (bankAccount.getDynamicObject("bank") != null) {
                        this.getModel().setValue("accepterbankname", bankAccount.getDynamicObject("bank").getString("name"));
                        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingle(bankAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                        if (finOrgInfo.getDynamicObject("bebank") == null) {
                            this.getModel().setValue("accepterbankno", finOrgInfo.getString("union_number"));
                        } else {
                            DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfo.getDynamicObject("bebank").getPkValue(), "bd_bebank");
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
                // Removing the credit limit also clears its currency and converted amount.
                if (propValue == null) {
                    getModel().setValue("creditcurrency", null);
                    getModel().setValue("amountofcredit", null);
                }
                break;
            case "billingtype":
                // Recomputes every row's credit share for the new billing type, then enables the
                // surety and guarantee tabs and rebuilds the guarantee code string.
                this.fillEntryAmountofcredit();
                if (EmptyUtil.equals(key, "promisrate")) {
                    this.setSuretyMoney();
                }
                this.setCreditEnableAndValue(propValue);
                break;
            case "promisrate":
                // A new promise rate recomputes every row's credit share and the header
                // suretymoney.
                this.fillEntryAmountofcredit();
                if (EmptyUtil.equals(key, "promisrate")) {
                    this.setSuretyMoney();
                }
                break;
            case "amounttotal":
                // The header surety follows the total.
                this.setSuretyMoney();
                break;
            case "iseditsuretyamount":
                // Same rule as setDefaultSuretyMoney, applied when the flag is toggled.
                boolean iseditsuretyamount = (boolean) this.getModel().getValue("iseditsuretyamount");
                DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_ENTITY);
                if (iseditsuretyamount) {
                    for (int i = 0; i < entrys.size(); i++) {
                        getView().setEnable(true, i, "entry_suretyamount");
                    }
                    this.getView().setVisible(false, "suretymoney");
                    this.getModel().setValue("suretymoney", null);
                } else {
                    for (int i = 0; i < entrys.size(); i++) {
                        getView().setEnable(false, i, "entry_suretyamount");
                    }
                    BigDecimal promisRate = (BigDecimal) this.getModel().getValue("promisrate");
                    BigDecimal amountTotal = (BigDecimal) this.getModel().getValue("amounttotal");
                    BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
                    this.getView().setVisible(true, "suretymoney");
                    this.getModel().setValue("suretymoney", suretyMoney);
                }
                break;
            case "entry_amountofcredit":
                // A credit share above the row amount is reverted with a tip. The header
                // creditamount is then summed over rows that are not void, and setSuretyAmount
                // derives the row surety from the share. Example: amount 1000 and credit 800 give
                // surety 200. A credit of 0 makes setSuretyAmount fall back to the promise-rate
                // share.
                BigDecimal entry_amountofcredit = (BigDecimal) propValue;
                DynamicObject entity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                BigDecimal amount = entity.getBigDecimal("amount");
                if (entry_amountofcredit.compareTo(amount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("占用授信额度必须小于等于开票金额。",
                            "PayableApplyBillBatchEdit_4", "tmc-cdm-formplugin", new Object[0]));
                    skip = true;
                    this.getModel().setValue("entry_amountofcredit", oldValue, rowIndex);
                    skip = false;
                }
                BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                        .stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                getModel().setValue("creditamount", allAmountofcredit);

                this.setSuretyAmount(rowIndex);

                break;
            case "creditamount":
                //实际占用额度金额不能超过开票总金额
                BigDecimal creditamount = (BigDecimal) propValue;
                // A creditamount above amounttotal is replaced by zero; the zero write re-enters
                // this case and passes.
                BigDecimal totalamount = (BigDecimal) this.getModel().getValue("amounttotal");
                if (creditamount.compareTo(totalamount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("实际占用授信金额必须小于等于票据金额合计。",
                            "PayableApplyBillBatchEdit_6", "tmc-cdm-formplugin", new Object[0]));
                    getModel().setValue("creditamount", BigDecimal.ZERO);
                }
                break;
            case "creditlimitorg":
            // Changing the credit provider, whether bank or company, invalidates the chosen credit
            // limit.
            case "creditlimitcompany":
                getModel().setValue("creditlimit", null);
                break;
            case "accepteraccount":
                // An emptied accepter account also clears the linked account reference.
                Object accepterAcc = this.getModel().getValue("accepteraccount");
                if (EmptyUtil.isEmpty(accepterAcc)) {
                    skip = true;
                    this.getModel().setValue("accepteraccountid", null);
                    skip = false;
                }
                break;
            case "drawerbankname":
                break;
        }
    }

    /**
     * suretymoney = amounttotal × promisrate / 100, without touching visibility. Example: 50000 ×
     * 20 / 100 = 10000.
     */
    private void setSuretyMoney() {
        BigDecimal promisRate = (BigDecimal) this.getModel().getValue("promisrate");
        BigDecimal amountTotal = (BigDecimal) this.getModel().getValue("amounttotal");
        BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
        this.getModel().setValue("suretymoney", suretyMoney);
    }

    /**
     * Refills entry_amountofcredit on every row, void rows included, for bank and business
     * settlement only. It returns early when the billing type or draft type is empty. With
     * guarantee in the billing type, each row gets amount × (1 − promisrate × 0.01); otherwise it
     * gets the full amount. Example: promisrate 25 and amount 400 give 400 × 0.75 = 300. Each
     * write raises the entry_amountofcredit event, which resums creditamount and updates the row
     * surety.
     */
    private void fillEntryAmountofcredit() {
        String billingType = this.getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) {
            return;
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObject draftbilltype = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (draftbilltype == null) {
            return;
        }
        String settlementtype = draftbilltype.getString("settlementtype");
        if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue()) ||
                StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
            if (StringUtils.contains(billingType, "guarantee")) {
                BigDecimal promisrate = (BigDecimal) this.getModel().getValue("promisrate");
                for (int i = 0; i < entryentity.size(); i++) {
                    BigDecimal amount = entryentity.get(i).getBigDecimal("amount");
                    BigDecimal entry_amountofcredit = amount.multiply(new BigDecimal(1).subtract(promisrate.multiply(new BigDecimal("0.01"))));
                    getModel().setValue("entry_amountofcredit", entry_amountofcredit, i);
                }
                return;
            } else {
                for (int i = 0; i < entryentity.size(); i++) {
                    BigDecimal amount = entryentity.get(i).getBigDecimal("amount");
                    getModel().setValue("entry_amountofcredit", amount, i);
                }
            }
        }
    }

    /**
     * Only for billing types containing guarantee: surety = amount − credit share. When the credit
     * share is empty or zero it is first derived from the promise rate; amount 1000 at rate 10
     * gives credit 900 and surety 100. skip is set so the entry_suretyamount handler, with its
     * range check and setCreditAmount, does not run for this derived value.
     */
    private void setSuretyAmount(int rowIndex) {
        String billingType = this.getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) {
            return;
        }
        if (StringUtils.contains(billingType, "guarantee")) {
            BigDecimal promisrate = (BigDecimal) this.getModel().getValue("promisrate");
            BigDecimal amountOfCredit = (BigDecimal) this.getModel().getValue("entry_amountofcredit", rowIndex);
            BigDecimal entryAmount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
            if (EmptyUtil.isEmpty(amountOfCredit) || BigDecimal.ZERO.compareTo(amountOfCredit) == 0) {
                amountOfCredit = entryAmount.multiply(new BigDecimal(1).subtract(promisrate.multiply(new BigDecimal("0.01"))));
            }
            BigDecimal suretyAmount = entryAmount.subtract(amountOfCredit);
            skip = true;
            this.getModel().setValue("entry_suretyamount", suretyAmount, rowIndex);
            skip = false;
            return;
        }
    }

    /**
     * Only for billing types containing credit: credit share = amount − surety, for example 1000 −
     * 300 = 700. creditamount is then resummed over rows that are not void.
     */
    private void setCreditAmount(int rowIndex) {
        String billingType = this.getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) {
            return;
        }
        if (StringUtils.contains(billingType, "credit")) {
            BigDecimal entry_suretyamount = (BigDecimal) this.getModel().getValue("entry_suretyamount", rowIndex);
            BigDecimal entryAmount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
            BigDecimal amountOfCredit = entryAmount.subtract(entry_suretyamount);
            skip = true;
            this.getModel().setValue("entry_amountofcredit", amountOfCredit, rowIndex);
            skip = false;
            BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                    .stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            getModel().setValue("creditamount", allAmountofcredit);
            return;
        }
    }

    /**
     * Single-row form of fillEntryAmountofcredit, used when one row's amount changes; it applies
     * the same settlement and guarantee rules and the same formula.
     */
    private void fillEntryAmountofcreditByAmount(int rowindex) {
        String billingType = this.getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) {
            return;
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObject draftbilltype = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (draftbilltype == null) {
            return;
        }
        String settlementtype = draftbilltype.getString("settlementtype");
        if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue()) ||
                StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
            if (StringUtils.contains(billingType, "guarantee")) {
                BigDecimal promisrate = (BigDecimal) this.getModel().getValue("promisrate");
                BigDecimal amount = entryentity.get(rowindex).getBigDecimal("amount");
                BigDecimal entry_amountofcredit = amount.multiply(new BigDecimal(1).subtract(promisrate.multiply(new BigDecimal("0.01"))));
                getModel().setValue("entry_amountofcredit", entry_amountofcredit, rowindex);
            } else {
                BigDecimal amount = entryentity.get(rowindex).getBigDecimal("amount");
                getModel().setValue("entry_amountofcredit", amount, rowindex);
            }
        }
    }

    /**
     * 出票人开户银行默认为金融组织的名称和联行号
     */
    private void drawerorgChange() {
        // The drawer bank name and number default to the financial organisation's name and
        // union_number, and are cleared when the organisation is cleared.
        DynamicObject drawerorgDO = (DynamicObject) this.getModel().getValue("drawerorg");
        if (null != drawerorgDO) {
            this.getModel().setValue("drawerbankname", drawerorgDO.getString("name"));
            this.getModel().setValue("drawerbankno", drawerorgDO.getString("union_number"));
        } else {
            this.getModel().setValue("drawerbankname", null);
            this.getModel().setValue("drawerbankno", null);
        }
    }

    /**
     * 收款人字段修改触发
     */
    private void receiverChange() {
        // Clears the receiver's account, bank and bank number, then refills them from the current
        // row's receiver. A supplier or customer not linked to an internal organisation uses its
        // default bank row; if several rows are marked default, the last one wins. An employee
        // uses its default payee record from er_payeer. Linked suppliers or customers, and other
        // types, only get the name.
        getModel().setValue("receiveraccount", null);
        getModel().setValue("receiverbank", null);
        getModel().setValue("receiverbankno", null);
        DynamicObject dataEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiverDO = dataEntity.getDynamicObject("receiver");
        if (EmptyUtil.isNoEmpty(receiverDO)) {
            getModel().setValue("receivername", receiverDO.getString("name"));
            String entityName = receiverDO.getDataEntityType().getName();
            DynamicObject innerOrg = null;
            if (StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) {
                innerOrg = BaseDataHelper.getInternalOrg(receiverDO);
                if (innerOrg == null) {
                    DynamicObject supplierOrCustomer = TmcDataServiceHelper.loadSingle(entityName, "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.bank.union_number", new QFilter[]{new QFilter("id", "=", receiverDO.getPkValue())});
                    DynamicObjectCollection entryBanks = supplierOrCustomer.getDynamicObjectCollection("entry_bank");
                    for (DynamicObject entryBank : entryBanks) {
                        Boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                        if (isdefaultBank) {
                            String bankaccount = entryBank.getString("bankaccount");
                            DynamicObject bankDO = entryBank.getDynamicObject("bank");
                            getModel().setValue("receiveraccount", bankaccount);
                            if (!EmptyUtil.isEmpty(bankDO)) {
                                getModel().setValue("receiverbank", bankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(bankDO.getPkValue(), bankDO.getDataEntityType().getName());
                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                                }
                            }
                        }
                    }
                }
            } else if (StringUtils.equals(entityName, "bos_user")) {
                DynamicObject payeerDO = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank,payeraccount", new QFilter[]{new QFilter("payer.id", "=", receiverDO.getPkValue()), new QFilter("isdefault", "=", "1")});
                if (EmptyUtil.isNoEmpty(payeerDO)) {
                    getModel().setValue("receiveraccount", payeerDO.getString("payeraccount"));
                    DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
                    getModel().setValue("receiverbank", payerbankDO.getPkValue());
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
                    getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
            }

        }
    }

    /**
     * 出票人账号改变
     */
    private void draweraccountChange(Object draftbilltype) {
        // Clears the drawer bank name and number, sets the account name, and stops when no draft
        // bill type is chosen. Account maintenance records matching the account's bank account
        // number take precedence: the first match supplies the billbank name and billbankname.
        // Without a match, the account's bank supplies the name. The number then comes from the
        // financial organisation or its bebank, as in the accepteraccountid case.
        getModel().setValue("drawerbankname", null);
        getModel().setValue("drawerbankno", null);
        DynamicObject dataEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject drawerAccount = dataEntity.getDynamicObject("draweraccount");
        //获取出票人行号与名称
        if (EmptyUtil.isNoEmpty(drawerAccount)) {
            getModel().setValue("draweraccountname", drawerAccount.getString("name"));
            if (EmptyUtil.isEmpty(draftbilltype)) {
                return;
            }
            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", drawerAccount.getString("bankaccountnumber"));
            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance", "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                accountmaintenances[0].getDynamicObject("billbank");
                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                    getModel().setValue("drawerbankname", accountmaintenances[0].getDynamicObject("billbank").getString("name"));
                }
                getModel().setValue("drawerbankno", accountmaintenances[0].getString("billbankname"));
                logger.info("PayableApplyBillBatchEdit accountmaintenances not empty,billbank is ："
                        + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
            } else {
                // 若维护的账户相关为空
                if (EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                    return;
                }
                DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(drawerAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                getModel().setValue("drawerbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                if (finOrgInfoDO.getDynamicObject("bebank") == null) {
                    getModel().setValue("drawerbankno", finOrgInfoDO.getString("union_number"));
                } else {
                    DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfoDO.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                    String union_number = beBank.getString("union_number");
                    if (StringUtils.isEmpty(union_number)) {
                        getModel().setValue("drawerbankno", beBank.getString("number"));
                    } else {
                        getModel().setValue("drawerbankno", union_number);
                    }
                }

                logger.info("PayableApplyBillBatchEdit accountmaintenances is empty");
            }
        }

    }

    /**
     * 出票人所属法人改变：清空出票人账号、名称、开户行信息，并按出票人所属法人带出承兑人和币种
     */
    private void companyChange(Object draftbilltype) {
        // Clears the drawer name, account, account name and bank details, written without a row
        // index. Then, for each row holding a drawer company, business settlement copies it into
        // the accepter company and name, and the header currency becomes its base currency. With
        // several such rows, the last one decides.
        getModel().setValue("drawername", null);
        getModel().setValue("draweraccount", null);
        getModel().setValue("draweraccountname", null);
        getModel().setValue("drawerbankname", null);
        getModel().setValue("drawerbankno", null);
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            DynamicObject payableApplyBill = getModel().getDataEntity();
            DynamicObjectCollection entryentity = payableApplyBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryentity) {
                // 出票人所属法人
                DynamicObject companyDO = entity.getDynamicObject("drawercompany");
                if (EmptyUtil.isNoEmpty(companyDO)) {
                    if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                        getModel().setValue("acceptercompany", companyDO);
                        getModel().setValue("acceptername", companyDO.getString("name"));
                    }

                    DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
                    if (!EmptyUtil.isEmpty(baseCurrency)) {
                        getModel().setValue("currency", baseCurrency.getPkValue());
                    }
                }
            }
        }
    }

    /**
     * Registers the selector and button listeners for the form. accepteraccount is also added to
     * this plugin's own click listeners, whose click method does nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        companyRegisterListener();// 公司
        drawerRegisterListener();// 出票人所属法人
        draweraccountRegisterListener();// 出票人账号
        receiveraccountRegisterListener();// 收款人账号
        receiverbankRegisterListener();// 收款行
        receiverRegisterListener(); // 收款人
        accepterFinOrgRegisterListener();// 承兑机构
        this.creditlimitClick();
        addClickListeners("accepteraccount");
        this.accepterBankAccRegisterListener();

    }

    /**
     * 商业汇票时，承兑人银行账户按承兑人过滤正常状态的账户
     */
    private void accepterBankAccRegisterListener() {
        // The button listener is always added; the accepter company and draft type are read when
        // the button is clicked. Only for business settlement does the list open, showing that
        // company's accounts in normal status. The pick returns under accepteraccount and lands
        // in accepteraccountid.
        TextEdit accepterAccount = getControl("accepteraccount");
        accepterAccount.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                Long accepterCompanyId = getModel().getValue("acceptercompany") == null ? null
                        : ((DynamicObject) getModel().getValue("acceptercompany")).getLong("id");
                DynamicObject draftTypeDy = (DynamicObject) getModel().getValue("draftbilltype");
                if (EmptyUtil.isNoEmpty(draftTypeDy)) {
                    String settlementtype = draftTypeDy.getString("settlementtype");
                    if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                        ListShowParameter lsp = ListConstructorHelper.getBankAccountShowParameter(accepterCompanyId);
                        if (lsp != null) {
                            QFilter qFilter = new QFilter("company", "=", accepterCompanyId).and("acctstatus", "=", "normal");
                            lsp.getListFilterParameter().getQFilters().add(qFilter);
                            CloseCallBack closeCallBack = new CloseCallBack(PayableApplyBillBatchEdit.this,
                                    "accepteraccount");
                            lsp.setCloseCallBack(closeCallBack);
                            PayableApplyBillBatchEdit.this.getView().showForm(lsp);
                        }
                    }
                }
            }
        });
    }

    /**
     * 注册授信额度F7选择前事件
     */
    private void creditlimitClick() {
        // Routes the credit-limit selector through beforeF7Select, which validates the bill and
        // builds the credit-use request.
        logger.info("creditlimitClick is start that");
        BasedataEdit creditLimitEdit = this.getControl("creditlimit");
        if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
            creditLimitEdit.addBeforeF7SelectListener(this::beforeF7Select);
        }

    }

    /**
     * 授信额度F7参数的校验
     */
    private String creditLimitValidator() {
        // Collects every problem into one message: each row without an expiry date, a missing or
        // zero header creditamount, and a missing currency. An empty string means the selector may
        // open.
        StringBuilder message = new StringBuilder();

        // 校验分录：请先录入第__行分录的票据到期日。
        DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (EmptyUtil.isNoEmpty(entryentitys)) {
            for (int i = 0; i < entryentitys.size(); i++) {
                DynamicObject entryentity = entryentitys.get(i);
                if (EmptyUtil.isEmpty(entryentity.getDate("draftbillexpiredate"))) {
                    message.append(ResManager.loadKDString("请先录入第%s行分录的“票据到期日”。",
                            "PayableApplyBillBatchEdit_11_2", "tmc-cdm-formplugin", new Object[]{(i + 1)}));
                }
            }
        }

        // 单据头：占用授信额度
        if (EmptyUtil.isEmpty(this.getModel().getValue("creditamount"))
                || ((BigDecimal) this.getModel().getValue("creditamount")).compareTo(BigDecimal.ZERO) == 0) {
            message.append(ResManager.loadKDString("请先录入分录的占用授信额度！",
                    "PayableApplyBillBatchEdit_11", "tmc-cdm-formplugin", new Object[0]));
        }

        // 单据头 币种
        if (this.getModel().getValue("currency") == null) {
            message.append(new CdmBizResource().getPbCurrencyChecknull());
        }
        return message.toString();
    }

    /**
     * 承兑机构F7设置关闭回调
     */
    private void accepterFinOrgRegisterListener() {
        // Only attaches a close callback; the chosen organisation comes back under accepterfinorg
        // and is written to the field.
        BasedataEdit accepterFinOrg = this.getControl("accepterfinorg");
        accepterFinOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "accepterfinorg")));
    }

    /**
     * 收款人F7监听事件
     */
    private void receiverRegisterListener() {
        // payeetype is read when the listener is registered, so the selector filters by the payee
        // type present at that moment. For an organisation payee, the list is limited to
        // fisbankroll "1" and gets the custom parameter orgFuncId "08".
        if (this.getModel().getProperty("receiver") != null) {
            BasedataEdit receiver = this.getControl("receiver");
            String payeetype = this.getModel().getValue("payeetype") == null ? "" : this.getModel().getValue("payeetype").toString();
            if (receiver != null) {
                receiver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

                    // 只弹出业务单位
                    if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", "=", "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                        qFilters.add(filter);
                    }
                });

            }
        }
    }

    /**
     * 收款行
     */
    private void receiverbankRegisterListener() {
        // Attaches a close callback so the chosen bank is written by receiverbankCloseCallback,
        // which also fills the bank number.
        if (this.getModel().getProperty("receiverbank") != null) {
            BasedataEdit receiverbank = this.getControl("receiverbank");
            if (receiverbank != null) {
                receiverbank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "receiverbank");
                    showParameter.setCloseCallBack(closeCallBack);
                });

            }
        }
    }

    /**
     * 收款人账号
     */
    private void receiveraccountRegisterListener() {
        // The receiver account's button opens a bank-account list matched to the receiver's type;
        // the choice returns under receiveraccount.
        TextEdit receiveraccount = this.getControl("receiveraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showBankInfo();
            }
        });
    }

    /**
     * Dispatches closed forms by action id. creditlimit expects a JSON string from the credit
     * selector, and cas_entryimport expects a map of imported rows. basedraftbillno and the
     * generic cases expect a selected-row collection, where only the first row counts. A null
     * return or an empty selection changes nothing.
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

                // The credit limit is written before creditamount, and the creditamount write is
                // checked against amounttotal by its own handler.
                this.getModel().setValue("creditlimit", creditLimitId);
                this.getModel().setValue("creditamount", res.getRealBizAmt());
                this.getModel().setValue("creditcurrency", res.getTargetCurrencyId());
                this.getModel().setValue("amountofcredit", res.getExchangeAmt());
            }
            return;
        } else if (StringUtils.equals("basedraftbillno", actionId)) {
            if (null == returnData) {
                return;
            }
            // basedraftbillno takes the first selected row's primary key.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            this.getModel().setValue("basedraftbillno", rows.get(0).getPrimaryKeyValue());
            return;
        } else if (StringUtils.equals("cas_entryimport", actionId)) {
            if (null == returnData) {
                return;
            }
            logger.info("EntryImport >> Data>> " + SerializationUtils.toJsonString(returnData));
            entryImportDataHandler((Map<String, Object>) returnData);
            this.getPageCache().remove("cdm_entryimportCache");
        } else {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (rows == null) {
                return;
            }
            ListSelectedRow row = rows.get(0);
            if (EmptyUtil.isEmpty(row)) {
                return;
            }

            switch (actionId) {
                case "drawercompany":// 出票人所属法人
                    drawercompanyCloseCallback(row);
                    break;
                case "draweraccount":// 出票人账户
                    draweraccountCloseCallback(row);
                    break;
                case "receiveraccount":// 收款人账户
                    receiveraccountCloseCallback(row, "receiver", "receiveraccount");
                    break;
                case "receiverbank":
                    receiverbankCloseCallback(row);
                    break;
                case "company":
                    companyCloseCallBack(row);
                    break;
                case "accepterfinorg":
                    this.getModel().setValue("accepterfinorg", row.getPrimaryKeyValue());
                    break;
                case "accepteraccount":
                    this.getModel().setValue("accepteraccountid", row.getPrimaryKeyValue());
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * 公司选择回调：设置公司并带出本位币
     */
    private void companyCloseCallBack(ListSelectedRow row) {
        // Writes the company and its base currency; when no currency is found, the old one stays.
        getModel().setValue("company", row.getPrimaryKeyValue());

        // 获取默认币种
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) row.getPrimaryKeyValue());
        if (!EmptyUtil.isEmpty(baseCurrency)) {
            getModel().setValue("currency", baseCurrency.getPkValue());
        }
    }


    /**
     * Writes the picked bank and copies its bd_bebank union_number into receiverbankno.
     */
    private void receiverbankCloseCallback(ListSelectedRow row) {
        getModel().setValue("receiverbank", row.getPrimaryKeyValue());
        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_bebank");
        if (EmptyUtil.isNoEmpty(bdBebankDO)) {
            getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    private void drawercompanyCloseCallback(ListSelectedRow row) {
        // 所属组织
        getModel().setValue("drawercompany", row.getPrimaryKeyValue());
    }

    private void draweraccountCloseCallback(ListSelectedRow row) {
        // The account number goes in first. The draweraccount write that follows raises its
        // handler, which replaces draweraccountname with the account's name.
        getModel().setValue("draweraccountname", row.getNumber());
        getModel().setValue("draweraccount", row.getPrimaryKeyValue());
    }

    // user 是收款人字段 key
    // account 是收款账户字段 key
    private void receiveraccountCloseCallback(ListSelectedRow row, String user, String account) {
        // Fills the receiver account from the list opened by showBankInfo, following the same
        // choice of list. A supplier or customer was listed by bank rows when it has no internal
        // organisation, or has one and the bill's company is internal; dealSupplierOrCustomer then
        // resolves the selected entry key. A linked supplier or customer under an external
        // company, or an organisation, goes to fillOther. An employee goes to fillUserData. In
        // those last cases the account number comes from the selected row.
        Object entryKey = row.getEntryPrimaryKeyValue();
        DynamicObject dataEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiver = dataEntity.getDynamicObject(user); // 拿到收款对象
        String entityName = receiver.getDataEntityType().getName();
        DynamicObject innerOrg = null;
        boolean isInternalOrg = false;
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            // isInternalOrg is computed only for supplier or customer receivers and stays false
            // for all others.
            innerOrg = BaseDataHelper.getInternalOrg(receiver); // 拿到客商对象对应的组织，如果null，那么就不是内部组织
            DynamicObject payableApplyBill = getModel().getDataEntity();
            if (user.equalsIgnoreCase("receiver")) {
                isInternalOrg = BaseDataHelper.isInternalOrg(payableApplyBill.getDynamicObject("company"));
            }
        }
        if (!StringUtils.equals(entityName, "bd_supplier") && !StringUtils.equals(entityName, "bd_customer")
                || innerOrg != null) {
            // 不是客商，或者客商关联了内部组织
            if (StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) {
                if (innerOrg != null && isInternalOrg) {
                    // 客商关联内部组织，且公司为内部组织
                    this.dealSupplierOrCustomer(user, account, entryKey, receiver);
                    return;
                }
            }
            if (StringUtils.equals(entityName, "bos_user")) {
                this.getModel().setValue(account, row.getNumber());
                if (user.equalsIgnoreCase("receiver")) {
                    this.fillUserData(row);
                }
            } else {
                this.getModel().setValue(account, row.getNumber());
                if (user.equalsIgnoreCase("receiver")) {
                    this.fillOther(row);
                }
            }
        } else {
            this.dealSupplierOrCustomer(user, account, entryKey, receiver);
        }
    }

    /**
     * 按选中的银行账户带出收款行信息
     */
    private void fillOther(ListSelectedRow row) {
        // Loads the selected bd_accountbanks record. Its bank supplies receiverbankno, and
        // receiverbank becomes that bank's bebank, or null.
        DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
        if (!EmptyUtil.isEmpty(accountbanksDO)) {
            DynamicObject bankDO = accountbanksDO.getDynamicObject("bank");
            if (!EmptyUtil.isEmpty(bankDO)) {
                getModel().setValue("receiverbankno", bankDO.getString("union_number"));
                DynamicObject bebankDO = bankDO.getDynamicObject("bebank");
                if (!EmptyUtil.isEmpty(bebankDO)) {
                    getModel().setValue("receiverbank", bebankDO.getPkValue());
                } else {
                    getModel().setValue("receiverbank", null);
                }
            }
        }
    }

    /**
     * 收款单位为职员
     */
    private void fillUserData(ListSelectedRow row) {
        // Loads the selected er_payeer record and copies its payer bank and that bank's
        // union_number.
        DynamicObject payeerDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "er_payeer");
        if (EmptyUtil.isNoEmpty(payeerDO)) {
            DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
            getModel().setValue("receiverbank", payerbankDO);
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
            getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * 收款单位为客商
     */
    private void fillSupplierOrCustomer(DynamicObject entry) {
        // Copies the bank of the matched bank row and its union_number; a row without a bank only
        // clears receiverbank.
        getModel().setValue("receiverbank", entry.getDynamicObject("bank"));
        if (EmptyUtil.isNoEmpty(entry.getDynamicObject("bank"))) {
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("bank").getPkValue(), entry.getDynamicObject("bank").getDataEntityType().getName());
            getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * 公司F7设置关闭回调
     */
    private void companyRegisterListener() {
        // Attaches a close callback so companyCloseCallBack sets the company and its base
        // currency.
        if (this.getModel().getProperty("company") != null) {
            BasedataEdit company = this.getControl("company");
            if (company != null) {
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "company");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }

    }

    /**
     * 出票人所属法人F7：按用户有权限的组织过滤
     */
    private void drawerRegisterListener() {
        // Limits the drawer company selector to the bank organisations the current user is
        // authorised for in this app and entity. The ids are passed as the custom parameter range,
        // and the fixed id string is passed as given.
        if (this.getModel().getProperty("drawercompany") != null) {
            BasedataEdit company = this.getControl("drawercompany");
            if (company != null) {
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    Long userPK = RequestContext.get().getCurrUserId();
                    String appId = this.getView().getFormShowParameter().getAppId();
                    String dataEntityName = this.getModel().getDataEntityType().getName();
                    List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, dataEntityName, "47150e89000000ac");

                    showParameter.setCustomParam("range", orgIds);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "drawercompany");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }

    }

    /**
     * 出票人账号
     */
    private void draweraccountRegisterListener() {
        // When the current row has a drawer company, the list's filters are replaced by that
        // organisation's bank-account filter plus normal status. The header company's id is used
        // only if the drawer company has no primary key. Virtual accounts are excluded in every
        // case, after any clear.
        if (this.getModel().getProperty("draweraccount") != null) {
            BasedataEdit draweraccount = this.getControl("draweraccount");
            if (draweraccount != null) {
                draweraccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
                    DynamicObject dataEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                    DynamicObject drawercompanyDO = dataEntity.getDynamicObject("drawercompany");

                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    if (EmptyUtil.isNoEmpty(drawercompanyDO)) {
                        long orgID = drawercompanyDO.getPkValue() == null ? Long.parseLong(companyDO.getPkValue().toString())
                                : Long.parseLong(drawercompanyDO.getPkValue().toString());
                        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                        QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                        qFilters.clear();
                        qFilters.add(filter);
                        qFilters.add(statusFilter);
                    }

                    // 不显示虚拟账户
                    showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());

                    CloseCallBack closeCallBack = new CloseCallBack(this, "draweraccount");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * With a receiver on the current row, opens the account list for its type. A supplier or
     * customer gets its bank rows, or the internal organisation's bank accounts when it links to
     * one and the bill's company is external. An organisation gets its accounts, and an employee
     * gets its payee records. A supplier or customer with no bank rows only shows a tip. Without a
     * receiver, a tip asks for one unless the payee type is other.
     */
    private void showBankInfo() {
        DynamicObject dataEntity = this.getModel()
                .getEntryRowEntity(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiver = dataEntity.getDynamicObject("receiver");
        if (EmptyUtil.isNoEmpty(receiver)) {
            String receiverEntityType = receiver.getDataEntityType().getName();
            Object receiverId = receiver.getPkValue();
            Object innerOrgId = null;
            if (StringUtils.equals(receiverEntityType, "bd_supplier")
                    || StringUtils.equals(receiverEntityType, "bd_customer")) {
                // 如果客商关联了内部组织，则弹出关联组织账户
                DynamicObject innerOrg = BaseDataHelper.getInternalOrg(receiver);
                if (innerOrg == null) {
                    QFilter qFilter = new QFilter("id", "=", receiverId);// 判断信息完善度
                    DynamicObject supplierOrCustomer = TmcDataServiceHelper.loadSingle(receiverEntityType, "entry_bank", qFilter.toArray());
                    if (supplierOrCustomer.getDynamicObjectCollection("entry_bank").size() == 0) {
                        this.getView().showTipNotification(new CdmBizResource().getTipCsNull());
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }
            ListShowParameter lsp = new ListShowParameter();

            // 公司是否为内部组织
            DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
            boolean isInternalOrg = BaseDataHelper.isInternalOrg(companyDO);

            switch (receiverEntityType) {
                case "bd_supplier":
                    if (innerOrgId != null) {// 如果有关联组织
                        if (isInternalOrg) {
                            lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                        } else {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }

                    } else {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bd_customer":
                    if (innerOrgId != null) {// 如果有关联组织
                        if (isInternalOrg) {
                            lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                        } else {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }

                    } else {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bos_org": // 收款人为组织
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(receiverId);
                    break;
                case "bos_user":
                    lsp = ListConstructorHelper.getPayeerInfoShowParameter(receiverId);
                    break;
            }
            if (lsp != null) {
                // 注册回调事件
                CloseCallBack closeCallBack = new CloseCallBack(this, "receiveraccount");
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }

        } else {
            // 根据收款人类型分别信息提示
            Object payeetypeObj = dataEntity.getString("payeetype");
            if (null != payeetypeObj) {
                String payeetype = payeetypeObj.toString();
                if (!StringUtils.equals(payeetype, PayeeTypeEnum.OTHER.getValue())) {
                    this.switchPromiser("receiver");
                }
            } else {
                this.switchPromiser("receiver");
            }
        }
    }

    /**
     * 根据收款人或者收票方进行切换自动获取账户时的提示信息
     *
     * @param accountName receiver、acceptor
     */
    private void switchPromiser(String accountName) {
        // Only receiver has a message; other names show nothing.
        switch (accountName) {
            case "receiver":
                this.getView().showTipNotification(new CdmBizResource().getTipReceiverShort());
                break;

        }
    }

    /**
     * 数据导入后处理
     */
    private void entryImportDataHandler(Map<String, Object> returnData) {

        // 先删除金额为空的分录
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Existing rows with an empty amount are collected and deleted before any imported row is
        // added.
        List<Integer> deleteList = new ArrayList<>(10);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entrydy = entryEntitys.get(i);
            if (EmptyUtil.isEmpty(entrydy.getBigDecimal("amount"))) {
                deleteList.add(i);
            }
        }
        int[] emptyAmountRows = new int[deleteList.size()];
        for (int k = 0; k < deleteList.size(); k++) {
            emptyAmountRows[k] = deleteList.get(k);
        }
        this.getModel().deleteEntryRows("entryentity", emptyAmountRows);
        this.getView().updateView(ENTRY_ENTITY);
        deleteList.clear();

        // Each imported row adds a grid row through newentry, which also runs the newentry
        // defaults in afterDoOperation, and cell values are then written to that row. A
        // KDBizException queues the row for deletion and records a message.
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();
        boolean isdelete = false;

        // dealRow is incremented before each row, so messages report 5 for the first imported row,
        // 6 for the second, and so on.
        int dealRow = 4;
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String, String> row = rowDatas.get(rowNum);
            this.getView().invokeOperation("newentry");// 新增行
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            dealRow++;
            try {
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();// 获取具体excel单元格的信息
                    // Among empty cells, entry ids are ignored. An empty drawer company number and
                    // name together make the row take the header company, unless the type is
                    // cheque. Other empty cells still reach the switch below.
                    if (value == null || EmptyUtil.isEmpty(value)) {
                        if ("entryentity_id".equals(key)) {// 分录ID为空时跳过
                            continue;
                            // 出票人所属法人为空时，默认为公司
                        } else if ("drawercompany.number".equals(key) || "drawercompany.name".equals(key)) {
                            String drawercompanyNumber = row.get("drawercompany.number");
                            String drawercompanyName = row.get("drawercompany.name");
                            if (EmptyUtil.isEmpty(drawercompanyNumber) && EmptyUtil.isEmpty(drawercompanyName)) {
                                // 票据类型不为支票，则默认设置出票人所属法人为公司
                                DynamicObject draftTypeDy = (DynamicObject) this.getModel().getValue("draftbilltype");
                                String settlementtype = draftTypeDy.getString("settlementtype");
                                if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                                    Object company = this.getModel().getValue("company");
                                    if (null != company) {
                                        DynamicObject companyDy = (DynamicObject) company;
                                        this.getModel().setValue("drawercompany", companyDy.getLong("id"), rowIndex);
                                    }
                                }
                                continue;
                            }
                        }
                    }

                    // 按导入列分别处理
                    switch (key) {
                        case "draweraccount.bankaccountnumber":
                        // The drawer account is looked up by bank account number in
                        // bd_accountbanks. drawername comes from the account's opening
                        // organisation, or is a single space when no account is found.
                        case "draweraccount.number":
                            QFilter qFilter = new QFilter("bankaccountnumber", "=", value);
                            DynamicObject drawerAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                    "id,name,bank,bankaccountnumber,openorg", qFilter.toArray());
                            this.getModel().setValue("draweraccount", drawerAccount, rowIndex);
                            this.getModel().setValue("drawername", EmptyUtil.isEmpty(drawerAccount) ? " " : drawerAccount.getDynamicObject("openorg").getString("name"), rowIndex);
                            break;
                        case "payeetype": // 收款人类型名称
                            String payeetype = getPayRecType(row.get("payeetype"));
                            // skip stops the payeetype handler from clearing the receiver fields
                            // written for this row.
                            skip = true;
                            this.getModel().setValue(key, payeetype, rowIndex);
                            break;
                        case "receivertype":// 收款人类型
                            // receivertype is taken from the payeetype column, not from its own
                            // cell.
                            this.getModel().setValue(key, getPayRecType(row.get("payeetype")), rowIndex);
                            break;
                        case "receivername":
                        case "receiver.name":// 收款人名称
                            String payeetypeStr = getPayRecType(row.get("payeetype"));
                            String errorMessage = "";
                            // Receiver by name, only for a mapped payee type other than other. For
                            // a supplier or customer under a non-cheque type, the matches are
                            // filtered by the user's permissions against the drawer company, and
                            // the first permitted match is used. The drawer company is taken by
                            // number, then name, then the header company, which also stands in
                            // for a number or name that matches no organisation. skip keeps
                            // receiverChange from clearing account and bank data.
                            if (!EmptyUtil.isEmpty(payeetypeStr) && !"other".equals(payeetypeStr) && !EmptyUtil.isEmpty(value)) {
                                QFilter nameFilter = new QFilter("name", "=", value);
                                DynamicObject[] receiverColl = TmcDataServiceHelper.load(payeetypeStr,
                                        "id,name,number", nameFilter.toArray());
                                if (EmptyUtil.isEmpty(receiverColl)) {

                                } else {
                                    // 校验拥有权限的
                                    DynamicObject receiver = receiverColl[0];

                                    //校验收款人是否包含操作人的权限
                                    DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");

                                    if (companyDO != null) {
                                        //获取票据类型，区分是否支票
                                        Object draftbilltype = this.getModel().getValue("draftbilltype");
                                        DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
                                        String settlementtype = draftbilltypeDO.getString("settlementtype");

                                        if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                                            //判断对方为客户或者供应商，需要判断操作用户的客商权限
                                            if (payeetypeStr.equals("bd_supplier") || payeetypeStr.equals("bd_customer")) {

                                                long checkId = 0;
                                                DynamicObject drawerCompany = null;
                                                // 出票人编号优先于名称
                                                if (row.containsKey("drawercompany.number")
                                                        && null != row.get("drawercompany.number") && !"".equals(row.get("drawercompany.number"))) {
                                                    String drawerCompanyNum = row.get("drawercompany.number");
                                                    drawerCompany = TmcDataServiceHelper.loadSingle("bos_org", "id,name",
                                                            new QFilter[]{new QFilter("number", "=", drawerCompanyNum)});
                                                    checkId = drawerCompany == null ? companyDO.getLong("id") : drawerCompany.getLong("id");
                                                } else if (row.containsKey("drawercompany.name")
                                                        && null != row.get("drawercompany.name") && !"".equals(row.get("drawercompany.name"))) {
                                                    String drawerCompanyName = row.get("drawercompany.name");
                                                    drawerCompany = TmcDataServiceHelper.loadSingle("bos_org", "id,name",
                                                            new QFilter[]{new QFilter("name", "=", drawerCompanyName)});
                                                    checkId = drawerCompany == null ? companyDO.getLong("id") : drawerCompany.getLong("id");
                                                } else {
                                                    checkId = companyDO.getLong("id");
                                                }

                                                List<DynamicObject> receiverList = Arrays.stream(receiverColl).collect(Collectors.toList());
                                                List<DynamicObject> correctHasAuthDyList = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableApply",
                                                        payeetypeStr, receiverList, checkId);
                                                receiver = correctHasAuthDyList.get(0);
                                            }
                                        }
                                    }

                                    this.getModel().setValue("receivertype", payeetypeStr, rowIndex);
                                    skip = true;
                                    this.getModel().setValue("receiver", receiver.getPkValue(), rowIndex);
                                    skip = false;
                                    this.getModel().setValue("receivername", receiver.get("name"), rowIndex);
                                }
                            }

                            break;
                        case "receiver.number":// 收款人编号
                            String rectypeStr = getPayRecType(row.get("payeetype"));
                            // Receiver by number. There is no permission filter here, and an
                            // unknown number leaves the row unchanged.
                            if (!EmptyUtil.isEmpty(rectypeStr) && !"other".equals(rectypeStr) && !EmptyUtil.isEmpty(value)) {
                                QFilter qFilterRecNum = new QFilter("number", "=", value);
                                DynamicObject recOrg = TmcDataServiceHelper.loadSingle(rectypeStr, "id,name",
                                        qFilterRecNum.toArray());
                                if (EmptyUtil.isEmpty(recOrg)) {

                                } else {
                                    this.getModel().setValue("receivertype", rectypeStr, rowIndex);
                                    skip = true;
                                    this.getModel().setValue("receiver", recOrg.getPkValue(), rowIndex);
                                    skip = false;
                                    this.getModel().setValue("receivername", recOrg.get("name"), rowIndex);
                                }
                            }

                            break;
                        case "receiverbank":// 收款行
                        case "receiverbank.number":// 收款行编号
                            // The bank and the financial organisation are resolved by number;
                            // unknown numbers are ignored.
                            QFilter qFilterRecBankNum = new QFilter("number", "=", value);
                            DynamicObject receiverBank = TmcDataServiceHelper.loadSingle("bd_bebank", "id,name",
                                    qFilterRecBankNum.toArray());
                            if (EmptyUtil.isEmpty(receiverBank)) {

                            } else {
                                this.getModel().setValue("receiverbank", receiverBank.getPkValue(), rowIndex);
                            }
                            break;
                        case "drawerorg.number":
                            QFilter qFilterDrawerOrgNum = new QFilter("number", "=", value);
                            DynamicObject drawerOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", "id,name",
                                    qFilterDrawerOrgNum.toArray());
                            if (EmptyUtil.isEmpty(drawerOrg)) {

                            } else {
                                this.getModel().setValue("drawerorg", drawerOrg.getPkValue(), rowIndex);
                            }
                            break;
                        // 出票人行号不导入
                        case "drawerbankno":
                            break;
                        case "drawercompany.number":
                        case "drawercompany.name":
                            // The name column is skipped when a number was given and the row
                            // already has a drawer company, so the number wins.
                            if ("drawercompany.name".equals(key)) {// 已按编码设置出票人所属法人时跳过名称
                                String drawercompanyNumber = row.get("drawercompany.number");
                                DynamicObject drawercompany = (DynamicObject) getModel().getValue("drawercompany", rowIndex);
                                if (EmptyUtil.isNoEmpty(drawercompanyNumber) && EmptyUtil.isNoEmpty(drawercompany)) {
                                    continue;
                                }
                            }
                            if (EmptyUtil.isNoEmpty(value)) {
                                QFilter qFilterDrawerCompanyNum = "drawercompany.number".equals(key) ?
                                        new QFilter("number", "=", value) : new QFilter("name", "=", value);
                                DynamicObject drawerCompany = TmcDataServiceHelper.loadSingleFromCache("bos_org", "id,name",
                                        new QFilter[]{qFilterDrawerCompanyNum});
                                if (EmptyUtil.isEmpty(drawerCompany)) {
                                } else {
                                    this.getModel().setValue("drawercompany", drawerCompany.getPkValue(), rowIndex);
                                }
                            }
                            break;
                        default:
                            // Any other column is written only if it is a property of the entry
                            // grid; header properties and unknown keys are ignored.
                            IDataEntityProperty property = this.getModel().getProperty(key);
                            if (property == null) {
                                continue;
                            }
                            String entityName = property.getParent().getName();
                            if (ENTRY_ENTITY.equals(entityName)) {
                                this.getModel().setValue(key, value, rowIndex);
                            }
                            break;
                    }
                }
                if (isdelete) {
                    throw new KDBizException(errorInfo.toString());
                }
            } catch (KDBizException bizExp) {
                logger.info("EntryImport >> data >> " + bizExp);
                errorInfo.append(ResManager.loadKDString("第", "PayableApplyBillBatchEdit_17", "tmc-cdm-formplugin", new Object[0]))
                        .append(dealRow)

                        .append(ResManager.loadKDString("行：", "PayableApplyBillBatchEdit_18", "tmc-cdm-formplugin", new Object[0]))
                        .append(bizExp.getMessage())
                        .append("\r\n");
                deleteList.add(rowIndex);// 将当前数据删除
            }
        }

        // Rows queued after failures are removed together, and the collected messages are shown.
        if (!EmptyUtil.isEmpty(errorInfo.toString())) {// 若有不合法的错误情况数据
            int[] failedRows = new int[deleteList.size()];
            for (int k = 0; k < deleteList.size(); k++) {
                failedRows[k] = deleteList.get(k);
            }
            this.getModel().deleteEntryRows("entryentity", failedRows);
            this.getView().showMessage(
                    ResManager.loadKDString("数据导入异常, 提示信息如下!",
                            "PayableApplyBillBatchEdit_2",
                            "tmc-cdm-formplugin", new Object[0]),
                    errorInfo.toString(), MessageTypes.Default);
        }
    }

    /**
     * Maps the localised display names for company, supplier, customer, employee and business unit
     * to entity keys; business unit also maps to bos_org. The cell must match the label in the
     * current language exactly. Anything else, null included, gives other.
     */
    private String getPayRecType(String value) {
        String payeetype;
        if (ResManager.loadKDString("公司", "PayableApplyBillBatchEdit_9", "tmc-cdm-formplugin", new Object[0])
                .equals(value)) {
            payeetype = "bos_org";
        } else if (ResManager.loadKDString("供应商", "PayableApplyBillBatchEdit_5", "tmc-cdm-formplugin", new Object[0])
                .equals(value)) {
            payeetype = "bd_supplier";
        } else if (ResManager.loadKDString("客户", "PayableApplyBillBatchEdit_10", "tmc-cdm-formplugin", new Object[0])
                .equals(value)) {
            payeetype = "bd_customer";
        } else if (ResManager.loadKDString("职员", "PayableApplyBillBatchEdit_7", "tmc-cdm-formplugin", new Object[0])
                .equals(value)) {
            payeetype = "bos_user";
        } else if (ResManager.loadKDString("业务单元", "PayableApplyBillBatchEdit_8", "tmc-cdm-formplugin", new Object[0])
                .equals(value)) {
            // 业务单元，还是映射公司
            payeetype = "bos_org";
        } else {
            payeetype = "other";
        }
        return payeetype;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // updateCountBalanceAmt keeps the header count equal to the row count after rows are
        // added.
        this.updateCountBalanceAmt();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.updateCountBalanceAmt();
    }

    /**
     * The model cache is updated before getEntryRowCount is read.
     */
    private void updateCountBalanceAmt() {
        this.getModel().updateCache();
        this.getModel().setValue("count", this.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * 处理收方关联组织的手工选择
     */
    private void dealSupplierOrCustomer(String user, String account, Object entryKey, DynamicObject receiver) {
        // Loads the receiver entity that contains the bank row with the selected id, then scans
        // its bank rows for that id. The account goes to the account field and, for a receiver,
        // fillSupplierOrCustomer sets the bank. No match changes nothing.
        DynamicObject supplierOrCustomer = TmcDataServiceHelper.loadSingle(receiver.getDataEntityType().getName(),
                "bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", entryKey)});// 找到已经关联的银行账户信息
        if (!EmptyUtil.isEmpty(supplierOrCustomer)) {
            DynamicObjectCollection entryBanks = supplierOrCustomer.getDynamicObjectCollection("entry_bank");
            if (!EmptyUtil.isEmpty(entryBanks)) {
                for (DynamicObject entry : entryBanks) {
                    if (entry.getPkValue().equals(entryKey)) {// 按entryKey来找开户行分录
                        this.getModel().setValue(account, entry.getString("bankaccount"));
                        if (user.equalsIgnoreCase("receiver")) {// 收款人
                            this.fillSupplierOrCustomer(entry);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Validates the bill and builds the CreditLimitUseBean passed to the credit-limit selector;
     * any failed check shows a tip and cancels the selector. Bank settlement uses creditlimitorg
     * as bd_finorginfo. Business settlement uses creditlimitcompany as bos_org when
     * innercreditlimit is set. Otherwise it uses the bank of the first row's drawer account, after
     * checking that all rows share one drawer bank name.
     */
    private void beforeF7Select(BeforeF7SelectEvent evt) {
        String message = this.creditLimitValidator();
        if (EmptyUtil.isNoEmpty(message)) {
            this.getView().showErrorNotification(message);
            evt.setCancel(true);
            return;
        }
        CreditLimitUseBean useBean = new CreditLimitUseBean();

        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id.equals(0L)) {
            // An unsaved bill gets an id here, written back to the model, so the credit use and
            // the bill share the same key.
            id = DB.genLongId(getModel().getDataEntityType().getAlias());
            this.getModel().setValue("id", id);
        }

        useBean.setPkId(id);
        useBean.setBillNo((String) this.getModel().getValue("billno"));

        useBean.setEntityName("cdm_payablebill_ap_manual");
        useBean.setOrgId((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
        useBean.setCurrencyId((Long) ((DynamicObject) this.getModel().getValue("currency")).getPkValue());

        DynamicObject draftbilltype = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        // 防止票据类型为空
        if (EmptyUtil.isNoEmpty(draftbilltype)) {

            String settlementType = draftbilltype.getString("settlementtype");

            // 银行承兑汇票取单头的授信机构
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                DynamicObject creditlimitorg = this.getModel().getDataEntity().getDynamicObject("creditlimitorg");

                if (EmptyUtil.isEmpty(creditlimitorg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写授信机构。",
                            "PayableApplyBillBatchEdit_12", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                useBean.setFinOrgId(creditlimitorg.getLong("id"));
                useBean.setCreditFinType("bd_finorginfo");

            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {

                boolean innerCreditLimit = (boolean) this.getModel().getValue("innercreditlimit");
                if (innerCreditLimit) {
                    DynamicObject creditlimitcompany = this.getModel().getDataEntity().getDynamicObject("creditlimitcompany");
                    if (EmptyUtil.isEmpty(creditlimitcompany)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先填写授信机构。",
                                "PayableApplyBillBatchEdit_12", "tmc-cdm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    useBean.setFinOrgId(creditlimitcompany.getLong("id"));
                    useBean.setCreditFinType("bos_org");
                } else {

                    DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRY_ENTITY);

                    if (!EmptyUtil.isNoEmpty(entryentitys)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请先填写出票人开户银行。",
                                        "PayableApplyBillBatchEdit_13", "tmc-cdm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // Collects distinct drawer bank names; a single empty name, or more than one
                    // distinct name, cancels the selector.
                    Set<String> drawerBankNameSet = new HashSet<>(8);
                    for (DynamicObject entryentity : entryentitys) {
                        String drawerBankName = entryentity.getString("drawerbankname");
                        if (EmptyUtil.isEmpty(drawerBankName)) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("请先填写出票人开户银行。",
                                            "PayableApplyBillBatchEdit_13", "tmc-cdm-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                        drawerBankNameSet.add(drawerBankName);
                    }

                    if (EmptyUtil.isNoEmpty(drawerBankNameSet) && drawerBankNameSet.size() != 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("分录的出票人开户银行不一致。",
                                        "PayableApplyBillBatchEdit_14", "tmc-cdm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // Only the first row's drawer account is read, since the check above proved
                    // all rows name the same bank.
                    DynamicObject drawerAccount = entryentitys.get(0).getDynamicObject("draweraccount");
                    if (EmptyUtil.isNoEmpty(drawerAccount)) {
                        DynamicObject bank = drawerAccount.getDynamicObject("bank");
                        useBean.setFinOrgId(bank.getLong("id"));
                        useBean.setCreditFinType("bd_finorginfo");
                    }
                }

            }
            // The credit type comes from the draft bill type, or else from the comprehensive
            // credit type record.
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
            } else {
                DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive",
                        new QFilter[]{new QFilter("iscomprehensive", "=", "1")});
                useBean.setCreditTypeId((Long) creditType.getPkValue());
            }
        }

        useBean.setCreditVariety(EmptyUtil.isNoEmpty(draftbilltype) ? draftbilltype.getString("name") : null);
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        // The business amount is creditamount and the maximum is amounttotal.
        useBean.setBizAmt((BigDecimal) this.getModel().getValue("creditamount"));// 实际占用额度
        useBean.setMaxAmt((BigDecimal) this.getModel().getValue("amounttotal"));
        useBean.setStartDate(bizdate);
        DynamicObjectCollection entitys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        Date draftbillexpiredate = null;
        // The end date is the latest expiry among rows that are not void. A single void row, or
        // all rows void, leaves it null and cancels with a tip. Example: a valid row expiring
        // earlier and a void row expiring later give the earlier date. creditLimitValidator has
        // already required an expiry on every row.
        if (entitys.size() == 1) {
            boolean invalid = entitys.get(0).getBoolean("invalid");
            if (!invalid) {
                draftbillexpiredate = entitys.get(0).getDate("draftbillexpiredate");

            }
        } else {
            Optional<DynamicObject> entryMaxDate = entitys.stream().filter(x -> !x.getBoolean("invalid")).max(Comparator.comparing(e -> e.getDate("draftbillexpiredate")));
            if (entryMaxDate.isPresent()) {
                draftbillexpiredate = entryMaxDate.get().getDate("draftbillexpiredate");
            }
        }

        if (EmptyUtil.isEmpty(draftbillexpiredate)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("开票申请明细已全部作废。",
                            "PayableApplyBillBatchEdit_16", "tmc-cdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        useBean.setEndDate(draftbillexpiredate);
        // The bean reaches the selector as KEY_F7PARAM, and the result returns through
        // closedCallBack under creditlimit.
        FormShowParameter sp = evt.getFormShowParameter();
        sp.setCustomParam("KEY_F7PARAM", useBean);
        sp.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
    }

    /**
     * 按开票类型设置保证金、担保页签的可用状态及担保方式
     */
    private void setCreditEnableAndValue(Object billingType) {
        // billingtype is a comma-separated set of codes. No value disables both tabs and leaves
        // guarantee as it is. Otherwise a code containing guarantee enables the surety tab, and
        // assure, pledge or mortgage enable the guarantee-use tab. guarantee becomes a
        // comma-wrapped list of the mapped codes. Example: "credit,assure,pledge" gives ",2,5,",
        // and with none of the three it is ",".
        if (billingType == null) {
            this.getView().setEnable(false, "advconap_surety");
            this.getView().setEnable(false, "advconap_gcuse");
        } else {
            String billingTypeStr = billingType.toString();

            this.getView().setEnable(billingTypeStr.contains("guarantee"), "advconap_surety");
            this.getView().setEnable(billingTypeStr.contains("assure")
                    || billingTypeStr.contains("pledge") || billingTypeStr.contains("mortgage"), "advconap_gcuse");
            StringBuilder guarantee = new StringBuilder(",");
            for (String billingTypeCode : billingTypeStr.split(",")) {
                if ("assure".equals(billingTypeCode)) {
                    guarantee.append("2").append(",");
                } else if ("pledge".equals(billingTypeCode)) {
                    guarantee.append("5").append(",");
                } else if ("mortgage".equals(billingTypeCode)) {
                    guarantee.append("4").append(",");
                }
            }
            this.getModel().setValue("guarantee", guarantee.toString());
        }
    }


    /**
     * Import hook. It handles each imported row with a payee type other than other, no receiver
     * and a receiver name. It looks for an enabled record with status C and that name among the
     * payee type's base data visible to the company. The first match's name and number are written
     * as the row's receiver.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 导入时按收款人名称补全收款人
        Map<String, Object> sourceData = e.getSourceData();
        JSONArray entryEntity = (JSONArray) sourceData.get("entryentity");
        if (entryEntity != null) {
            Map<String, Object> companyMap = (Map<String, Object>) sourceData.get("company");
            for (Object entry : entryEntity) {
                JSONObject row = (JSONObject) entry;
                String payeeType = row.getString("payeetype");
                Object receiver = row.get("receiver");
                String receiverName = row.getString("receivername");
                if (!"other".equalsIgnoreCase(payeeType) && receiver == null && EmptyUtil.isNoEmpty(receiverName)) {
                    QFilter qFilter = new QFilter("enable", "=", "1");
                    qFilter.and("status", "=", "C");
                    qFilter.and("name", "=", receiverName);
                    logger.info("companyMap is:" + SerializationUtils.toJsonString(companyMap));
                    // The company id is the imported company's id, or the current organisation
                    // when no company was imported. Otherwise it comes from a lookup by number or
                    // name among the organisations, and is 0 when nothing is found.
                    Object id = companyMap == null ? null : companyMap.get("id");
                    long companyId = 0L;
                    if (null != id || companyMap == null) {
                        companyId = companyMap == null ? RequestContext.get().getOrgId() : ((Long) companyMap.get("id")).longValue();
                    } else {
                        String name = (String) companyMap.get("name");
                        String number = (String) companyMap.get("number");
                        if (EmptyUtil.isNoEmpty(number)) {
                            DynamicObjectCollection queryColl = QueryServiceHelper.query("bos_org", "id",
                                    new QFilter[]{new QFilter("number", "=", number)});
                            if (EmptyUtil.isNoEmpty(queryColl)) {
                                companyId = queryColl.get(0).getLong("id");
                            }
                        } else {
                            DynamicObjectCollection queryColl = QueryServiceHelper.query("bos_org", "id",
                                    new QFilter[]{new QFilter("name", "=", name)});
                            if (EmptyUtil.isNoEmpty(queryColl)) {
                                companyId = queryColl.get(0).getLong("id");
                            }
                        }
                    }
                    logger.info("id is:" + id + ",companyId is:" + companyId);
                    Map<Object, DynamicObject> payeeBillMap = BaseDataServiceHelper.queryBaseDataFromCache(payeeType,
                            companyId, qFilter, "id,number,name");
                    if (!payeeBillMap.isEmpty()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", payeeBillMap.values().iterator().next().getString("name"));
                        jsonObject.put("number", payeeBillMap.values().iterator().next().getString("number"));
                        row.put("receiver", jsonObject);
                    }
                }
            }
        }
    }

    /**
     * Import hook for drawer accounts that found no match. For each imported row with a bank
     * account number or name, it searches bd_accountbanks in the company's organisation scope for
     * normal, non-virtual accounts. The search uses the number, or the name when the number is
     * empty. The first id found is appended to the empty result list.
     */
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> result : searchResult.entrySet()) {
            List<Object> baseData = result.getValue();
            //若在指定范围找不到此值， 则重新查找 范围过滤条件
            if ("draweraccount".equals(result.getKey().getFieldKey()) && baseData.isEmpty()) {
                Object source = e.getSource();
                Map<String, Object> sourceData = ((RowMapper) source).getSourceObj();

                JSONArray entryEntity = (JSONArray) sourceData.get("entryentity");
                if (entryEntity != null) {
                    Map<String, Object> companyMap = (Map<String, Object>) sourceData.get("company");
                    for (Object entry : entryEntity) {
                        JSONObject row = (JSONObject) entry;
                        Map<String, Object> drawerAccount = (Map<String, Object>) row.get("draweraccount");
                        if (drawerAccount == null) {
                            continue;
                        }
                        String bankaccountnumber = (String) drawerAccount.get("bankaccountnumber");
                        String name = (String) drawerAccount.get("name");

                        if (EmptyUtil.isNoEmpty(bankaccountnumber) || EmptyUtil.isNoEmpty(name)) {
                            long companyId = companyMap == null ? RequestContext.get().getOrgId() : importedCompanyId(companyMap);
                            QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(companyId);
                            qFilter.and("acctstatus", "=", "normal");
                            qFilter.and("isvirtual", "=", "0");
                            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                                qFilter.and("bankaccountnumber", "=", bankaccountnumber);
                            } else if (EmptyUtil.isEmpty(bankaccountnumber) && EmptyUtil.isNoEmpty(name)) {
                                qFilter.and("name", "=", name);
                            }
                            Map<Object, DynamicObject> accBillMap = BaseDataServiceHelper.queryBaseDataFromCache("bd_accountbanks",
                                    companyId, qFilter, "id");

                            if (!accBillMap.isEmpty()) {
                                baseData.add(accBillMap.values().iterator().next().get("id"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The imported company's id; a company imported by number or name only is looked up among the
     * organisations by number, else by name, as in beforeImportData, giving 0 when none is found.
     */
    private long importedCompanyId(Map<String, Object> companyMap) {
        if (companyMap.get("id") != null) {
            return (Long) companyMap.get("id");
        }
        String number = (String) companyMap.get("number");
        QFilter filter = EmptyUtil.isNoEmpty(number) ? new QFilter("number", "=", number) : new QFilter("name", "=", companyMap.get("name"));
        DynamicObjectCollection queryColl = QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter});
        return EmptyUtil.isNoEmpty(queryColl) ? queryColl.get(0).getLong("id") : 0L;
    }


}
