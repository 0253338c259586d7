/*
 * Query categories for electronic drafts: reply for drafts awaiting signature and hold for drafts
 * in hand. The detail query task sends reply results to sign-deal bills and any other value to
 * received-draft records.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>电票查询类别</p>
 */
public enum EleDraftExistCatEnum {
    REPLY("reply", "待签收", "EleDraftExistCatEnum_0"),
    HOLD("hold", "在手", "EleDraftExistCatEnum_1"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    EleDraftExistCatEnum(String value, String name, String resourceId) {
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
