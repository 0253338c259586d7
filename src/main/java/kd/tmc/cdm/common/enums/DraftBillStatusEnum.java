/*
 * Draft status codes with localized names. They start with the registered, endorsed, discounted
 * and similar states. Electronic-draft states follow, each pending-sign state paired with its
 * signed state. Two static lookups scan all 23 entries by code: one returns the constant, the
 * other its localized name.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据状态</p>
 */
public enum DraftBillStatusEnum {
    /**
     * The state the write-back returns a draft to after a failed electronic transaction.
     */
    REGISTERED("registered", "已登记", "DraftBillStatusEnum_0"),
    ENDORSED("endorsed", "已背书", "DraftBillStatusEnum_1"),
    DISCOUNTED("discounted", "已贴现", "DraftBillStatusEnum_2"),
    COLLECTED("collected", "已托收", "DraftBillStatusEnum_3"),
    PAYOFFED("payoffed", "已兑付", "DraftBillStatusEnum_4"),
    PLEDGED("pledged", "已质押", "DraftBillStatusEnum_5"),
    COLLOCATED("collocated", "已调拨", "DraftBillStatusEnum_6"),
    /**
     * From here to the end, the codes match EleDraftBillStatusEnum entry for entry, so such a code
     * can be read with either enum.
     */
    INVOICE("invoice", "出票登记待签收", "DraftBillStatusEnum_7"),
    INVOICESIGNED("invoicesigned", "出票登记已签收", "DraftBillStatusEnum_8"),
    ACCEPTANCE("acceptance", "提示承兑待签收", "DraftBillStatusEnum_9"),
    ACCEPTANCESIGNED("acceptancesigned", "提示承兑已签收", "DraftBillStatusEnum_10"),
    RECITE("recite", "提示收票待签收", "DraftBillStatusEnum_11"),
    RECITESIGNED("recitesigned", "提示收票已签收", "DraftBillStatusEnum_12"),
    NOTEDISCOUNT("notediscount", "贴现待签收", "DraftBillStatusEnum_13"),
    NOTEDISCOUNTSIGNED("notediscountsigned", "贴现已签收", "DraftBillStatusEnum_14"),
    PLEDGE("pledge", "质押待签收", "DraftBillStatusEnum_15"),
    PLEDGESIGNED("pledgesigned", "质押已签收", "DraftBillStatusEnum_16"),
    RELEASEPLEDGE("releasepledge", "解除质押待签收", "DraftBillStatusEnum_17"),
    RELEASEOFPLEDGESIGNED("releaseofpledgesigned", "解除质押已签收", "DraftBillStatusEnum_18"),
    PAYMENT("payment", "提示付款待签收", "DraftBillStatusEnum_19"),
    PAYMENTSIGNED("paymentsigned", "提示付款已签收", "DraftBillStatusEnum_20"),
    PAYMENTREFUSED("paymentrefused", "提示付款已拒付", "DraftBillStatusEnum_21"),
    CLOSEDACCOUNT("closedaccount", "已结清", "DraftBillStatusEnum_22"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    DraftBillStatusEnum(String value, String name, String resourceId) {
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
     * Returns null for an unknown or null code; the stored code calls equals, so null never
     * throws.
     */
    public static DraftBillStatusEnum getByValue(String value) {
        for (DraftBillStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same scan as getByValue but yields the localized name, for example the registered name for
     * "registered", or null when nothing matches.
     */
    public static String getName(String value) {
        for (DraftBillStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
