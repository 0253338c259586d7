package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>基础资料助手</p>
 */
public class BaseDataHelper {

    /**
     * 供应商/客户关联的内部业务单元，非内部单位时为 null
     */
    public static DynamicObject getInternalOrg(DynamicObject supplierOrCustomer) {
        if (supplierOrCustomer == null) {
            return null;
        }
        return supplierOrCustomer.getDynamicObject("internal_company");
    }

    /**
     * 组织是否为内部单位：有供应商或客户关联到该组织
     */
    public static boolean isInternalOrg(DynamicObject org) {
        if (org == null) {
            return false;
        }
        QFilter filter = new QFilter("internal_company", "=", org.getPkValue());
        return QueryServiceHelper.exists("bd_supplier", filter.toArray())
                || QueryServiceHelper.exists("bd_customer", filter.toArray());
    }
}
