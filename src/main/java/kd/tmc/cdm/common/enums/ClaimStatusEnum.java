/*
 * Claim status codes, from unclaimed through claiming to claimed or refused. Each has a localized
 * name, and a static lookup maps a code to its name.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>理赔状态</p>
 */
public enum ClaimStatusEnum {
    UNCLAIM("unclaim", "未理赔", "ClaimStatusEnum_0"),
    CLAIMING("claiming", "理赔中", "ClaimStatusEnum_1"),
    CLAIMED("claimed", "已理赔", "ClaimStatusEnum_2"),
    REFUSED("refused", "已拒赔", "ClaimStatusEnum_3"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    ClaimStatusEnum(String value, String name, String resourceId) {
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
     * 按编码取名称，未知编码返回null
     */
    public static String getName(String value) {
        // Linear scan over the four statuses. equals is called on the stored code, so a null
        // argument just fails every match and returns null. getName("claimed") returns the
        // localized name of CLAIMED.
        for (ClaimStatusEnum status : values()) {
            if (status.getValue().equals(value)) {
                return status.getName();
            }
        }
        return null;
    }
}
