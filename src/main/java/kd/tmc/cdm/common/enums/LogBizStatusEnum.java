/*
 * Bill log business status with a single constant, success. getValue returns the stored code, and
 * getName returns the text loaded under resource key LogBizStatusEnum_0 in tmc-cdm-common, with
 * the Chinese name as the default.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据日志业务状态</p>
 */
public enum LogBizStatusEnum {
    SUCCESS("success", "成功", "LogBizStatusEnum_0"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    LogBizStatusEnum(String value, String name, String resourceId) {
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
