/*
 * Draft settlement types: bank acceptance, commercial acceptance, promissory note and cheque.
 * DraftHelper.isPromissory and PayableBillHelp.isCheckOrPromissoryBillType match these codes
 * against a draft type's settlementtype field.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据类型</p>
 */
public enum SettleMentTypeEnum {
    BANK("bank", "银行承兑汇票", "SettleMentTypeEnum_0"),
    BUSINESS("business", "商业承兑汇票", "SettleMentTypeEnum_1"),
    PROMISSORY("promissory", "本票", "SettleMentTypeEnum_2"),
    CHECK("check", "支票", "SettleMentTypeEnum_3"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    SettleMentTypeEnum(String value, String name, String resourceId) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "tmc-cdm-common");
    }
}
