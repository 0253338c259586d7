/*
 * Finds the lowest-numbered unused cheque or promissory note in stock for a bill type, account and
 * currency. It scans every matching row and keeps the one with the smallest bill number.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>支票/本票库存助手</p>
 */
public class ChequeHelper {

    /**
     * 票据库存（cdm_chequebook）中该票据类型、账户、币种下最小的可用票号（chequestatus = 0），无则为 null
     */
    public static Object getMinChequeNoBy(String billTypeId, long accountId, long currencyId) {
        QFilter filter = new QFilter("billtype", "=", billTypeId);
        filter.and(new QFilter("accountbank", "=", accountId));
        filter.and(new QFilter("currency", "=", currencyId));
        filter.and(new QFilter("chequestatus", "=", "0"));
        DynamicObject first = null;
        for (DynamicObject row : QueryServiceHelper.query("cdm_chequebook", "id,billno", filter.toArray())) {
            // The strict less-than keeps the earlier row when two numbers compare equal.
            if (first == null || compareNo(row.getString("billno"), first.getString("billno")) < 0) {
                first = row;
            }
        }
        return first == null ? null : first.get("id");
    }

    private static int compareNo(String a, String b) {
        // Two all-digit numbers of different lengths compare by length, so 99 comes before 100.
        // Otherwise plain string order applies, so A10 comes before A9.
        if (a.length() != b.length() && a.matches("\\d+") && b.matches("\\d+")) {
            return Integer.compare(a.length(), b.length());
        }
        return a.compareTo(b);
    }
}
