/*
 * Electronic-draft status codes, each pending-sign state followed by its signed state, ending with
 * refused payment and settled. The codes are the same strings as the electronic part of
 * DraftBillStatusEnum, so a value stored through one enum can be read with the other.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>电子票据状态</p>
 */
public enum EleDraftBillStatusEnum {
    INVOICE("invoice", "出票登记待签收", "EleDraftBillStatusEnum_0"),
    INVOICESIGNED("invoicesigned", "出票登记已签收", "EleDraftBillStatusEnum_1"),
    ACCEPTANCE("acceptance", "提示承兑待签收", "EleDraftBillStatusEnum_2"),
    ACCEPTANCESIGNED("acceptancesigned", "提示承兑已签收", "EleDraftBillStatusEnum_3"),
    RECITE("recite", "提示收票待签收", "EleDraftBillStatusEnum_4"),
    RECITESIGNED("recitesigned", "提示收票已签收", "EleDraftBillStatusEnum_5"),
    NOTEDISCOUNT("notediscount", "贴现待签收", "EleDraftBillStatusEnum_6"),
    NOTEDISCOUNTSIGNED("notediscountsigned", "贴现已签收", "EleDraftBillStatusEnum_7"),
    PLEDGE("pledge", "质押待签收", "EleDraftBillStatusEnum_8"),
    PLEDGESIGNED("pledgesigned", "质押已签收", "EleDraftBillStatusEnum_9"),
    RELEASEPLEDGE("releasepledge", "解除质押待签收", "EleDraftBillStatusEnum_10"),
    RELEASEOFPLEDGESIGNED("releaseofpledgesigned", "解除质押已签收", "EleDraftBillStatusEnum_11"),
    PAYMENT("payment", "提示付款待签收", "EleDraftBillStatusEnum_12"),
    PAYMENTSIGNED("paymentsigned", "提示付款已签收", "EleDraftBillStatusEnum_13"),
    /**
     * Refused payment has no pending-sign partner, unlike the pairs above it.
     */
    PAYMENTREFUSED("paymentrefused", "提示付款已拒付", "EleDraftBillStatusEnum_14"),
    CLOSEDACCOUNT("closedaccount", "已结清", "EleDraftBillStatusEnum_15"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    EleDraftBillStatusEnum(String value, String name, String resourceId) {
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

    /**
     * Scans all 16 entries; an unknown or null code yields null, so callers must check the result
     * before using it.
     */
    public static EleDraftBillStatusEnum getByValue(String value) {
        for (EleDraftBillStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
