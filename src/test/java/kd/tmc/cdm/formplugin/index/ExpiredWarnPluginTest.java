/*
 * Exercises the expiry-warning card "cdm_expiredwarn" against six receivable drafts that setUp
 * rebuilds before every test. Each test opens the card, may change the day count or rate table and
 * click refresh, and then reads the listed bill numbers through numbers(). The expected lists pin
 * down the filtering: D's company has no grant, E is endorsed and F has bill status "A", while A,
 * B and C are kept or dropped by their due or pledge-end day.
 */
package kd.tmc.cdm.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.tmc.fbp.common.util.DateUtils;

class ExpiredWarnPluginTest {
    private static final String PERM = "47150e89000000ac";

    @BeforeEach
    void setUp() {
        Host.reset();
        for (long org = 100; org <= 102; org++) {
            Host.record("bos_org", "id", org, "name", "org" + org);
        }
        Host.record("bd_currency", "id", 1L);
        Host.record("bd_currency", "id", 2L);
        Host.record("bd_exratetable", "id", 5L);
        Host.record("cas_cashmgtinit", "org", 100L, "exratetable", 5L, "standardcurrency", 1L);
        // Rate table 5 turns currency 2 into currency 1 at 7, so draft A's 10 becomes 70 in the
        // report currency.
        Host.exchangeRate(5L, 2L, 1L, new BigDecimal("7"));
        Host.grant(1L, "cdm", "cdm_receivablebill", PERM, 100L);
        // Draft B of company 101 is still listed, and only this payable-bill grant names company
        // 101.
        Host.grant(1L, "cdm", "cdm_payablebill", PERM, 101L);
        draft("A", 100L, "registered", "C", 5, null, 2L, "10");
        draft("B", 101L, "collocated", "C", 20, null, 1L, "20");
        // C expires in 100 days but its pledge ends in 3, which is why it is listed even when the
        // day count is 10.
        draft("C", 100L, "pledged", "C", 100, 3, 1L, "50");
        draft("D", 102L, "registered", "C", 1, null, 1L, "1");
        draft("E", 100L, "endorsed", "C", 1, null, 1L, "1");
        draft("F", 100L, "registered", "A", 1, null, 1L, "1");
    }

    /**
     * Day offsets count from now; a null pledgeEndIn leaves the pledge end date empty.
     */
    private void draft(String no, long org, String status, String billStatus, int expireIn, Integer pledgeEndIn, long currency, String amount) {
        Host.record("cdm_receivablebill", "draftbillno", no, "company", org, "draftbillstatus", status, "billstatus", billStatus,
                "rptype", "receivebill", "draftbillexpiredate", DateUtils.getNextDay(new Date(), expireIn), "currency", currency,
                "pledgeenddate", pledgeEndIn == null ? null : DateUtils.getNextDay(new Date(), pledgeEndIn),
                "amount", new BigDecimal(amount), "istransfer", true);
    }

    private static List<String> numbers(FormView card) {
        return card.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billnumber")).collect(Collectors.toList());
    }

    @Test
    void opensWithCashSetupDefaultsAndListsDraftsDueWithinDays() {
        FormView card = Host.open("cdm_expiredwarn");
        assertEquals(5L, ((DynamicObject) card.getModel().getValue("ratetable")).getPkValue());
        assertEquals(1L, ((DynamicObject) card.getModel().getValue("reportcurrency")).getPkValue());
        assertEquals(Arrays.asList("A", "B", "C"), numbers(card));
        DynamicObject a = card.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(100L, a.getDynamicObject("org").getPkValue());
        assertEquals("registered", a.getString("billstatus"));
        assertEquals("receivebill", a.getString("type"));
        assertTrue(a.getBoolean("cangive"));
        assertEquals(0, new BigDecimal("70").compareTo(a.getBigDecimal("amountofreportcur")));
        assertEquals(0, new BigDecimal("50").compareTo(card.getModel().getEntryRowEntity("entryentity", 2).getBigDecimal("amountofreportcur")));
    }

    @Test
    void refreshButtonRereadsWithEnteredDays() {
        FormView card = Host.open("cdm_expiredwarn");
        // At 10 days B, due in 20, drops out, while A and C stay.
        card.setValue("day", 10);
        card.click("freshbutton");
        assertEquals(Arrays.asList("A", "C"), numbers(card));
        // Zero days is refused with a prompt and the list is emptied, not kept from the last
        // refresh.
        card.setValue("day", 0);
        card.click("freshbutton");
        assertEquals("请输入到期天数。", card.lastMessage());
        assertTrue(numbers(card).isEmpty());
    }

    @Test
    void rateTableAndReportCurrencyAreRequired() {
        // Company 200 has no cash-management setup, so no rate table or report currency is
        // defaulted.
        Host.login(1L, "admin", 200L);
        FormView card = Host.open("cdm_expiredwarn");
        assertEquals("汇率表不能为空。", card.lastMessage());
        assertTrue(numbers(card).isEmpty());
        card.setValue("ratetable", 5L);
        card.click("freshbutton");
        assertEquals("报告币种不能为空。", card.lastMessage());
        assertTrue(numbers(card).isEmpty());
    }
}
