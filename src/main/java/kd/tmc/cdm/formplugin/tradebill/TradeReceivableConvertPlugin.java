/*
 * Completes each receivable bill produced when a bill-processing (draft trade) bill is converted,
 * after field mapping has already filled the mapped fields. For every target row it reloads the
 * source trade bill from sourcebillid and derives the company, bank account and bill type from it.
 * setTradeReceivableInfo then reads the receivable draft named by sourcedraft and fills in the
 * split range, the supper bill amount, status, guarantor and credit fields, and the endorsement
 * entries. setInfo copies one same-named field from a cloned draft. The conversion variable
 * autoallocation set to "y" adds fields that link the new bill back to the allocation chain.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 票据处理单生成票据收款单插件
 */
public class TradeReceivableConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Writes the start and end trace of afterFieldMapping and the case where no matching sub entry
     * is found.
     */
    private static final Log logger = LogFactory.getLog(TradeReceivableConvertPlugin.class);

    /**
     * Runs once per conversion batch over all target bills of the target main type, overwriting
     * several mapped values with values read from the database.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        logger.info("TradeReceivableConvertPlugin is start");
        // The flag turns true only when autoallocation is exactly lowercase "y"; any other value,
        // including "Y", leaves it false, and it applies to every target row.
        boolean isFromAlloc = false;
        Map<String, String> variablesMap = getOption().getVariables();
        if (EmptyUtil.isNoEmpty(variablesMap) && variablesMap.size() > 0) {
            String autoallocation = variablesMap.get("autoallocation");
            if (EmptyUtil.isNoEmpty(autoallocation)) {
                if ("y".equals(autoallocation)) {
                    isFromAlloc = true;
                }
            }
        }
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity entity : billDataEntities) {
            DynamicObject tradeReceivableBill = entity.getDataEntity();
            // The target's sourcebillid is the id of the cdm_drafttradebill it came from; that
            // bill is loaded from storage, so its saved values are used.
            long sourcebillid = tradeReceivableBill.getLong("sourcebillid");
            //票据处理
            DynamicObject tradeBill = BusinessDataServiceHelper.loadSingle(sourcebillid, "cdm_drafttradebill");
            // The company always comes from the trade bill through PayableBillHelp and replaces
            // whatever mapping set.
            Object companyId = PayableBillHelp.getCompanyIdByBeen(tradeBill);
            DynamicObject companyObj = TmcDataServiceHelper.loadSingle(companyId, "bos_org");
            //赋值公司
            tradeReceivableBill.set("company", companyObj);
            //赋值公司银行账号
            String bankAcct = tradeBill.getString("bankacct");
            DynamicObject bank = tradeBill.getDynamicObject("bank");
            if(EmptyUtil.isNoEmpty(bank)){
                // The first account whose number equals the trade bill's bankacct and whose
                // bank.bebank matches the trade bill's bank is used; with no match, or no bank at
                // all, bankaccount keeps its mapped value.
                DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{new QFilter("bankaccountnumber", "=", bankAcct).and(new QFilter("bank.bebank.id", "in", bank.getPkValue()))});
                if(accountBanks.length>0){
                    tradeReceivableBill.set("bankaccount",accountBanks[0]);
                }
            }
            //票据信息标签页赋值
            Long sourceDraftId = tradeReceivableBill.getLong("sourcedraft");
            setTradeReceivableInfo(tradeReceivableBill,sourceDraftId,tradeBill);
            //单据类型
            DynamicObject draftBillType = tradeReceivableBill.getDynamicObject("draftbilltype");
            Long billTypeId = 0L;
            // The draft bill type's settlement type picks one of four bill type constants; if it
            // matches none, billTypeId stays 0 for the load below.
            String settlementType = draftBillType.getString("settlementtype");
            if(StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())){
                billTypeId = CdmBizConstant.RECEIVABLEBILL_BANK;
                //承兑银行赋值
                DynamicObject receivableDraft = TmcDataServiceHelper.loadSingle(sourceDraftId,"cdm_receivablebill");
                tradeReceivableBill.set("accepterbebank",receivableDraft.get("accepterbebank"));
            }else if(StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())){
                billTypeId = CdmBizConstant.RECEIVABLEBILL_BUSINESS;
            }else if(StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())){
                billTypeId = CdmBizConstant.RECEIVABLEBILL_CHECK;
            }else if(StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())){
                billTypeId = CdmBizConstant.RECEIVABLEBILL_PROMISSORY;
            }
            DynamicObject billTypeObj = TmcDataServiceHelper.loadSingle(billTypeId,"bos_billtype");
            tradeReceivableBill.set("billtype",billTypeObj);
            //自动调拨生成时需要写入的字段
            if(isFromAlloc){
                // These fields are written only on the autoallocation path; innerendorsetradeid
                // records the trade bill id.
                tradeReceivableBill.set("isfromalloc",true);
                tradeReceivableBill.set("innerendorsetradeid",sourcebillid);
                String sourceStr = tradeBill.getString("source");
                long sourceId = tradeBill.getLong("sourcebillid");
                // When the trade bill came from a draft allocation, two hops are followed: from
                // the allocation to its sourcebillid, and then to a cas_paybill with that id.
                if("cdm-draftallocate".equals(sourceStr)){
                    DynamicObjectCollection allocBillColl = QueryServiceHelper.query("cdm_draftallocation","id,sourcebillid",new QFilter[]{
                            new QFilter("id","=",sourceId)
                    });
                    long allocSourceBillId = allocBillColl.get(0).getLong("sourcebillid");
                    DynamicObjectCollection casPayBillColl = QueryServiceHelper.query("cas_paybill","id,org",new QFilter[]{
                            new QFilter("id","=",allocSourceBillId)
                    });
                    if(EmptyUtil.isNoEmpty(casPayBillColl)) {
                        DynamicObject casPayBill = casPayBillColl.get(0);
                        long casOrgId = casPayBill.getLong("org");
                        // The company read here was set earlier in this loop iteration; for
                        // example, an org of 100 and a company of 100 record the pay bill id,
                        // while 200 against 100 leaves innerendorsecaspayid unset.
                        long draftBillCompanyId = tradeReceivableBill.getDynamicObject("company").getLong("id");
                        if(casOrgId == draftBillCompanyId){
                            tradeReceivableBill.set("innerendorsecaspayid",casPayBill.getLong("id"));
                        }
                    }
                }
            }
        }
        // The flag is appended directly to the text, e.g. "TradeReceivableConvertPlugin is
        // endtrue".
        logger.info("TradeReceivableConvertPlugin is end"+isFromAlloc);
    }

    /**
     * Fills in the draft-information fields of one target from the receivable draft and the trade
     * bill; the draft entity is loaded twice per target, once here and once for the bank case.
     */
    private void setTradeReceivableInfo(DynamicObject tradeReceivableBill, Long sourceDraftId,DynamicObject tradeBill) {
        DynamicObject draftBill = TmcDataServiceHelper.loadSingle(sourceDraftId, "cdm_receivablebill");
        long draftBillId = draftBill.getLong("id");
        long tradeBillId = tradeBill.getLong("id");
        Set<Long> draftBillIdSet = new HashSet<>();
        Set<Long> tradeBillIdSet = new HashSet<>();
        draftBillIdSet.add(draftBillId);
        tradeBillIdSet.add(tradeBillId);
        //获取票据处理单分录信息
        Map<String, DynamicObject> tradeBillIdAndSubBillMap = TradeBillHelper.getTradeBillIdAndSubBillMap(draftBillIdSet, tradeBillIdSet);
        // Sub entries are looked up by the key tradeBillId_draftBillId, e.g. trade 11 and draft 22
        // give "11_22"; if the key is absent, subRecBill stays null.
        String keyStr = tradeBillId + "_" + draftBillId;
        DynamicObject subRecBill = null;
        if (null != tradeBillIdAndSubBillMap.get(keyStr)) {
            subRecBill = tradeBillIdAndSubBillMap.get(keyStr);
        }
        BigDecimal amount = tradeReceivableBill.getBigDecimal("amount");
        BigDecimal supperbillAmount = tradeReceivableBill.getBigDecimal("supperbillamount");
        // The draft's amount is used only when the mapped supperbillamount is empty or numerically
        // zero; compareTo treats 0.00 as zero.
        if (EmptyUtil.isEmpty(supperbillAmount) ||  BigDecimal.ZERO.compareTo(supperbillAmount) == 0) {
            tradeReceivableBill.set("supperbillamount", draftBill.getBigDecimal("supperbillamount"));
        }
        boolean isSplit = tradeReceivableBill.getBoolean("issplit");
        if (isSplit) {
            long subbillstartflag = tradeReceivableBill.getLong("subbillstartflag");
            // The quantity is the amount in hundredths with any remainder dropped: an amount of
            // 1234.56 with start flag 1 gives quantity 123456, end flag 123456 and range
            // "1-123456".
            long quantity = amount.multiply(new BigDecimal("100")).longValue();
            long subbillendflag = subbillstartflag + quantity - 1L;
            tradeReceivableBill.set("subbillquantity", quantity);
            tradeReceivableBill.set("subbillendflag", subbillendflag);
            tradeReceivableBill.set("subbillrange", subbillstartflag + "-" + subbillendflag);
            // When a matching sub entry exists, its stored quantity, start, end and range replace
            // the computed ones, so the computed values serve only as a fallback.
            if (null != subRecBill) {
                tradeReceivableBill.set("subbillquantity", subRecBill.getLong("subbillquantity"));
                tradeReceivableBill.set("subbillendflag", subRecBill.getLong("subbillendflag"));
                tradeReceivableBill.set("subbillrange", subRecBill.getString("subbillrange"));
                tradeReceivableBill.set("subbillstartflag", subRecBill.getLong("subbillstartflag"));
            } else {
                logger.info("no subRecBill");
            }

        }
        // Working on a clone keeps the renumbering and the added endorsement row on newDraftBill
        // instead of the loaded draftBill.
        DynamicObject newDraftBill = (DynamicObject) OrmUtils.clone(draftBill, draftBill.getDataEntityType(), true, true);
        DynamicObjectCollection endCols = newDraftBill.getDynamicObjectCollection("endorseentry");
        //重新设置背书分录的序号
        for (int i = 0; i < endCols.size(); i++) {
            // Existing endorsement rows are renumbered 1..n in their current order.
            DynamicObject endorseDy = endCols.get(i);
            endorseDy.set("seq", i + 1);
        }
        //将票据池内票据信息字段清空
        DraftHelper.clearPoolInfo(tradeReceivableBill, true);
        //电票流转状态
        setInfo("elccirculatestatus", newDraftBill, tradeReceivableBill);
        //电票状态(最新)
        setInfo("eledraftstatusnew", newDraftBill, tradeReceivableBill);
        //电票状态
        setInfo("eledraftstatus", newDraftBill, tradeReceivableBill);
        //承兑银行
        setInfo("accepterbank", newDraftBill, tradeReceivableBill);
        //出票人开户银行
        setInfo("drawerbank", newDraftBill, tradeReceivableBill);
        //持票人开户银行
        setInfo("receiverbank", newDraftBill, tradeReceivableBill);
        //承兑时间
        setInfo("acceptdate", newDraftBill, tradeReceivableBill);

        //出票人保证人信息
        setInfo("issuepromisertype", newDraftBill, tradeReceivableBill);
        // Each field is copied as-is, including empty values, so the target takes exactly what the
        // draft holds.
        setInfo("issuepromiser", newDraftBill, tradeReceivableBill);
        setInfo("issuepromisername", newDraftBill, tradeReceivableBill);
        setInfo("isspromisetype", newDraftBill, tradeReceivableBill);
        setInfo("issuepromiseraccount", newDraftBill, tradeReceivableBill);
        setInfo("issuepromiseraddr", newDraftBill, tradeReceivableBill);
        setInfo("issuepromiserdate", newDraftBill, tradeReceivableBill);
        //承兑人保证人信息
        setInfo("acceptpromisertype", newDraftBill, tradeReceivableBill);
        setInfo("acceptpromiser", newDraftBill, tradeReceivableBill);
        setInfo("acceptpromisername", newDraftBill, tradeReceivableBill);
        setInfo("accpromisetype", newDraftBill, tradeReceivableBill);
        setInfo("acceptpromiseraccount", newDraftBill, tradeReceivableBill);
        setInfo("acceptpromiseraddr", newDraftBill, tradeReceivableBill);
        setInfo("acceptpromiserdate", newDraftBill, tradeReceivableBill);
        //出票人信息
        setInfo("issueticketgrade", newDraftBill, tradeReceivableBill);
        setInfo("issueticketcreditlevel", newDraftBill, tradeReceivableBill);
        setInfo("issueticketexpiredate", newDraftBill, tradeReceivableBill);
        //承兑人信息
        setInfo("promisegrade", newDraftBill, tradeReceivableBill);
        setInfo("promisecreditlevel", newDraftBill, tradeReceivableBill);
        setInfo("promiseexpiredate", newDraftBill, tradeReceivableBill);
        // A row is always added to the clone, but it reaches the target only when the trade type
        // is endorse.
        DynamicObject draftEndObj = endCols.addNew();
        String tradeType = tradeBill.getString("tradetype");
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
            // The new row gets the next seq after the renumbered rows 1..n.
            draftEndObj.set("seq", endCols.size());
            draftEndObj.set("endorsetype", "transfer");
            // The transfer flag comes from the draft's istransfer field; the sign date and
            // initiator come from the trade bill's completion date and company.
            draftEndObj.set("endorseistransfer", newDraftBill.getBoolean("istransfer"));
            draftEndObj.set("signdate", tradeBill.getDate("bizfinishdate"));
            draftEndObj.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
            String payeeTypeText = tradeBill.getString("payeetypetext");
            // For payee type "other" the free-text endorsee name is used; otherwise the name of
            // the referenced beendorsor is used.
            if ("other".equals(payeeTypeText)) {
                draftEndObj.set("opponentname", tradeBill.getString("beendorsortext"));
            } else {
                draftEndObj.set("opponentname", tradeBill.getDynamicObject("beendorsor").getString("name"));
            }
            // Replaces the target's endorseentry with the clone's renumbered rows plus the new
            // endorse row.
            tradeReceivableBill.set("endorseentry", endCols);
        }

    }

    /**
     * Copies one property by the same name from the cloned draft to the target, so the property
     * name must exist on both entities.
     */
    private void setInfo(String property, DynamicObject newDraftBill, DynamicObject tradeReceivableBill) {
        tradeReceivableBill.set(property, newDraftBill.get(property));
    }


}
