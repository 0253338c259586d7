/*
 * Checks that the background-info form, on btnok, closes and returns its date, transferee and
 * content under the keys bgInfoDate, bgInfoTransferee and bgInfoContent rather than under the
 * field keys.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;

class ProvideBackgroundInfoEditTest {
    @Test
    void okReturnsDateTransfereeAndContentAndCloses() throws Exception {
        Host.reset();
        FormView form = Host.open("cdm_providebackgroundinfo");
        // The date is entered as yyyy-MM-dd text and comes back as the midnight Date parsed from
        // that same text.
        form.setValue("backgroundinfodate", "2024-03-01");
        form.setValue("backgroundinfotransferee", "Acme");
        form.setValue("backgroundinfocontent", "goods contract 42");
        form.click("btnok");
        assertTrue(form.isClosed());
        Map<?, ?> data = (Map<?, ?>) form.getReturnData();
        assertEquals(3, data.size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"), data.get("bgInfoDate"));
        assertEquals("Acme", data.get("bgInfoTransferee"));
        assertEquals("goods contract 42", data.get("bgInfoContent"));
    }
}
