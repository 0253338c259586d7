// Stand-in for the host platform: the total of one list column over all rows the list's filter finds.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private final String fieldName;
    private final NumberPrecision numberPrecision = new NumberPrecision();

    public SummaryResult(String fieldName, BigDecimal result) {
        this.fieldName = fieldName;
        numberPrecision.setResult(result);
    }

    public String getFieldName() {
        return fieldName;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    /** The value of a summary and its precision. */
    public static class NumberPrecision {
        private BigDecimal result;

        public BigDecimal getResult() {
            return result;
        }

        public void setResult(BigDecimal result) {
            this.result = result;
        }
    }
}
