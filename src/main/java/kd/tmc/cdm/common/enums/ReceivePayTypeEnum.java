/*
 * Receive or pay direction of a draft. GuaranteeHelper treats only the PAYBILL code paybill as
 * payable and maps every other value, null included, to the receivable bill entity.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>收付类型</p>
 */
public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill", "应收票据", "ReceivePayTypeEnum_0"),
    PAYBILL("paybill", "应付票据", "ReceivePayTypeEnum_1"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    ReceivePayTypeEnum(String value, String name, String resourceId) {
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
