/*
 * Keys of preset bill-type records for payable and receivable drafts. Payable types use 710001 to
 * 710006 and receivable types 710011 to 710014.
 */
package kd.tmc.cdm.common.constant;

/**
 * <p>票据业务常量</p>
 */
public class CdmBizConstant {
    // 应付票据单据类型（bos_billtype 预置id）
    public static final Long PAYABLEBILL_BANK = 710001L;
    /**
     * Only the payable set has separate electronic entries; the receivable set has one entry per
     * draft kind.
     */
    public static final Long PAYABLEBILL_BANK_ELECT = 710002L;
    public static final Long PAYABLEBILL_BUSINESS = 710003L;
    public static final Long PAYABLEBILL_BUSINESS_ELECT = 710004L;
    public static final Long PAYABLEBILL_CHECK = 710005L;
    public static final Long PAYABLEBILL_PROMISSORY = 710006L;
    // 应收票据单据类型（bos_billtype 预置id）
    public static final Long RECEIVABLEBILL_BANK = 710011L;
    public static final Long RECEIVABLEBILL_BUSINESS = 710012L;
    public static final Long RECEIVABLEBILL_CHECK = 710013L;
    public static final Long RECEIVABLEBILL_PROMISSORY = 710014L;
}
