// Replacement for the treasury base library: the statuses of a bill.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SUBMIT("B"),
    AUDIT("C"),
    DISCARD("D"),
    ;

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
