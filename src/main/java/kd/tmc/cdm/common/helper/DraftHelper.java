package kd.tmc.cdm.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p>票据助手</p>
 */
public class DraftHelper {

    /**
     * 票据能否退票：每张票据都已审核且处于“已登记”状态（仍在手中）。
     *
     * @param draftIds  票据id
     * @param isPayBill true 为应付票据，false 为应收票据
     */
    public static boolean isRefund(Object[] draftIds, boolean isPayBill) {
        if (draftIds == null || draftIds.length == 0) {
            return false;
        }
        String entity = isPayBill ? "cdm_payablebill" : "cdm_receivablebill";
        DynamicObject[] drafts = BusinessDataServiceHelper.load(entity, "id,billstatus,draftbillstatus",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        if (drafts.length != draftIds.length) {
            return false;
        }
        for (DynamicObject draft : drafts) {
            if (!BillStatusEnum.AUDIT.getValue().equals(draft.getString("billstatus"))
                    || !DraftBillStatusEnum.REGISTERED.getValue().equals(draft.getString("draftbillstatus"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询票据下游的出纳单据（由票据生成，来源单据为票据），并把列表参数设为这些单据的列表。
     *
     * @param draftIds  票据id
     * @param rpType    收付类型：receivebill 应收票据，paybill 应付票据
     * @param casEntity 出纳单据：cas_paybill 付款单，cas_recbill 收款单
     * @param parameter 要显示的列表参数
     * @return 出纳单据id，没有时为空
     */
    public static Set<Long> getCasBillId(Object[] draftIds, String rpType, String casEntity, ListShowParameter parameter) {
        String draftEntity = ReceivePayTypeEnum.PAYBILL.getValue().equals(rpType) ? "cdm_payablebill" : "cdm_receivablebill";
        DynamicObjectCollection casBills = QueryServiceHelper.query(casEntity, "id",
                new QFilter[]{new QFilter("sourcebilltype", "=", draftEntity), new QFilter("sourcebillid", "in", draftIds)});
        Set<Long> casBillIds = casBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        parameter.setFormId("bos_list");
        parameter.setBillFormId(casEntity);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", casBillIds));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return casBillIds;
    }
}
