package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/**
 * <p>交易单助手</p>
 */
public class TradeBillHelper {
    /**
     * 联查核销：付款方向查付款单，收款方向查收款单，按来源单据关联业务单据
     */
    public static void trackWriteOff(IFormView view, String entityName, boolean isPay, List<Long> billIds) {
        String writeOffEntity = isPay ? "cas_paybill" : "cas_recbill";
        QFilter filter = new QFilter("sourcebilltype", "=", entityName).and(new QFilter("sourcebillid", "in", billIds));
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject bill : QueryServiceHelper.query(writeOffEntity, "id", filter.toArray())) {
            ids.add(bill.getLong("id"));
        }
        List<Tuple<String, List<Long>>> tuples = new ArrayList<>(1);
        tuples.add(new Tuple<>(writeOffEntity, ids));
        TmcBotpHelper.showTrackParameter(tuples, view);
    }
}
