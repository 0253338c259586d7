package kd.tmc.cdm.common.helper;

/**
 * <p>担保助手</p>
 */
public class GuaranteeHelper {
}
