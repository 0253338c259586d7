/*
 * Bill-pool type codes; only the bank pool is defined, and it has no display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * <p>票据池类型</p>
 */
public enum BillPoolTypeEnum {
    BANK("bank");

    private final String value;

    BillPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
