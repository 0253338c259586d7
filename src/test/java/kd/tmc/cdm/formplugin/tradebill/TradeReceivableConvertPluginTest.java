/*
 * Tests the conversion rule named in RULE, which turns a draft trade bill into receivable bills,
 * by running Conversion.convert against records seeded in Host. setUp seeds orgs, banks, financial
 * institutions, accounts, bill types, a bill pool and two drafts. trade builds and saves a trade
 * bill whose single entry points at one draft, and convert runs the rule and keeps its first
 * result. Each test builds trade bills this way, sometimes edits them after saving, then checks
 * fields of the converted receivables.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.Conversion;
import kd.bos.devhost.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TradeReceivableConvertPluginTest {
    private static final String RULE = "cdm_drafttradebill_receivable";

    @BeforeEach
    void setUp() {
        // Reset comes before the records below so that each test seeds the same ids again from the
        // start.
        Host.reset();
        Host.record("bos_org", "id", 100L, "name", "org100");
        Host.record("bos_org", "id", 200L, "name", "org200");
        Host.record("bd_bebank", "id", 41L);
        Host.record("bd_bebank", "id", 42L);
        Host.record("bd_finorginfo", "id", 45L, "bebank", 41L);
        Host.record("bd_finorginfo", "id", 46L, "bebank", 42L);
        // Accounts 51 and 52 share number 6222 but sit at banks 46 and 45, which map to bebank 42
        // and 41. A trade with bank 41 and number 6222 is therefore expected to resolve to account
        // 52.
        Host.record("bd_accountbanks", "id", 51L, "bankaccountnumber", "6222", "bank", 46L);
        Host.record("bd_accountbanks", "id", 52L, "bankaccountnumber", "6222", "bank", 45L);
        Host.record("bd_accountbanks", "id", 53L, "bankaccountnumber", "7000", "bank", 45L);
        // Draft 31 uses type 21 (bank) and draft 32 uses type 22 (business); the tests expect bill
        // types 710011 and 710012 for them, and the loop below records 710011 to 710014 so those
        // references exist.
        Host.record("cdm_billtype", "id", 21L, "settlementtype", "bank");
        Host.record("cdm_billtype", "id", 22L, "settlementtype", "business");
        for (long id = 710011L; id <= 710014L; id++) {
            Host.record("bos_billtype", "id", id);
        }
        Host.record("cdm_billpool", "id", 95L);
        // Draft 31 is split with amount 12.34 and start flag 5, so the split test expects quantity
        // 1234 (the amount times 100), end flag 5 + 1234 - 1 = 1238 and range "5-1238". Its pool
        // values are expected to be dropped on the receivable.
        DynamicObject draft = Host.record("cdm_receivablebill", "id", 31L, "draftbilltype", 21L, "amount", "12.34",
                "supperbillamount", "500", "accepterbebank", 42L, "eledraftstatus", "030001", "accepterbank", "Bank A",
                "istransfer", true, "billpool", 95L, "isinpool", true, "issplit", true, "subbillstartflag", 5L);
        // Two history rows, which the endorsement test expects to come through first, with seq 1
        // and 2.
        for (String name : new String[]{"first", "second"}) {
            draft.getDynamicObjectCollection("endorseentry").addNew().set("opponentname", name);
        }
        // Saved after the rows are added so that later loads of draft 31 carry its history.
        SaveServiceHelper.save(new DynamicObject[]{draft});
        // Draft 32 has no bank, no split and no history, giving the plain cases.
        Host.record("cdm_receivablebill", "id", 32L, "draftbilltype", 22L, "amount", "100");
    }

    /**
     * Values are name/value pairs for the trade bill; the company is always org 100, which is why
     * the tests expect "org100" as initiator and 100 as the fallback company.
     */
    private static long trade(long draft, Object... values) {
        DynamicObject bill = Host.record("cdm_drafttradebill", values);
        bill.set("company", BusinessDataServiceHelper.loadSingle(100L, "bos_org"));
        DynamicObject entry = bill.getDynamicObjectCollection("entrys").addNew();
        entry.set("draftbill", BusinessDataServiceHelper.loadSingle(draft, "cdm_receivablebill"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return (Long) bill.getPkValue();
    }

    /**
     * A null autoAllocation passes no variable map at all; any other value is passed as the single
     * variable "autoallocation". Only the first receivable is returned.
     */
    private static DynamicObject convert(long tradeId, String autoAllocation) {
        return Conversion.convert(RULE, autoAllocation == null ? null
                : Collections.singletonMap("autoallocation", autoAllocation), tradeId)[0];
    }

    @Test
    void endorsementToOwnOrgGivesReceivableWithDraftDetailsAndHistory() {
        // The endorsee is org 200, so the receivable is expected to belong to 200. Bank 41 with
        // number 6222 is expected to pick account 52 over the given bankaccount 53.
        long id = trade(31L, "tradetype", "endorse", "payeetypetext", "bos_org", "beendorsor", 200L, "bank", 41L,
                "bankacct", "6222", "bankaccount", 53L, "bizfinishdate", "2024-03-20");
        DynamicObject rec = convert(id, null);
        assertEquals(200L, rec.getDynamicObject("company").getPkValue());
        assertEquals(52L, rec.getDynamicObject("bankaccount").getPkValue());
        assertEquals(710011L, rec.getDynamicObject("billtype").getPkValue());
        assertEquals(42L, rec.getDynamicObject("accepterbebank").getPkValue());
        assertEquals(0, new BigDecimal("500").compareTo(rec.getBigDecimal("supperbillamount")));
        assertEquals("030001", rec.getString("eledraftstatus"));
        assertEquals("Bank A", rec.getString("accepterbank"));
        assertNull(rec.getDynamicObject("billpool"));
        assertFalse(rec.getBoolean("isinpool"));
        assertFalse(rec.getBoolean("isfromalloc"));

        DynamicObjectCollection history = rec.getDynamicObjectCollection("endorseentry");
        // Two rows copied from the draft plus one row added for this endorsement.
        assertEquals(3, history.size());
        assertEquals(1, history.get(0).getInt("seq"));
        assertEquals(2, history.get(1).getInt("seq"));
        DynamicObject added = history.get(2);
        assertEquals(3, added.getInt("seq"));
        assertEquals("transfer", added.getString("endorsetype"));
        assertTrue(added.getBoolean("endorseistransfer"));
        assertEquals(Date.valueOf("2024-03-20"), added.getDate("signdate"));
        assertEquals("org100", added.getString("initiatorname"));
        assertEquals("org200", added.getString("opponentname"));
    }

    @Test
    void otherEndorseeNoBankAndBusinessDraft() {
        // A payee of type "other" names no org: company stays 100, the given account 53 is kept
        // because no bank or number is given, and the endorsee name comes from beendorsortext.
        long id = trade(32L, "tradetype", "endorse", "payeetypetext", "other", "beendorsortext", "Outside Co",
                "bankaccount", 53L);
        DynamicObject rec = convert(id, null);
        assertEquals(100L, rec.getDynamicObject("company").getPkValue());
        assertEquals(53L, rec.getDynamicObject("bankaccount").getPkValue());
        assertEquals(710012L, rec.getDynamicObject("billtype").getPkValue());
        assertNull(rec.getDynamicObject("accepterbebank"));
        assertEquals("Outside Co", rec.getDynamicObjectCollection("endorseentry").get(0).getString("opponentname"));

        // A discount adds no history row, and draft 32 has none to copy, so the list is empty.
        assertTrue(convert(trade(32L, "tradetype", "discount"), null).getDynamicObjectCollection("endorseentry").isEmpty());
    }

    @Test
    void eachDraftOfTheTradeBillGivesItsOwnReceivable() {
        long id = trade(31L, "tradetype", "discount");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "cdm_drafttradebill");
        // A second entry is added after the first save; the results are expected in entry order,
        // one receivable per draft.
        bill.getDynamicObjectCollection("entrys").addNew().set("draftbill", BusinessDataServiceHelper.loadSingle(32L, "cdm_receivablebill"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject[] recs = Conversion.convert(RULE, null, id);
        assertEquals(2, recs.length);
        assertEquals(31L, recs[0].getDynamicObject("sourcedraft").getPkValue());
        assertEquals(710011L, recs[0].getDynamicObject("billtype").getPkValue());
        assertEquals(32L, recs[1].getDynamicObject("sourcedraft").getPkValue());
        assertEquals(710012L, recs[1].getDynamicObject("billtype").getPkValue());
        assertEquals(0, new BigDecimal("100").compareTo(recs[1].getBigDecimal("amount")));
    }

    @Test
    void splitDraftTakesSubBillRangeFromAmountOrFromTheTradeEntry() {
        // With no sub-bill values on the entry, they are derived from draft 31 as traced in setUp.
        DynamicObject rec = convert(trade(31L, "tradetype", "discount"), null);
        assertEquals(1234L, rec.getLong("subbillquantity"));
        assertEquals(1238L, rec.getLong("subbillendflag"));
        assertEquals("5-1238", rec.getString("subbillrange"));

        long id = trade(31L, "tradetype", "discount");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "cdm_drafttradebill");
        DynamicObject entry = bill.getDynamicObjectCollection("entrys").get(0);
        // Values set on the trade entry are expected to win over the derived ones: 600 and 11 here
        // instead of 1234 and 5.
        entry.set("subbillquantity", 600L);
        entry.set("subbillstartflag", 11L);
        entry.set("subbillendflag", 610L);
        entry.set("subbillrange", "11-610");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        rec = convert(id, null);
        assertEquals(600L, rec.getLong("subbillquantity"));
        assertEquals(11L, rec.getLong("subbillstartflag"));
        assertEquals("11-610", rec.getString("subbillrange"));
    }

    @Test
    void autoAllocationLinksTradeAndPayBillOfTheSameOrg() {
        // Allocation 91 points at pay bill 92, whose org 200 matches the endorsee of the trade
        // below.
        Host.record("cdm_draftallocation", "id", 91L, "sourcebillid", 92L);
        Host.record("cas_paybill", "id", 92L, "org", 200L);
        long id = trade(31L, "tradetype", "endorse", "payeetypetext", "bos_org", "beendorsor", 200L,
                "source", "cdm-draftallocate", "sourcebillid", 91L);
        // Only lowercase "y" counts; the check with "Y" below expects no allocation link.
        DynamicObject rec = convert(id, "y");
        assertTrue(rec.getBoolean("isfromalloc"));
        assertEquals(id, rec.getLong("innerendorsetradeid"));
        assertEquals(92L, rec.getLong("innerendorsecaspayid"));

        assertFalse(convert(id, "Y").getBoolean("isfromalloc"));
        // With an "other" payee there is no org to match pay bill 92, so no pay bill id is linked
        // and getLong gives 0.
        long other = trade(31L, "tradetype", "endorse", "payeetypetext", "other", "source", "cdm-draftallocate", "sourcebillid", 91L);
        assertEquals(0L, convert(other, "y").getLong("innerendorsecaspayid"));
    }
}
