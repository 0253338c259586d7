/*
 * Trade-bill helpers. One links trade bills to cashier bills for tracking; the other collects
 * sub-bill ranges from trade bill entries for given drafts. Both query by id lists and show or
 * return plain query rows, not full entities.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>交易单助手</p>
 */
public class TradeBillHelper {
    /**
     * 联查核销：付款方向查付款单，收款方向查收款单，按来源单据关联业务单据
     */
    public static void trackWriteOff(IFormView view, String entityName, boolean isPay, List<Long> billIds) {
        String writeOffEntity = isPay ? "cas_paybill" : "cas_recbill";
        // Cashier bills are matched by source bill type and id, so entityName must be the trade
        // bill's entity number.
        QFilter filter = new QFilter("sourcebilltype", "=", entityName).and(new QFilter("sourcebillid", "in", billIds));
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject bill : QueryServiceHelper.query(writeOffEntity, "id", filter.toArray())) {
            ids.add(bill.getLong("id"));
        }
        List<Tuple<String, List<Long>>> tuples = new ArrayList<>(1);
        // The single tuple is handed to the tracking view even when ids is empty.
        tuples.add(new Tuple<>(writeOffEntity, ids));
        TmcBotpHelper.showTrackParameter(tuples, view);
    }

    /**
     * 业务处理单分录中维护了子票区间的记录，键为 业务处理单id_票据id
     */
    public static Map<String, DynamicObject> getTradeBillIdAndSubBillMap(Set<Long> draftBillIds, Set<Long> tradeBillIds) {
        Map<String, DynamicObject> result = new HashMap<>(8);
        // The query flattens entries, giving one row per entry that carries the header id. A row
        // is kept only for a requested draft with a non-empty range.
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_drafttradebill",
                "id,entrys.draftbill as draftbill,entrys.subbillquantity as subbillquantity,entrys.subbillstartflag as subbillstartflag,"
                        + "entrys.subbillendflag as subbillendflag,entrys.subbillrange as subbillrange",
                new QFilter[]{new QFilter("id", "in", tradeBillIds)});
        for (DynamicObject row : rows) {
            if (draftBillIds.contains(row.getLong("draftbill")) && EmptyUtil.isNoEmpty(row.getString("subbillrange"))) {
                // Example key: 1001_2002. A second entry for the same trade bill and draft
                // replaces the first.
                result.put(row.getLong("id") + "_" + row.getLong("draftbill"), row);
            }
        }
        return result;
    }
}
