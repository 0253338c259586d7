/*
 * Draft medium codes with localized names; only the electronic medium, code "2", is defined.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据介质</p>
 */
public enum BillMediumEnum {
    ELECTRIC("2", "电子", "BillMediumEnum_1"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    BillMediumEnum(String value, String name, String resourceId) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each call resolves the name through ResManager in project tmc-cdm-common, keyed by
     * resourceId, with the stored text as default.
     */
    public String getName() {
        return ResManager.loadKDString(name, resourceId, "tmc-cdm-common");
    }
}
