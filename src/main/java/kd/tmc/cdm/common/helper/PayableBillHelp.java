package kd.tmc.cdm.common.helper;

/**
 * <p>应付票据助手</p>
 */
public class PayableBillHelp {
}
