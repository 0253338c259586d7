package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p>担保助手</p>
 */
public class GuaranteeHelper {

    /**
     * 校验票据能否做保贴（guarantee、accepterguarantee）或撤销保贴（unguarantee、unaccepterguarantee）：
     * 保贴要求票据已审核且还有未保贴的金额；撤销保贴要求票据有保贴成功且未撤销的保贴记录。
     *
     * @return 不能操作时的提示，可以操作时为空
     */
    public static String validatedGuaranteeTrade(Set<Object> draftIds, String rpType, String opKey) {
        String entity = ReceivePayTypeEnum.PAYBILL.getValue().equals(rpType) ? "cdm_payablebill" : "cdm_receivablebill";
        DynamicObject[] drafts = BusinessDataServiceHelper.load(entity,
                "id,draftbillno,billstatus,amount,guarantinfo.g_billamt,guarantinfo.g_guarantsuccess,guarantinfo.g_isunguarantee",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        boolean isCancel = opKey.startsWith("un");
        List<String> unAuditNos = new ArrayList<>();
        List<String> wrongNos = new ArrayList<>();
        for (DynamicObject draft : drafts) {
            if (!BillStatusEnum.AUDIT.getValue().equals(draft.getString("billstatus"))) {
                unAuditNos.add(draft.getString("draftbillno"));
                continue;
            }
            BigDecimal guaranteedAmt = BigDecimal.ZERO;
            boolean hasGuaranteed = false;
            for (DynamicObject info : draft.getDynamicObjectCollection("guarantinfo")) {
                if (!info.getBoolean("g_isunguarantee")) {
                    guaranteedAmt = guaranteedAmt.add(info.getBigDecimal("g_billamt"));
                    hasGuaranteed = hasGuaranteed || info.getBoolean("g_guarantsuccess");
                }
            }
            if (isCancel ? !hasGuaranteed : guaranteedAmt.compareTo(draft.getBigDecimal("amount")) >= 0) {
                wrongNos.add(draft.getString("draftbillno"));
            }
        }
        if (!unAuditNos.isEmpty()) {
            return String.format(ResManager.loadKDString("票据“%s”未审核，不能操作。", "GuaranteeHelper_0", "tmc-cdm-common"),
                    String.join(";", unAuditNos));
        }
        if (!wrongNos.isEmpty()) {
            return isCancel
                    ? String.format(ResManager.loadKDString("票据“%s”没有可撤销的保贴记录。", "GuaranteeHelper_1", "tmc-cdm-common"), String.join(";", wrongNos))
                    : String.format(ResManager.loadKDString("票据“%s”已全额保贴，不能再保贴。", "GuaranteeHelper_2", "tmc-cdm-common"), String.join(";", wrongNos));
        }
        return null;
    }
}
