/*
 * Accepter guarantee kind: filters on the accepter company, shows the credit fields and locks the
 * receive/pay type.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

/**
 * <p>承兑人保贴</p>
 */
public class AccepterGuaranteeTrade extends AbstractGuaranteeTrade {
    @Override
    protected boolean isCancel() {
        return false;
    }

    @Override
    protected boolean isAccepter() {
        return true;
    }
}
