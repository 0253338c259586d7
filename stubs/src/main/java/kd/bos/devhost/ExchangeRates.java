// Stand-in for the host platform: the exchange-rate tables (table id, source and target currency to rate) that the tests fill.
package kd.bos.devhost;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public final class ExchangeRates {
    private static final Map<String, BigDecimal> TABLE = new HashMap<>();

    private ExchangeRates() {
    }

    public static synchronized void reset() {
        TABLE.clear();
    }

    public static synchronized void set(long rateTableId, long sourceCurrency, long targetCurrency, BigDecimal rate) {
        TABLE.put(rateTableId + "|" + sourceCurrency + "|" + targetCurrency, rate);
    }

    /** The rate from source to target in the table, 1 for the same currency, or null when the table has none. */
    public static synchronized BigDecimal get(long rateTableId, long sourceCurrency, long targetCurrency) {
        return sourceCurrency == targetCurrency ? BigDecimal.ONE : TABLE.get(rateTableId + "|" + sourceCurrency + "|" + targetCurrency);
    }
}
