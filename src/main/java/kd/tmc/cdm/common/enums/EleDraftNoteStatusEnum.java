/*
 * Status codes of new-generation drafts, CS01 through CS06, from issued to settled, with localized
 * names and a lookup from code to name.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>新一代票据状态</p>
 */
public enum EleDraftNoteStatusEnum {
    CS01("CS01", "已出票", "EleDraftNoteStatusEnum_0"),
    CS02("CS02", "已承兑", "EleDraftNoteStatusEnum_1"),
    CS03("CS03", "已收票", "EleDraftNoteStatusEnum_2"),
    CS04("CS04", "已到期", "EleDraftNoteStatusEnum_3"),
    CS05("CS05", "已终止", "EleDraftNoteStatusEnum_4"),
    CS06("CS06", "已结清", "EleDraftNoteStatusEnum_5"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    EleDraftNoteStatusEnum(String value, String name, String resourceId) {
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
        // Compares in declaration order: getName("CS06") returns the settled name after five
        // misses, while a null or lowercase code returns null.
        for (EleDraftNoteStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}

