package kd.tmc.cdm.common.bean;

/**
 * <p>授信额度选择结果</p>
 */
public class CreditLimitF7ResBean {
}
