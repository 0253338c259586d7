/*
 * Static helpers for receivable and payable drafts: filling sub-bill ranges, clearing guarantee
 * and pool fields, and type checks against SettleMentTypeEnum. Queries decide whether an apply
 * control is enabled, whether drafts can be refunded, and which cashier bills came from given
 * drafts. Methods that take an entity or a model change it in place and do not save it.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p>票据助手</p>
 */
public class DraftHelper {

    /**
     * Fills the sub-bill information of a new draft from its amount: the face amount is the amount; a
     * split draft gets the sub-bills 1 to amount x 100 (one per cent), a draft that is not split gets none.
     */
    public static void setSubBillInfo(DynamicObject draftBill, BigDecimal amount) {
        draftBill.set("supperbillamount", amount);
        boolean split = draftBill.getBoolean("issplit");
        // Example: a split amount of 12.34 gives 1234 sub-bills, start 1, end 1234 and range
        // 1-1234. longValue drops any fraction below a cent, so 12.345 also gives 1234. An unsplit
        // draft gets 0 for start, end and quantity, and range 0.
        long quantity = split ? amount.multiply(new BigDecimal("100")).longValue() : 0L;
        draftBill.set("subbillstartflag", split ? 1L : 0L);
        draftBill.set("subbillendflag", quantity);
        draftBill.set("subbillquantity", quantity);
        draftBill.set("subbillrange", split ? "1-" + quantity : "0");
    }

    /**
     * 由来源单据（sourceBill 参数）联查打开的收付票据只读查看，需隐藏工具栏
     */
    public static boolean needToHideToolForRecAndPayBill(String sourceBill) {
        return StringUtils.isNotEmpty(sourceBill);
    }

    /**
     * 清空保证信息（出票保证人、承兑保证人）
     */
    public static void resetGuaranteeInfo(IDataModel model) {
        for (String promiser : new String[]{"issuepromiser", "acceptpromiser"}) {
            // Field names are built as prefix plus suffix, such as issuepromisertype,
            // issuepromiser and acceptpromiseraccount. The getProperty check skips any of the
            // twelve fields that the model does not define instead of failing.
            for (String suffix : new String[]{"type", "", "account", "addr", "date", "name"}) {
                if (model.getProperty(promiser + suffix) != null) {
                    model.setValue(promiser + suffix, null);
                }
            }
        }
    }

    /**
     * 票据类型是否为本票
     */
    public static boolean isPromissory(Object draftBillType) {
        // The instanceof check makes null, or a value that is not an entity, return false.
        return draftBillType instanceof DynamicObject
                && SettleMentTypeEnum.PROMISSORY.getValue().equals(((DynamicObject) draftBillType).getString("settlementtype"));
    }

    /**
     * 该公司该结算方式的票据是否须先做开票申请（开票申请控制 cdm_applycontrol 中有启用的记录）
     */
    public static boolean isNeedContorlApply(long companyId, String settlementType) {
        QFilter filter = new QFilter("company", "=", companyId);
        filter.and(new QFilter("settlementtype", "=", settlementType));
        filter.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.exists("cdm_applycontrol", filter.toArray());
    }

    /**
     * 查找由票据生成的下游出纳单据（casEntity 的 sourcebillid 为票据 id），并把其列表参数填入 parameter
     */
    public static Set<Long> getCasBillId(Object[] draftBillIds, String draftKind, String casEntity, ListShowParameter parameter) {
        Set<Long> ids = new LinkedHashSet<>();
        // The LinkedHashSet drops repeated ids and keeps query order.
        for (DynamicObject row : QueryServiceHelper.query(casEntity, "id", new QFilter("sourcebillid", "in", draftBillIds).toArray())) {
            ids.add(row.getLong("id"));
        }
        // The list parameter is filled even when no cashier bill is found; the list then filters
        // on an empty id set.
        parameter.setFormId("bos_list");
        parameter.setBillFormId(casEntity);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        return ids;
    }

    /**
     * 票据能否退票：每张票据都已审核且处于“已登记”状态（仍在手中）。
     *
     * @param draftIds  票据id
     * @param isPayBill true 为应付票据，false 为应收票据
     */
    public static boolean isRefund(Object[] draftIds, boolean isPayBill) {
        if (draftIds == null || draftIds.length == 0) {
            return false;
        }
        String entity = isPayBill ? "cdm_payablebill" : "cdm_receivablebill";
        DynamicObject[] drafts = BusinessDataServiceHelper.load(entity, "id,billstatus,draftbillstatus",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        // An id with no loaded record makes the counts differ, so the whole batch is refused.
        if (drafts.length != draftIds.length) {
            return false;
        }
        for (DynamicObject draft : drafts) {
            if (!BillStatusEnum.AUDIT.getValue().equals(draft.getString("billstatus"))
                    || !DraftBillStatusEnum.REGISTERED.getValue().equals(draft.getString("draftbillstatus"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将票据池内票据信息字段清空；isClearPoolBiz 为 true 时一并清空入池业务信息
     */
    public static void clearPoolInfo(DynamicObject draftBill, boolean isClearPoolBiz) {
        draftBill.set("billpool", null);
        draftBill.set("isinpool", false);
        // When isClearPoolBiz is false, the draft leaves the pool but keeps poolbizdate and
        // poolbiztype.
        if (isClearPoolBiz) {
            draftBill.set("poolbizdate", null);
            draftBill.set("poolbiztype", null);
        }
    }
}
