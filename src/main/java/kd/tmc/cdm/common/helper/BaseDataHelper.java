package kd.tmc.cdm.common.helper;

/**
 * <p>基础资料助手</p>
 */
public class BaseDataHelper {
}
