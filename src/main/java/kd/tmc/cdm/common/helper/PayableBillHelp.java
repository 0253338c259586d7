/*
 * Payable-draft checks on the draft type and on which company owns a trade bill.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;

/**
 * <p>应付票据助手</p>
 */
public class PayableBillHelp {

    /**
     * 票据类型是否为支票或本票
     */
    public static boolean isCheckOrPromissoryBillType(DynamicObject draftBillType) {
        // A missing draft type counts as neither a cheque nor a promissory note.
        if (draftBillType == null) {
            return false;
        }
        String settlementType = draftBillType.getString("settlementtype");
        return SettleMentTypeEnum.CHECK.getValue().equals(settlementType)
                || SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementType);
    }

    /**
     * 被背书人为本方组织时取被背书人，否则取业务处理单的资金组织
     */
    public static Object getCompanyIdByBeen(DynamicObject tradeBill) {
        DynamicObject beEndorsor = tradeBill.getDynamicObject("beendorsor");
        // The endorsee is used only when it is set and the payee type text is bos_org. Otherwise
        // company must be set, because its primary key is read directly.
        if (beEndorsor != null && "bos_org".equals(tradeBill.getString("payeetypetext"))) {
            return beEndorsor.getPkValue();
        }
        return tradeBill.getDynamicObject("company").getPkValue();
    }
}
