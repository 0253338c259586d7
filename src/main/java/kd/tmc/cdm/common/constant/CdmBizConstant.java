package kd.tmc.cdm.common.constant;

/**
 * <p>票据业务常量</p>
 */
public class CdmBizConstant {
}
