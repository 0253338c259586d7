/*
 * Plain guarantee kind, also the factory's fallback: filters on the company and keeps the credit
 * fields visible.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

/**
 * <p>保贴</p>
 */
public class GuaranteeTrade extends AbstractGuaranteeTrade {
    @Override
    protected boolean isCancel() {
        return false;
    }

    @Override
    protected boolean isAccepter() {
        return false;
    }
}
