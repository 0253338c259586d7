/*
 * Circulation flags of new-generation drafts, keyed by codes such as TF0301, with localized names
 * and a code-to-name lookup.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>新一代票据流通标识</p>
 */
public enum EleDraftCirStatusEnum {
    /**
     * Codes are stored exactly as written, so the lookup below is case-sensitive.
     */
    TF0101("TF0101", "待收票", "EleDraftCirStatusEnum_0"),
    TF0301("TF0301", "可流通", "EleDraftCirStatusEnum_1"),
    TF0302("TF0302", "已锁定", "EleDraftCirStatusEnum_2"),
    TF0303("TF0303", "不可转让", "EleDraftCirStatusEnum_3"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    EleDraftCirStatusEnum(String value, String name, String resourceId) {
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

    /** The name of the status with the given value, or null for an unknown value. */
    public static String getName(String value) {
        // A null argument also yields null, because each stored code calls equals on it.
        for (EleDraftCirStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}

