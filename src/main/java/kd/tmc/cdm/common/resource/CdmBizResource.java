package kd.tmc.cdm.common.resource;

/**
 * <p>票据业务提示信息</p>
 */
public class CdmBizResource {
}
