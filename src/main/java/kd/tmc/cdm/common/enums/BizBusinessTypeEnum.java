/*
 * Bill-pool operation codes, join and out, with localized names. There is no lookup by code, so
 * callers compare through getValue.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据池业务类型</p>
 */
public enum BizBusinessTypeEnum {
    JOIN("join", "入池", "BizBusinessTypeEnum_0"),
    OUT("out", "出池", "BizBusinessTypeEnum_1");

    private final String value;
    private final String name;
    private final String resourceId;

    BizBusinessTypeEnum(String value, String name, String resourceId) {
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
