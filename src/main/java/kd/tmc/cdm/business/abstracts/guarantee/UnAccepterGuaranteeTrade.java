/*
 * Cancel-accepter kind: filters on the accepter company for successful, uncancelled guarantees and
 * locks the receive/pay type.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

/**
 * <p>取消承兑人保贴</p>
 */
public class UnAccepterGuaranteeTrade extends AbstractGuaranteeTrade {
    @Override
    protected boolean isCancel() {
        return true;
    }

    @Override
    protected boolean isAccepter() {
        return true;
    }
}
