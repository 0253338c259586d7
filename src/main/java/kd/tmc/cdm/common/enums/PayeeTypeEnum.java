/*
 * Payee types: an organization or other. The BOS_ORG code bos_org is the same string that
 * PayableBillHelp compares with a trade bill's payeetypetext to decide whether the endorsee is the
 * company.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>收款人类型</p>
 */
public enum PayeeTypeEnum {
    BOS_ORG("bos_org", "组织", "PayeeTypeEnum_0"),
    OTHER("other", "其他", "PayeeTypeEnum_1"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    PayeeTypeEnum(String value, String name, String resourceId) {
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
