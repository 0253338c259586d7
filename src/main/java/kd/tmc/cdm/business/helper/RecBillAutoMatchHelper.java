/*
 * Links receivable drafts to receipt bills one draft at a time. For each draft it loads the
 * receipt bills that meet the match rule and claims the first one not yet taken in this call. It
 * then stamps both records and saves them at once. A set of used receipt ids keeps one bill from
 * being given to two drafts within a call. The result maps each matched draft to the receipt's
 * bill number.
 */
package kd.tmc.cdm.business.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p>应收票据按规则匹配收款单</p>
 * 规则：已审核、尚未关联票据的收款单（cas_recbill），收款组织与票据资金组织相同，实收金额等于票面金额，
 * 付款人名称等于票据交票人。每张收款单只匹配一张票据；匹配后收款单的来源单据记为该票据，票据的收款类型记为按规则匹配。
 */
public class RecBillAutoMatchHelper {

    /**
     * Written to the draft's rectype to mark it as matched by rule.
     */
    public static final String RECTYPE_AUTOMATCH = "automatch";

    /**
     * @return 匹配成功的票据id与所匹配收款单单号
     */
    public static Map<Long, String> autoMatch(List<Long> recDraftIds) {
        // A linked map keeps results in the order the drafts were loaded.
        Map<Long, String> matched = new LinkedHashMap<>();
        DynamicObject[] drafts = BusinessDataServiceHelper.load("cdm_receivablebill", "id,company,amount,delivername,rectype",
                new QFilter[]{new QFilter("id", "in", recDraftIds)});
        Set<Object> usedRecBillIds = new HashSet<>();
        for (DynamicObject draft : drafts) {
            DynamicObject company = draft.getDynamicObject("company");
            // A draft without a company cannot be matched by organization and is left out of the
            // result.
            if (company == null) {
                continue;
            }
            // One query per draft; an empty result simply leaves that draft unmatched.
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,billno,sourcebilltype,sourcebillid",
                    new QFilter[]{new QFilter("org", "=", company.getPkValue()),
                            new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                            new QFilter("actrecamt", "=", draft.getBigDecimal("amount")),
                            new QFilter("payername", "=", draft.getString("delivername")),
                            new QFilter("sourcebillid", "=", 0L)});
            for (DynamicObject recBill : recBills) {
                // add returns false for a bill that an earlier draft already took, so the loop
                // moves on to the next candidate.
                if (usedRecBillIds.add(recBill.getPkValue())) {
                    recBill.set("sourcebilltype", "cdm_receivablebill");
                    recBill.set("sourcebillid", draft.getPkValue());
                    draft.set("rectype", RECTYPE_AUTOMATCH);
                    // The records are saved per match rather than in one batch, so each link is
                    // stored as soon as it is made.
                    SaveServiceHelper.save(new DynamicObject[]{recBill});
                    SaveServiceHelper.save(new DynamicObject[]{draft});
                    // Only drafts that found a bill get an entry.
                    matched.put((Long) draft.getPkValue(), recBill.getString("billno"));
                    // Stopping at the first free bill gives each draft at most one receipt.
                    break;
                }
            }
        }
        return matched;
    }
}
