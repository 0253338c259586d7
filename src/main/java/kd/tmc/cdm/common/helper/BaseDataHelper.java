/*
 * Base-data helpers for suppliers and customers that are linked to internal organizations through
 * their internal_company field, plus a visibility filter that narrows a partner list to what an
 * organization may use. Lookups go through QueryServiceHelper and the base-data cache, and nothing
 * is written.
 */
package kd.tmc.cdm.common.helper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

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
        // The same filter serves both queries. Suppliers are checked first, and customers are
        // checked only when no supplier matches.
        QFilter filter = new QFilter("internal_company", "=", org.getPkValue());
        return QueryServiceHelper.exists("bd_supplier", filter.toArray())
                || QueryServiceHelper.exists("bd_customer", filter.toArray());
    }

    /**
     * 按组织过滤客商：只保留该组织可见（可用）的供应商/客户，顺序不变；一个都不可用时报错
     */
    public static List<DynamicObject> checkCustomerOrSupplyAuthByBatchName(String appNumber, String entityName,
                                                                          List<DynamicObject> partners, long orgId) {
        List<Object> ids = partners.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // The cache query returns, as a map keyed by id, the subset of ids that orgId can see, so
        // each partner is tested by its primary key.
        Map<Object, DynamicObject> visible = BaseDataServiceHelper.queryBaseDataFromCache(entityName, orgId,
                new QFilter("id", "in", ids), "id");
        List<DynamicObject> permitted = partners.stream().filter(p -> visible.containsKey(p.getPkValue())).collect(Collectors.toList());
        if (permitted.isEmpty()) {
            // The message names every partner passed in, joined with 、, because none of them was
            // usable.
            throw new KDBizException(String.format(ResManager.loadKDString("没有“%s”的使用权限。", "BaseDataHelper_0", "tmc-cdm-common"),
                    partners.stream().map(p -> p.getString("name")).collect(Collectors.joining("、"))));
        }
        return permitted;
    }
}
