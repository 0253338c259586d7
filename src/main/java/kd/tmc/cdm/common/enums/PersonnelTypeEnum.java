/*
 * Counterparty types. Every code except OTHER's equals an entity number (bos_org, bd_supplier,
 * bd_customer, bos_user), and bd_supplier and bd_customer are the entities that BaseDataHelper
 * queries. getName loads localized text by resource key from tmc-cdm-common.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>往来人员类型</p>
 */
public enum PersonnelTypeEnum {
    BOS_ORG("bos_org", "组织", "PersonnelTypeEnum_0"),
    BD_SUPPLIER("bd_supplier", "供应商", "PersonnelTypeEnum_1"),
    BD_CUSTOMER("bd_customer", "客户", "PersonnelTypeEnum_2"),
    BOS_USER("bos_user", "人员", "PersonnelTypeEnum_3"),
    OTHER("other", "其他", "PersonnelTypeEnum_4"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    PersonnelTypeEnum(String value, String name, String resourceId) {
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
