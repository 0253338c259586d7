package kd.tmc.cdm.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p>担保助手</p>
 */
public class GuaranteeHelper {

    /**
     * 校验票据能否办理保证（取消保证）业务：票据须存在且已审核。可以办理时返回空串，否则返回提示
     */
    public static String validatedGuaranteeTrade(Set<Object> billIds, String receivePayType, String opKey) {
        String entity = ReceivePayTypeEnum.PAYBILL.getValue().equals(receivePayType) ? "cdm_payablebill" : "cdm_receivablebill";
        StringBuilder message = new StringBuilder();
        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
            if (bill == null) {
                message.append(ResManager.loadKDString("请先保存票据。", "GuaranteeHelper_0", "tmc-cdm-common"));
            } else if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                message.append(String.format(ResManager.loadKDString("票据%s未审核，不能办理保证业务。", "GuaranteeHelper_1", "tmc-cdm-common"),
                        bill.getString("billno")));
            }
        }
        return message.toString();
    }
}
