/*
 * Sign-off opinion on a draft, sign or reject. Each constant holds a stored code and a display
 * name that getName localizes through resource keys in the tmc-cdm-common project.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>签收意见</p>
 */
public enum SignOpinionEnum {
    SIGN("sign", "签收", "SignOpinionEnum_0"),
    REJECT("reject", "驳回", "SignOpinionEnum_1"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    SignOpinionEnum(String value, String name, String resourceId) {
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
