/*
 * Guarantee checks over drafts. One method validates a batch before a guarantee or cancellation;
 * the other sums the transfer amount that other guarantee bills already hold on a receivable
 * draft. Both read the draft's guarantinfo entry rows, loading one draft at a time.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p>担保助手</p>
 */
public class GuaranteeHelper {

    /**
     * 校验票据能否办理保证（取消保证）业务：票据须存在且已审核，取消保证时还须有保证成功且未取消的保证信息。可以办理时返回空串，否则返回提示
     */
    public static String validatedGuaranteeTrade(Set<Object> billIds, String receivePayType, String opKey) {
        String entity = ReceivePayTypeEnum.PAYBILL.getValue().equals(receivePayType) ? "cdm_payablebill" : "cdm_receivablebill";
        StringBuilder message = new StringBuilder();
        // Only the first failing check is reported for each bill. The cancellation check applies
        // only when opKey is unguarantee or unaccepterguarantee, and a row counts as cancellable
        // when g_guarantsuccess is true and g_unguaranteeid is empty.
        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
            if (bill == null) {
                message.append(ResManager.loadKDString("请先保存票据。", "GuaranteeHelper_0", "tmc-cdm-common"));
            } else if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                message.append(String.format(ResManager.loadKDString("票据%s未审核，不能办理保证业务。", "GuaranteeHelper_1", "tmc-cdm-common"),
                        bill.getString("billno")));
            } else if ((GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue().equals(opKey) || GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue().equals(opKey))
                    && bill.getDynamicObjectCollection("guarantinfo").stream().noneMatch(info -> info.getBoolean("g_guarantsuccess") && info.getDynamicObject("g_unguaranteeid") == null)) {
                message.append(String.format(ResManager.loadKDString("票据%s没有可取消的保证，不能办理取消保证业务。", "GuaranteeHelper_2", "tmc-cdm-common"),
                        bill.getString("billno")));
            }
        }
        // Messages for every failing bill are appended back to back with no separator. An empty id
        // set yields an empty string.
        return message.toString();
    }

    /**
     * 票据已被其他保贴单占用的转让金额：未取消的保贴信息中，除当前保贴单外的转让金额合计
     */
    public static BigDecimal getCanScanBillAmount(Object draftId, Long guaranteeBillId) {
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        BigDecimal heldAmount = BigDecimal.ZERO;
        if (draft == null) {
            return heldAmount;
        }
        for (DynamicObject info : draft.getDynamicObjectCollection("guarantinfo")) {
            DynamicObject guarantee = info.getDynamicObject("g_guaranteeid");
            // Example: rows held by bills 7 (100), 8 (50, cancelled) and 9 (30) with
            // guaranteeBillId 7 sum to 30. A null guaranteeBillId excludes no row, and rows
            // without a guarantee bill are ignored.
            if (!info.getBoolean("g_isunguarantee") && guarantee != null && !guarantee.getPkValue().equals(guaranteeBillId)) {
                heldAmount = heldAmount.add(info.getBigDecimal("g_billamt"));
            }
        }
        return heldAmount;
    }
}
