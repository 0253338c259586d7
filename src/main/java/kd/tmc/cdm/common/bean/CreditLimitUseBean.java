package kd.tmc.cdm.common.bean;

/**
 * <p>授信额度占用</p>
 */
public class CreditLimitUseBean {
}
