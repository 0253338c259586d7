/*
 * Term units for drafts, day or month, each with a stored code and a localized name.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>期限单位</p>
 */
public enum BillTypeUnitEnum {
    DAY("day", "天", "BillTypeUnitEnum_0"),
    MONTH("month", "月", "BillTypeUnitEnum_1"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    BillTypeUnitEnum(String value, String name, String resourceId) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Resolved on every call through ResManager, keyed by resourceId, with the stored text as
     * default.
     */
    public String getName() {
        return ResManager.loadKDString(name, resourceId, "tmc-cdm-common");
    }
}
