/*
 * Cancel kind: filters on the company for successful, uncancelled guarantees and shows the
 * original guarantee fields.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

/**
 * <p>取消保贴</p>
 */
public class UnGuaranteeTrade extends AbstractGuaranteeTrade {
    @Override
    protected boolean isCancel() {
        return true;
    }

    @Override
    protected boolean isAccepter() {
        return false;
    }
}
