/*
 * Checks a discount trade bill's entered interest against a trial calculation made from the drafts
 * on its entries, using a 360-day year.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>业务处理单金额助手</p>
 */
public class TradeBillAmountHelper {
    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal("360");
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 实付贴现利息与贴现试算结果一致时返回true
     * 试算利息 = Σ 票面金额 × 贴现年利率(%) × 贴现天数(贴现日至到期日) / 360，保留两位小数
     */
    public static boolean notConfirmDisounctInterest(DynamicObject tradeBill) {
        BigDecimal rate = tradeBill.getBigDecimal("rate");
        Date discountDate = tradeBill.getDate("bizdate");
        BigDecimal trialInterest = BigDecimal.ZERO;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft == null || discountDate == null || draft.getDate("draftbillexpiredate") == null) {
                continue;
            }
            // Counts whole days between the discount date and expiry, truncated. An expiry before
            // the discount date gives negative days.
            long days = TimeUnit.MILLISECONDS.toDays(draft.getDate("draftbillexpiredate").getTime() - discountDate.getTime());
            // Each entry is divided to 10 decimals, and rounding to cents happens only on the
            // total. Entries that lack a draft or a date add nothing. Example: 100000 at 3.6% for
            // 90 days gives 900.00.
            trialInterest = trialInterest.add(draft.getBigDecimal("amount").multiply(rate).multiply(BigDecimal.valueOf(days))
                    .divide(HUNDRED.multiply(DAYS_OF_YEAR), 10, RoundingMode.HALF_UP));
        }
        trialInterest = trialInterest.setScale(2, RoundingMode.HALF_UP);
        // compareTo ignores scale, so 900 and 900.00 match.
        return trialInterest.compareTo(tradeBill.getBigDecimal("interest")) == 0;
    }
}
