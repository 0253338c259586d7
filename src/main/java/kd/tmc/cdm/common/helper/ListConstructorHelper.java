package kd.tmc.cdm.common.helper;

/**
 * <p>列表构造助手</p>
 */
public class ListConstructorHelper {
}
