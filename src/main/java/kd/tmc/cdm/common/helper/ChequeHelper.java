package kd.tmc.cdm.common.helper;

/**
 * <p>支票助手</p>
 */
public class ChequeHelper {
}
