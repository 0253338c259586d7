package kd.tmc.cdm.common.helper;

/**
 * <p>交易单助手</p>
 */
public class TradeBillHelper {
}
