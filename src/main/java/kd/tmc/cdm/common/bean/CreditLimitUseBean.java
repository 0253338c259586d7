/*
 * Adds bill number, credit financing type, source bill id and source type to the fbp
 * CreditLimitUseBean. It has plain getters and setters and no checks.
 */
package kd.tmc.cdm.common.bean;

/**
 * <p>授信额度占用</p>
 */
public class CreditLimitUseBean extends kd.tmc.fbp.common.model.CreditLimitUseBean {
    /**
     * Pinned so Java serialization does not rely on a computed version that changes whenever
     * fields change.
     */
    private static final long serialVersionUID = 1L;
    private String billNo;
    private String creditFinType;
    private Long sourceBillId;
    private String sourceType;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
