/*
 * Origin of a bill (manual entry, application, cashier, finance company), with a code and a
 * localized name. A static lookup maps a stored code back to its localized name.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>单据来源</p>
 */
public enum SourceEnum {
    HANDREGISTER("handregister", "手工登记", "SourceEnum_0"),
    APPLY("apply", "票据申请", "SourceEnum_1"),
    CAS("cas", "出纳", "SourceEnum_2"),
    IFM("ifm", "财务公司", "SourceEnum_3"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    SourceEnum(String value, String name, String resourceId) {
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

    /**
     * Searches all constants in order. A null or unknown code matches none and yields null, so
     * callers must handle a missing name.
     */
    public static String getName(String value) {
        for (SourceEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
