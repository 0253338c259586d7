/*
 * Resets a receivable draft to registered after its electronic transaction failed.
 */
package kd.tmc.cdm.business.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;

/**
 * <p>电票交易回写应收票据</p>
 */
public class ElcDraftBillWriteBackDraftBill {

    /**
     * 电票交易失败（如拒收）后回写应收票据：只处理交易状态为失败的票据，票据回到已登记状态
     */
    public static void validateAndWriteBack(long draftBillId) {
        DynamicObject draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_receivablebill");
        // A missing bill, or any transaction status other than failing, leaves the data untouched.
        if (draftBill == null || !DraftTranStatusEnum.FAILING.getValue().equals(draftBill.getString("draftbilltranstatus"))) {
            return;
        }
        // Only the bill status changes; the failing transaction status stays as it was.
        draftBill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
        SaveServiceHelper.save(new DynamicObject[]{draftBill});
    }
}
