/*
 * Business types for draft allocation: the destination side, the source side and the allocation
 * itself, each with a code and a localized name.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据调拨业务类型</p>
 */
public enum DraftAllocateBizTypeEnum {
    ALLOCATE_DOWN("allocatedown", "调拨去向", "DraftAllocateBizTypeEnum_0"),
    ALLOCATE_UP("allocateup", "调拨来源", "DraftAllocateBizTypeEnum_1"),
    ALLOCATE("allocate", "票据调拨", "DraftAllocateBizTypeEnum_2");

    private final String value;
    private final String name;
    private final String resourceId;

    DraftAllocateBizTypeEnum(String value, String name, String resourceId) {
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
