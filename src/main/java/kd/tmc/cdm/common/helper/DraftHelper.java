package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>票据助手</p>
 */
public class DraftHelper {

    /**
     * Fills the sub-bill information of a new draft from its amount: the face amount is the amount; a
     * split draft gets the sub-bills 1 to amount x 100 (one per cent), a draft that is not split gets none.
     */
    public static void setSubBillInfo(DynamicObject draftBill, BigDecimal amount) {
        draftBill.set("supperbillamount", amount);
        boolean split = draftBill.getBoolean("issplit");
        long quantity = split ? amount.multiply(new BigDecimal("100")).longValue() : 0L;
        draftBill.set("subbillstartflag", split ? 1L : 0L);
        draftBill.set("subbillendflag", quantity);
        draftBill.set("subbillquantity", quantity);
        draftBill.set("subbillrange", split ? "1-" + quantity : "0");
    }
}
