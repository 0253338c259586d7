package kd.tmc.cdm.common.helper;

/**
 * <p>票据公共助手</p>
 */
public class CdmCommonHelper {
}
