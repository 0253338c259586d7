/*
 * Plain holder for the outcome of a credit-limit selection: the chosen limit's id, a target
 * currency id and two amounts. It has no logic; every field starts null until a caller sets it.
 */
package kd.tmc.cdm.common.bean;

import java.math.BigDecimal;

/**
 * <p>授信额度选择结果</p>
 */
public class CreditLimitF7ResBean {
    /**
     * Boxed types let callers tell a value that was never set (null) from zero.
     */
    private Long creditLimitId;
    private BigDecimal realBizAmt;
    private Long targetCurrencyId;
    private BigDecimal exchangeAmt;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }

    public Long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public void setTargetCurrencyId(Long targetCurrencyId) {
        this.targetCurrencyId = targetCurrencyId;
    }

    public BigDecimal getExchangeAmt() {
        return exchangeAmt;
    }

    public void setExchangeAmt(BigDecimal exchangeAmt) {
        this.exchangeAmt = exchangeAmt;
    }
}
