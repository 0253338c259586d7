/*
 * Drives the payable confirmation form through the dev host. Each test opens cdm_payableconfirm
 * with opener parameters, edits fields, clicks btnok, then inspects the model values, the
 * messages, the closed state and the returned map. Host.reset before each test clears state left
 * by the previous one.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.form.FormShowParameter;

class PayableConfirmBillEditTest {
    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /**
     * Dates are passed as text with a midnight time, so the prefilled values equal the midnight
     * Date that day returns. A null acceptDate leaves acceptdate to default from issueDate.
     */
    private static FormView open(String acceptDate) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cdm_payableconfirm");
        parameter.setCustomParam("draftBillNo", "D-1");
        parameter.setCustomParam("issueDate", "2024-01-10 00:00:00");
        parameter.setCustomParam("expireDate", "2024-07-10 00:00:00");
        parameter.setCustomParam("acceptdate", acceptDate);
        return Host.open(parameter, null);
    }

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    void prefillsFromTheOpenersParameters() throws Exception {
        FormView form = open(null);
        assertEquals("D-1", form.getModel().getValue("draftbillno"));
        assertEquals(day("2024-07-10"), form.getModel().getValue("draftbillexpiredate"));
        assertEquals(day("2024-01-10"), form.getModel().getValue("drawdate"));
        assertEquals(day("2024-01-10"), form.getModel().getValue("acceptdate"));
        assertEquals(day("2024-01-12"), open("2024-01-12 00:00:00").getModel().getValue("acceptdate"));
    }

    @Test
    void okReturnsNumberAndDatesAndCloses() throws Exception {
        FormView form = open("2024-01-12 00:00:00");
        // A draw date equal to the expiry date 2024-07-10 is accepted, so only later dates are
        // refused.
        form.setValue("drawdate", "2024-07-10");
        form.click("btnok");
        assertTrue(form.getMessages().isEmpty());
        assertTrue(form.isClosed());
        Map<?, ?> data = (Map<?, ?>) form.getReturnData();
        // Exactly three keys come back, and the expiry date is not among them.
        assertEquals(3, data.size());
        assertEquals("D-1", data.get("draftbillno"));
        assertEquals(day("2024-07-10"), data.get("drawdate"));
        assertEquals(day("2024-01-12"), data.get("acceptdate"));
    }

    @Test
    void okRefusesBadDatesInOrder() {
        FormView form = open(null);
        // 2024-07-11 is one day past expiry. With acceptdate also empty, the expiry comparison is
        // reported first. After drawdate is cleared, the missing accept date is reported, and then
        // the missing draw date. This fixes the order in which the checks run.
        form.setValue("drawdate", "2024-07-11");
        form.setValue("acceptdate", null);
        form.click("btnok");
        assertEquals("出票日期不能晚于票据到期日。", form.lastMessage());
        form.setValue("drawdate", null);
        form.click("btnok");
        assertEquals("请填写承兑日期!", form.lastMessage());
        form.setValue("acceptdate", "2024-01-12");
        form.click("btnok");
        assertEquals("请填写出票日期。", form.lastMessage());
        // Each refused click adds one message and leaves the form open with no return data.
        assertEquals(3, form.getMessages().size());
        assertFalse(form.isClosed());
        assertNull(form.getReturnData());
    }
}
