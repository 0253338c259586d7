// Replacement for the treasury base library: a plain stand-in for the credit system; credit usage lives in cfm_credituse.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreditLimitServiceHelper {
    /** Sets the amount of the bill's unreleased credit usage records (isrelease "0") to the given amount. */
    public static void updateCreditLimitUse(String entityName, Long billId, BigDecimal amount, boolean isUpdate) {
        QFilter filter = new QFilter("sourcebillid", "=", billId).and(new QFilter("isrelease", "=", "0"));
        DynamicObject[] uses = BusinessDataServiceHelper.load("cfm_credituse", "id,realamt", filter.toArray());
        for (DynamicObject use : uses) {
            use.set("realamt", amount);
        }
        SaveServiceHelper.save(uses);
    }
}
