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
        if (draftBillType == null) {
            return false;
        }
        String settlementType = draftBillType.getString("settlementtype");
        return SettleMentTypeEnum.CHECK.getValue().equals(settlementType)
                || SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementType);
    }
}
