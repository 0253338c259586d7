/*
 * Draft transaction status codes; only failing is defined. The write-back checks for it before
 * resetting a draft to registered.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据交易状态</p>
 */
public enum DraftTranStatusEnum {
    FAILING("failing", "交易失败", "DraftTranStatusEnum_0"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    DraftTranStatusEnum(String value, String name, String resourceId) {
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
