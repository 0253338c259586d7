// Replacement for the treasury base library.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.devhost.ExchangeRates;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;

/**
 * <p>TmcBusinessBaseHelper</p>
 */
public class TmcBusinessBaseHelper {
    /** The rate of each source currency into the target currency in the rate table (1 for the target itself). */
    public static Map<Long, BigDecimal> getExChangeMapByTable(long rateTableId, List<Long> srcCurrencyIds, long targetCurrencyId, Date date) {
        Map<Long, BigDecimal> rates = new HashMap<>();
        for (Long currencyId : srcCurrencyIds) {
            if (currencyId != null) {
                rates.put(currencyId, ExchangeRates.get(rateTableId, currencyId, targetCurrencyId));
            }
        }
        return rates;
    }

    /** The org's base currency (bos_org.basecurrency), or null. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject org = DataStore.load("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
