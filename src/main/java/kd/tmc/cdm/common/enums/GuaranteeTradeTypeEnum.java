/*
 * Business types for guarantee (保贴) operations, each pairing a stored code with a localized
 * display name. GuaranteeHelper compares an operation key against the two UN_ codes to decide
 * whether a bill must still hold a guarantee that can be cancelled.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>保贴业务分类</p>
 */
public enum GuaranteeTradeTypeEnum {
    GUARANTEE("guarantee", "保贴", "GuaranteeTradeTypeEnum_0"),
    UN_GUARANTEE("unguarantee", "取消保贴", "GuaranteeTradeTypeEnum_1"),
    ACCEPTERGUARANTEE("accepterguarantee", "承兑人保贴", "GuaranteeTradeTypeEnum_2"),
    UN_ACCEPTERGUARANTEE("unaccepterguarantee", "取消承兑人保贴", "GuaranteeTradeTypeEnum_3"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    GuaranteeTradeTypeEnum(String value, String name, String resourceId) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Loads the text under resourceId from the tmc-cdm-common project, with the Chinese name
        // as the default.
        return ResManager.loadKDString(name, resourceId, "tmc-cdm-common");
    }
}
