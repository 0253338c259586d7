/*
 * Checks that the payable-bill apply list keeps the filtered company ids in its page cache under
 * one key. It stores the default company on opening, then the companies from a search on company
 * name, and a later search without that filter leaves them in place.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;

class PayableApplyBillListTest {
    private static final String KEY = "__KEY_FILTERORGS_";
    private FormView list;

    @BeforeEach
    void setUp() {
        Host.reset();
        list = Host.openList("cdm_payablebill_ap_manual");
    }

    @Test
    void defaultCompaniesAreCachedOnOpen() {
        assertEquals("[100]", list.getPageCache().get(KEY));
    }

    @Test
    void searchedCompaniesReplaceDefaultsAndOutliveLaterSearches() {
        // The id list mixes a Long and a String, yet the cached text lists both as plain numbers.
        list.search(Collections.singletonMap("company.name", Arrays.asList(11L, "12")));
        assertEquals("[11,12]", list.getPageCache().get(KEY));
        list.search(Collections.singletonMap("billstatus", Arrays.asList("A")));
        assertEquals("[11,12]", list.getPageCache().get(KEY));
    }
}
