/*
 * Flag that tells a new-generation draft, code "1", from an original electronic draft, code "0",
 * with localized names for display.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>是否新一代票据</p>
 */
public enum EleDraftIsNewECDS {
    NEW("1", "新一代票据", "EleDraftIsNewECDS_0"),
    OLD("0", "原电票", "EleDraftIsNewECDS_1"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    EleDraftIsNewECDS(String value, String name, String resourceId) {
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
