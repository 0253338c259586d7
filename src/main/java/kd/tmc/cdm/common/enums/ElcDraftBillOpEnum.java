/*
 * Electronic-draft operation codes with localized names; only one operation, cancelling a
 * prompt-accept or prompt-receive, is defined.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>电票操作</p>
 */
public enum ElcDraftBillOpEnum {
    REMITCANCLE("remitcancle", "提示承兑/收票取消", "ElcDraftBillOpEnum_0"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    ElcDraftBillOpEnum(String value, String name, String resourceId) {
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
