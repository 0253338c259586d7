/*
 * Tests the cdm_drafttradebill list: each test stores trade bills through the bill helper, opens
 * the list on chosen rows, runs operations or toolbar clicks, then checks list refreshes, tracked
 * entities, forms shown with their custom parameters, confirmation prompts, and statuses read back
 * from the data store. Setup records org 100, currency 7, three bank accounts, two draft types
 * with different billmedium, and receivable drafts 31 and 32, and turns on the isallowmodifydate
 * and issucwriteback parameters for org 100.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.AppParameters;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.param.ParamMap;

class TradeBillListTest {
    private FormView list;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bos_org", "id", 100L, "name", "org100");
        Host.record("bd_currency", "id", 7L);
        Host.record("bd_accountbanks", "id", 51L);
        Host.record("bd_accountbanks", "id", 52L);
        Host.record("bd_accountbanks", "id", 53L);
        // Type 21 is the one given to the electronic endorsement bill and the direct-connection
        // discount bill below; type 22 is every bill's default.
        Host.record("cdm_billtype", "id", 21L, "billmedium", "2");
        Host.record("cdm_billtype", "id", 22L, "billmedium", "1");
        // Both drafts are worth 1000, expire on 2024-04-30, and use drawer account 53, which the
        // payoff write-off reports.
        Host.record("cdm_receivablebill", "id", 31L, "draweraccount", 53L, "amount", "1000", "draftbillexpiredate", "2024-04-30");
        Host.record("cdm_receivablebill", "id", 32L, "draweraccount", 53L, "amount", "1000", "draftbillexpiredate", "2024-04-30");
        AppParameters.set("cdm", 100L, "isallowmodifydate", true);
        // confirmCompleteWithoutQualifyingBills turns this one off again for org 100.
        AppParameters.set("cdm", 100L, "issucwriteback", true);
    }

    /** A stored trade bill of org 100 with the given values and one entry row per draft id. */
    private static long bill(Object[] values, long... drafts) {
        // The six default slots hold company 100, currency 7 and drafttype 22, and the given pairs
        // follow; the 6 must match the length of that array.
        Object[] all = Arrays.copyOf(new Object[]{"company", 100L, "currency", 7L, "drafttype", 22L}, 6 + values.length);
        System.arraycopy(values, 0, all, 6, values.length);
        DynamicObject bill = Host.record("cdm_drafttradebill", all);
        for (long draft : drafts) {
            // One entrys row per draft, each referencing the stored receivable bill; the bill is
            // saved once after all rows are added.
            bill.getDynamicObjectCollection("entrys").addNew().set("draftbill", BusinessDataServiceHelper.loadSingle(draft, "cdm_receivablebill"));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return (Long) bill.getPkValue();
    }

    /**
     * Varargs gathered into an array, so tests can write key-value pairs inline.
     */
    private static Object[] v(Object... values) {
        return values;
    }

    private FormView openWith(Object... pks) {
        // Opens a new list each time and replaces the field, so later checks and answers go to
        // this list only.
        list = Host.openList("cdm_drafttradebill");
        list.selectRows(pks);
        return list;
    }

    private int rows() {
        return ((BillList) list.getControl("billlistap")).getRows().size();
    }

    private static DynamicObject stored(long id) {
        return DataStore.find("cdm_drafttradebill", id);
    }

    @Test
    void listIsRefreshedAfterDrawBillOperationsOnly() {
        // The second bill is stored after the list opens. Audit leaves the grid at one row, while
        // syncebstatus refreshes it to show both.
        openWith(bill(v()));
        bill(v());
        list.runOperation("audit");
        assertEquals(1, rows());
        list.runOperation("syncebstatus");
        assertEquals(2, rows());
    }

    @Test
    void trackDownShowsReceiptDealsOfTheBillsDrafts() {
        long id = bill(v(), 31L);
        // Deals exist for drafts 31 and 32, but the bill holds only 31, so only deal 61 is
        // tracked.
        Host.record("cdm_electronic_rec_deal", "id", 61L, "sourceid", 31L);
        Host.record("cdm_electronic_rec_deal", "id", 62L, "sourceid", 32L);
        openWith(id).runOperation("relationtrackdown");
        Map<?, ?> tracked = list.lastShownForm().getFormShowParameter().getCustomParam("trackentities");
        assertEquals(Collections.singletonMap("cdm_electronic_rec_deal", Collections.singletonList(61L)), tracked);
    }

    @Test
    void writeOffOpensManualWriteOffWithOrgAccountsCurrencyDirectionAndDates() {
        // Two discount bills with accounts 51 and 52: the start date is the earlier finish date
        // 03-02, the end date the later 03-05, and the direction is rec.
        long a = bill(v("tradetype", "discount", "bankaccount", 51L, "bizfinishdate", "2024-03-05"));
        long b = bill(v("tradetype", "discount", "bankaccount", 52L, "bizfinishdate", "2024-03-02"));
        openWith(a, b).runOperation("beforewriteoff");
        FormShowParameter shown = list.lastShownForm().getFormShowParameter();
        assertEquals("cas_manualwriteoff", shown.getFormId());
        assertEquals(100L, (long) shown.getCustomParam("filter_org"));
        assertEquals(Arrays.asList(7L), shown.getCustomParam("filter_currency"));
        assertEquals("rec", shown.getCustomParam("fitler_direction"));
        assertEquals(Date.valueOf("2024-03-02"), shown.getCustomParam("bizstartdate"));
        assertEquals(Date.valueOf("2024-03-05"), shown.getCustomParam("bizenddate"));
        assertEquals(2, ((java.util.List<?>) shown.getCustomParam("filter_accountbank")).size());

        // For payoff the direction is pay, and the account list holds account 53, which both
        // drafts share and which appears once, instead of the bill's account 51.
        openWith(bill(v("tradetype", "payoff", "bankaccount", 51L), 31L, 32L)).runOperation("beforewriteoff");
        shown = list.lastShownForm().getFormShowParameter();
        assertEquals("pay", shown.getCustomParam("fitler_direction"));
        assertEquals(Arrays.asList(53L), shown.getCustomParam("filter_accountbank"));
    }

    @Test
    void writeOffTrackingShowsPayOrReceiptBillsOfTheSelection() {
        long id = bill(v());
        // A pay bill and a receipt both name this bill as source; each tracking operation shows
        // only its own entity.
        Host.record("cas_paybill", "id", 71L, "sourcebilltype", "cdm_drafttradebill", "sourcebillid", id);
        Host.record("cas_recbill", "id", 72L, "sourcebilltype", "cdm_drafttradebill", "sourcebillid", id);
        openWith(id).runOperation("trackwriteoffpay");
        assertEquals(Collections.singletonMap("cas_paybill", Arrays.asList(71L)),
                list.lastShownForm().getFormShowParameter().getCustomParam("trackentities"));
        list.runOperation("trackwriteoffrec");
        assertEquals(Collections.singletonMap("cas_recbill", Arrays.asList(72L)),
                list.lastShownForm().getFormShowParameter().getCustomParam("trackentities"));
    }

    @Test
    void unauditOfBillsWithVouchersAsksFirst() {
        openWith().clickItem("tblunaudit", null);
        assertEquals("请选择要操作的行。", list.lastMessage());

        // A vouchered bill is asked about first and stays audited until the answer is Yes; a bill
        // without a voucher is unaudited at once.
        long id = bill(v("billno", "TB1", "billstatus", "C", "isvoucher", true));
        openWith(id).clickItem("tblunaudit", "unaudit");
        assertEquals("C", stored(id).getString("billstatus"));
        assertEquals("单据“TB1;\r\n”已经生成凭证，是否继续反审核？", list.getConfirms().get(0).message);
        list.answer(MessageBoxResult.Yes);
        assertEquals("A", stored(id).getString("billstatus"));

        long plain = bill(v("billstatus", "C"));
        openWith(plain).clickItem("tblunaudit", "unaudit");
        assertEquals("A", stored(plain).getString("billstatus"));
    }

    @Test
    void confirmCompleteAsksFinishDateOfQualifyingEndorsementsAndSavesIt() {
        // Three endorsement bills: a paper one of default type 22, an electronic one of type 21
        // with electag, and one from draft allocation. Only the paper bill's finish date is asked
        // for, the date form starting at its bizdate, and nothing is logged while the form is
        // open.
        long paper = bill(v("billno", "E1", "tradetype", "endorse", "bizdate", "2024-03-01"));
        long elec = bill(v("tradetype", "endorse", "drafttype", 21L, "electag", true, "bizdate", "2024-03-09"));
        long alloc = bill(v("tradetype", "endorse", "source", "cdm-draftallocate"));
        openWith(paper, elec, alloc).clickItem("bar_drawbill", null);
        FormView dateForm = list.lastShownForm();
        assertEquals("cdm_bizfinishdate", dateForm.getFormShowParameter().getFormId());
        assertEquals(Date.valueOf("2024-03-01"), dateForm.getFormShowParameter().getCustomParam("bizdate"));
        assertTrue(list.getOperationLog().isEmpty());

        ParamMap back = new ParamMap();
        back.put("finishdate", Date.valueOf("2024-03-20"));
        // The returned finishdate is saved on the paper bill only, leaving its bill number as it
        // was; then drawbillsave and refresh are logged.
        dateForm.returnDataToParent(back);
        dateForm.close();
        assertEquals(Date.valueOf("2024-03-20"), stored(paper).getDate("bizfinishdate"));
        assertEquals("E1", stored(paper).getString("billno"));
        assertNull(stored(elec).getDate("bizfinishdate"));
        assertNull(stored(alloc).getDate("bizfinishdate"));
        assertEquals(Arrays.asList("drawbillsave", "refresh"), list.getOperationLog());
    }

    @Test
    void confirmCompleteWithoutQualifyingBillsRunsAtOnceAndStopsOnSuccessfulTrade() {
        // With issucwriteback off, no date is asked for and the operation runs at once.
        AppParameters.set("cdm", 100L, "issucwriteback", false);
        openWith(bill(v("tradetype", "endorse"))).clickItem("bar_drawbill", null);
        assertEquals(Arrays.asList("drawbillsave", "refresh"), list.getOperationLog());

        // A bill whose trade status is success is refused and nothing is logged.
        openWith(bill(v("billno", "S1", "draftbilltranstatus", "success"))).clickItem("bar_drawbill", "drawbillsave");
        assertEquals("单据 S1:票据交易状态为空或交易失败才允许确认完成", list.lastMessage());
        assertTrue(list.getOperationLog().isEmpty());
    }

    @Test
    void submitOfDiscountBillsConfirmsInterestAndContractNumber() {
        // Discount values shared by the submit tests; with draft 31 attached, interest 9 passes
        // silently and interest 8 differs from the trial result.
        Object[] discount = v("tradetype", "discount", "bizdate", "2024-01-31", "rate", "3.6");
        long right = bill(append(discount, "interest", "9"), 31L);
        openWith(right).runOperation("submit");
        assertEquals("B", stored(right).getString("billstatus"));
        assertTrue(list.getConfirms().isEmpty());

        // An interest mismatch holds the bill at A until Yes is answered, then it is submitted to
        // B.
        long wrong = bill(append(discount, "billno", "D2", "interest", "8"), 31L);
        openWith(wrong).runOperation("submit");
        assertEquals("A", stored(wrong).getString("billstatus"));
        assertEquals("(D2;\r\n)实付贴现利息与贴现试算结果不一致，是否继续？", list.getConfirms().get(0).message);
        list.answer(MessageBoxResult.Yes);
        assertEquals("B", stored(wrong).getString("billstatus"));

        // Bank category, financial org and a direct-connection setting for company 100; a type-21
        // discount to financial org 82 with no contract number gets the contract-number prompt.
        Host.record("bd_bankcgsetting", "id", 81L, "number", "BC-0032");
        Host.record("bd_finorginfo", "id", 82L, "bank_cate", 81L);
        Host.record("cdm_electicdirconset", "company", 100L, "directconnchannel", 544782186595789012L);
        long spd = bill(append(discount, "billno", "D3", "drafttype", 21L, "recbody", 82L), 31L);
        openWith(spd).runOperation("submit");
        assertEquals("(D3;\r\n)单据浦发银行电票直连贴现必须维护交易合同号，是否继续？", list.getConfirms().get(0).message);
    }

    @Test
    void operationsAfterAConfirmedSubmitAreCheckedAgain() {
        // Two bills share the same interest mismatch. Confirming D2 does not carry over: D4 is
        // asked again and stays at A, and invalid on the failed bill then leaves one prompt in
        // getConfirms.
        Object[] wrong = v("tradetype", "discount", "bizdate", "2024-01-31", "rate", "3.6", "interest", "8");
        long first = bill(append(wrong, "billno", "D2"), 31L);
        long second = bill(append(wrong, "billno", "D4"), 32L);
        long failed = bill(v("sourcebillid", 9L, "isdrawfail", true));
        openWith(first).runOperation("submit");
        list.answer(MessageBoxResult.Yes);
        assertEquals("B", stored(first).getString("billstatus"));
        list.selectRows(second);
        list.runOperation("submit");
        assertEquals("(D4;\r\n)实付贴现利息与贴现试算结果不一致，是否继续？", list.getConfirms().get(0).message);
        assertEquals("A", stored(second).getString("billstatus"));
        list.answer(MessageBoxResult.Yes);
        list.selectRows(failed);
        list.runOperation("invalid");
        assertEquals(1, list.getConfirms().size());
    }

    @Test
    void cancelledWarningsAreRaisedAgainOnRetry() {
        // Cancel is not remembered: retrying submit or invalid raises the prompt again, and the
        // bill stays at A.
        long id = bill(v("tradetype", "discount", "bizdate", "2024-01-31", "rate", "3.6", "interest", "8"), 31L);
        openWith(id).runOperation("submit");
        list.answer(MessageBoxResult.Cancel);
        list.runOperation("submit");
        assertEquals(1, list.getConfirms().size());
        assertEquals("A", stored(id).getString("billstatus"));

        openWith(bill(v("sourcebillid", 9L, "isdrawfail", true))).runOperation("invalid");
        list.answer(MessageBoxResult.Cancel);
        list.runOperation("invalid");
        assertEquals(1, list.getConfirms().size());
    }

    @Test
    void submitOfDiscountBillWithSeveralDraftsNeedsEditableInterestDetails() {
        // With two drafts and interest 18, the prompt is about the interest-detail switch; Yes
        // submits the bill anyway.
        long id = bill(v("tradetype", "discount", "bizdate", "2024-01-31", "rate", "3.6", "interest", "18"), 31L, 32L);
        openWith(id).runOperation("submit");
        assertEquals("打开编辑利息明细开关才能完成提交电票在线贴现，是否继续？", list.getConfirms().get(0).message);
        assertEquals("A", stored(id).getString("billstatus"));
        list.answer(MessageBoxResult.Yes);
        assertEquals("B", stored(id).getString("billstatus"));
    }

    @Test
    void invalidOfFailedBillWithUpstreamAsksFirst() {
        // An upstream source alone raises no prompt; it takes isdrawfail as well. After Yes the
        // invalid operation appears twice in the log and no prompt remains.
        openWith(bill(v("sourcebillid", 9L))).runOperation("invalid");
        assertTrue(list.getConfirms().isEmpty());

        openWith(bill(v("sourcebillid", 9L, "isdrawfail", true))).runOperation("invalid");
        assertTrue(list.getConfirms().get(0).message.startsWith("业务处理单存在上游单据并且已经进行确认失败"));
        list.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("invalid", "invalid"), list.getOperationLog());
        assertTrue(list.getConfirms().isEmpty());
    }

    /**
     * Joins two key-value arrays, so a shared value set can be extended per bill.
     */
    private static Object[] append(Object[] a, Object... b) {
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
