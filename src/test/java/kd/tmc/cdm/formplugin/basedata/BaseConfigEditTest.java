/*
 * Tests the base configuration form. Opening it loads the stored configuration record when one
 * exists, and the bank type picker on discount bank rows drops types whose code is already chosen
 * in a row.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;

class BaseConfigEditTest {
    /**
     * Holds the pks of the four bank type records that setUp creates, in creation order.
     */
    private final Object[] types = new Object[4];

    @BeforeEach
    void setUp() {
        Host.reset();
        // Ids 20 to 23 get codes 01, 02, 03, 01, so two records share code 01.
        String[] codes = {"01", "02", "03", "01"};
        for (int i = 0; i < codes.length; i++) {
            types[i] = Host.record("bd_bankcgsetting", "id", 20L + i, "type_code", codes[i]).getPkValue();
        }
    }

    @Test
    void openingNewLoadsTheStoredRecord() {
        // With nothing stored, the form opens an unsaved entity whose pk is null.
        assertNull(Host.open("cdm_baseconfig").getModel().getDataEntity().getPkValue());
        Object pk = Host.record("cdm_baseconfig", "number", "cfg").getPkValue();
        FormView form = Host.open("cdm_baseconfig");
        assertEquals(pk, form.getModel().getDataEntity().getPkValue());
        assertEquals("cfg", form.getModel().getValue("number"));
    }

    @Test
    void bankTypePickerLeavesOutCodesUsedInRows() {
        FormView form = Host.open("cdm_baseconfig");
        // Row index -1 means no row is current, so all four types are offered.
        assertEquals(Arrays.asList(types), FormView.offered(form.openF7("banktype", -1)));
        form.getModel().batchCreateNewEntryRow("discountbank", 3);
        form.setValue("banktype", types[0], 0);
        form.setValue("banktype", types[2], 2);
        // Rows 0 and 2 hold codes 01 and 03. That removes types[0] and types[3] (both 01) and
        // types[2] (03), even though row 2 is the row being picked for, leaving only types[1].
        assertEquals(Arrays.asList(types[1]), FormView.offered(form.openF7("banktype", 2)));
    }
}
