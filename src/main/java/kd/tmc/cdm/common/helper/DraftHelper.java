package kd.tmc.cdm.common.helper;

/**
 * <p>票据助手</p>
 */
public class DraftHelper {
}
