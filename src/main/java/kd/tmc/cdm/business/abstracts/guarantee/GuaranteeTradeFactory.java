/*
 * Maps a business-type code to its guarantee kind by testing three enum codes in turn; anything
 * else yields GuaranteeTrade.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;

/**
 * <p>按业务分类取保贴业务；未选或未知的业务分类按保贴处理</p>
 */
public class GuaranteeTradeFactory {
    /**
     * Each call builds a new instance; the kinds hold no state, so the result can be discarded
     * after use.
     */
    public static AbstractGuaranteeTrade getGuaranteeTradeType(String bizType) {
        if (GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue().equals(bizType)) {
            return new UnGuaranteeTrade();
        }
        if (GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue().equals(bizType)) {
            return new AccepterGuaranteeTrade();
        }
        if (GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue().equals(bizType)) {
            return new UnAccepterGuaranteeTrade();
        }
        return new GuaranteeTrade();
    }
}
