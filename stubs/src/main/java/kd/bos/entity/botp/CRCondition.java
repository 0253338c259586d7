// Stand-in for the host platform: a condition built in the condition dialog, read from the dialog's JSON.
package kd.bos.entity.botp;

public class CRCondition {
    /** The condition as an expression over the entity's fields. */
    private String expression;
    /** The condition as readable text. */
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
