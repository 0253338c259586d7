/*
 * Fills in display-only columns on each page of a list by post-processing the rows that the
 * standard list data provider returns. The plugin swaps in its own provider, and that provider's
 * getData checks which columns the row entity carries: claimnoticebillno, suretyremainamount and
 * amountofcredit. It then runs only the lookups those columns need: pay-bill data from
 * cdm_payablebill, credit uses from cfm_credituse, surety bills from fbd_suretybill and claim
 * statuses from cas_claimcenterbill. Each lookup is one batched query over the page, collected
 * into maps keyed by bill id or claim bill number. A final pass over the rows writes the looked-up
 * values and a joined draft-number string back into each row.
 */
package kd.tmc.cdm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.ClaimStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GenerateVoucherPlugin extends AbstractListPlugin  {

    private static final Log logger = LogFactory.getLog(GenerateVoucherPlugin.class);

    /**
     * Property keys checked against the first row's entity properties; whether each key is present
     * decides which lookups run at all.
     */
    private static final String CLAIMNOTICEBILLNO = "claimnoticebillno";
    private static final String SURETYREMAINAMOUNT = "suretyremainamount";
    private static final String AMOUNTOFCREDIT = "amountofcredit";
    private static final String CLAIMBLLSTATUS = "claimbllstatus";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replacing the provider here means every page load of this list goes through
        // GetListDataProvider.getData instead of the plain provider.
        args.setListDataProvider(new GetListDataProvider());
    }

    /**
     * Provider that loads a page normally through its parent and then overwrites computed columns
     * on the returned rows in place.
     */
    static class GetListDataProvider extends ListDataProvider {

        // 清洗列表数据
         @Override
         public DynamicObjectCollection getData(int start, int limit) {
             // The two paging arguments are passed to the parent unchanged, so only the rows of
             // the current page are ever enriched.
             DynamicObjectCollection rows = super.getData(start, limit);
             if(rows.isEmpty()) {
                 return rows;
             }
             // The property set of the first row decides, for the whole page, which columns exist
             // and which branches run.
             DynamicObject firstRow = rows.get(0);
             DataEntityPropertyCollection properties = firstRow.getDataEntityType().getProperties();
             // 组装 ids
             List<Object> ids = new ArrayList<>(rows.size());
             Set<String> claimBillnos = new HashSet<>(rows.size());
             boolean isContainClaim = false;
             boolean isContainSurety = false;
             boolean isContainCredit = false;
             if(properties.containsKey(CLAIMNOTICEBILLNO)) isContainClaim = true;
             if(properties.containsKey(SURETYREMAINAMOUNT)) isContainSurety = true;
             if(properties.containsKey(AMOUNTOFCREDIT)) isContainCredit = true;
             logger.info("isContainCredit is:" + isContainCredit + ",isContainSurety:" + isContainSurety +  ",isContainClaim:" + isContainClaim);

             // When none of the three columns is present, the page is returned untouched, so the
             // draftbill-to-settletnumber step below is also skipped.
             if(!isContainCredit && !isContainSurety && !isContainClaim) return rows;

             // Lambdas need an effectively final copy of the flag, and the later row loop reuses
             // the same copy.
             boolean finalIsContainClaim = isContainClaim;
             rows.forEach(row-> {
                            ids.add(row.getLong("id"));
                            if(finalIsContainClaim) {
                                String claimnoticeBillno = row.getString(CLAIMNOTICEBILLNO);
                                if (EmptyUtil.isNoEmpty(claimnoticeBillno)) claimBillnos.add(claimnoticeBillno);
                            }
                        }
             );

             if(ids.size() == 0) return rows;

             Map<Long, List<DynamicObject>> draftIdAndCreditMap = new HashMap<>(8);
             Map<Long,List<DynamicObject>> draftIdAndSuretyMap = new HashMap<>(8);
             if(isContainCredit || isContainSurety) {
                 // One query covers both the credit and the surety branches; only ids whose rptype
                 // is paybill come back, so other rows find no entry in either map and keep their
                 // values.
                 DynamicObjectCollection payDraftList = QueryServiceHelper.query("cdm_payablebill", "id,creditlimit,paybilltype", new QFilter[]{
                         new QFilter("id", "in" , ids),
                         new QFilter("rptype", "=" , "paybill"),
                 });
                 // 敞口
                 if(isContainCredit) {
                     // Only pay bills with a non-empty creditlimit take part in the credit-use
                     // lookup.
                     Set<Long> hasCreditPayDraftIdSet = payDraftList.stream()
                             .filter(e -> EmptyUtil.isNoEmpty(e.getLong("creditlimit")))
                             .map(x -> x.getLong("id"))
                             .collect(Collectors.toSet());

                     if (EmptyUtil.isNoEmpty(hasCreditPayDraftIdSet)) {
                         QFilter source_qFilter = new QFilter("sourcebillid", "in", hasCreditPayDraftIdSet);
                         QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
                         QFilter status_qFilter = new QFilter("billstatus", "=", "C");
                         // Credit uses are limited to records that are not released (isrelease 0)
                         // and whose billstatus is C.
                         DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "sourcebillentryid,sourcebillid, realamt", new QFilter[]{source_qFilter, isrele_qFilter, status_qFilter});
                         if (EmptyUtil.isNoEmpty(creditUses)) {
                             // Groups credit uses by the draft id they came from; when a draft has
                             // several, the row loop reads only the first in the list.
                             draftIdAndCreditMap = creditUses.stream().collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
                         }
                     }
                 }
                 // 保函
                 if(isContainSurety) {
                     // A pay bill counts as a surety case only when its paybilltype is non-empty
                     // and contains the text guarantee.
                     Set<Long> hasSuretyPayDraftIdSet = payDraftList.stream()
                             .filter(e -> EmptyUtil.isNoEmpty(e.getString("paybilltype")) && e.getString("paybilltype").contains("guarantee"))
                             .map(x -> x.getLong("id"))
                             .collect(Collectors.toSet());
                     if(EmptyUtil.isNoEmpty(hasSuretyPayDraftIdSet)) {
                         QFilter source_qFilter = new QFilter("entry.debtbillid", "in", hasSuretyPayDraftIdSet);
                         DynamicObjectCollection suretybills = QueryServiceHelper.query("fbd_suretybill","entry.debtbillid,surplusamount,id"
                                 , new QFilter[]{source_qFilter});
                         if (EmptyUtil.isNoEmpty(suretybills)) {
                             // Surety bills are grouped by the debt bill id on their entry, so one
                             // draft id maps to every surety bill that lists it.
                             draftIdAndSuretyMap = suretybills.stream().collect(Collectors.groupingBy(e -> e.getLong("entry.debtbillid")));
                         }
                     }
                 }
             }

             // 理赔状态
             Map<String,String> claimBillNoAndStautsMap = new HashMap<>(8);
             if (EmptyUtil.isNoEmpty(claimBillnos)) {
                 QFilter claimFilter = new QFilter("billno", "in", claimBillnos);
                 DynamicObjectCollection claimBills = QueryServiceHelper.query("cas_claimcenterbill", "id,billno,claimstatus,sourceid", new QFilter[]{claimFilter});
                 // Maps each claim bill number to its raw claimstatus code; the code is turned
                 // into a display name later, per row.
                 claimBillNoAndStautsMap = claimBills.stream().collect(Collectors.toMap(e -> e.getString("billno"),e -> e.getString("claimstatus")));
             }

             for (DynamicObject row : rows) {
                 // 清洗汇票编号字段
                 if(properties.containsKey("draftbill")) {
                     // Each draftbill entry points to a draft through fbasedataid; an entry with
                     // no draft adds an empty string, so a comma is still kept in its place.
                     DynamicObjectCollection draftbills = row.getDynamicObjectCollection("draftbill");
                     List<String> draftNo = new ArrayList<>(20);
                     if (draftbills != null && draftbills.size() > 0) {
                         for (DynamicObject draftbill : draftbills) {
                             DynamicObject draft = draftbill.getDynamicObject("fbasedataid");
                             draftNo.add(draft != null ? draft.getString("draftbillno") : "");
                         }
                     }
                     String draftNoStr = String.join(",",draftNo);
                     // Joined text of 2000 characters or more is cut down to its first 1999
                     // characters before it is written to settletnumber.
                     draftNoStr = draftNoStr != null && draftNoStr.length() >= 2000 ? draftNoStr.substring(0,1999) : draftNoStr;
                     row.set("settletnumber" , draftNoStr);
                 }

                 // 初始理赔状态
                 if(finalIsContainClaim) {
                     String claimnoticeBillno = row.getString(CLAIMNOTICEBILLNO);
                     if (EmptyUtil.isNoEmpty(claimnoticeBillno)) {
                         String claimStatusStr = claimBillNoAndStautsMap.get(claimnoticeBillno);
                         if (EmptyUtil.isNoEmpty(claimStatusStr)) {
                             // ClaimStatusEnum.getName turns the stored status code into the name
                             // shown in claimbllstatus; rows with no match keep their value.
                             String name = ClaimStatusEnum.getName(claimStatusStr);
                             row.set(CLAIMBLLSTATUS, name);
                         }
                     }
                 }
                 // 初始化敞口剩余金额
                 if(isContainCredit) {
                     if (EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size() > 0) {
                         long draftBillId = row.getLong("id");
                         List<DynamicObject> creditDyList = draftIdAndCreditMap.get(draftBillId);
                         if (EmptyUtil.isNoEmpty(creditDyList)) {
                             // Only the first credit use is read; for example, with realamt values
                             // of 100 and 40 for one draft in query order, the row shows 100.
                             DynamicObject creditDy = creditDyList.get(0);
                             BigDecimal realamt = creditDy.getBigDecimal("realamt");
                             row.set(AMOUNTOFCREDIT, realamt);
                         }
                     }
                 }

                 // 初始化保函剩余金额
                 if(isContainSurety) {
                     if (EmptyUtil.isNoEmpty(draftIdAndSuretyMap) && draftIdAndSuretyMap.size() > 0) {
                         long draftBillId = row.getLong("id");
                         List<DynamicObject> suretyDyList = draftIdAndSuretyMap.get(draftBillId);
                         if (EmptyUtil.isNoEmpty(suretyDyList)) {
                             // Same first-match rule as for credit: the first surety bill found
                             // for the draft supplies surplusamount.
                             DynamicObject suretyDy = suretyDyList.get(0);
                             BigDecimal surplusamount = suretyDy.getBigDecimal("surplusamount");
                             row.set(SURETYREMAINAMOUNT, surplusamount);
                         }
                     }
                 }

             }
             return rows;
         }

     }



}
