/*
 * Tests the bill storage rule form's two condition fields, bank and business. Each opens the
 * cdm_apply_condition dialog and writes the result only to its own description and tag pair,
 * leaving the other pair empty.
 */
package kd.tmc.cdm.formplugin.billpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

class BillStorageRuleEditTest {
    /**
     * A saved condition JSON: the tag field keeps it whole, and the description shows its
     * exprTran.
     */
    private static final String COND = "{\"expression\":\"amount > 100\",\"exprTran\":\"amount > 100\"}";
    private FormView form;

    @BeforeEach
    void setUp() {
        Host.reset();
        form = Host.open("cdm_billstoragerule");
    }

    /**
     * Clicks the control, returns the result from the dialog the click opened, and then closes it
     * so the close callback fires. The dialog is returned so its parameters can be checked.
     */
    private FormView choose(String control, Object result) {
        form.click(control);
        FormView dialog = form.lastShownForm();
        dialog.returnDataToParent(result);
        dialog.close();
        return dialog;
    }

    @Test
    void bankConditionOpensDialogWithSavedConditionAndTakesItsResult() {
        // The saved bank tag must reach the dialog as "formula"; the callback action id is that
        // tag field's name.
        form.setValue("bankdatafilter_tag", COND);
        FormShowParameter p = choose("bankcondition", "{\"expression\":\"sourceid = 1\",\"exprTran\":\"source 1\"}")
                .getFormShowParameter();
        assertEquals("cdm_apply_condition", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("bankdatafilter_tag", p.getCloseCallBack().getActionId());
        assertEquals(COND, p.getCustomParam("formula"));
        assertEquals("cdm_electronic_sign_deal", p.getCustomParam("entitynumber"));
        assertTrue(p.<String>getCustomParam("treenodes").contains("\"id\":\"amount\""));
        // The description takes "source 1" from exprTran, the tag takes the full JSON, and the
        // business condition stays empty.
        assertEquals("source 1", form.getModel().getValue("bankcondition"));
        assertEquals("{\"expression\":\"sourceid = 1\",\"exprTran\":\"source 1\"}", form.getModel().getValue("bankdatafilter_tag"));
        assertEquals("", form.getModel().getValue("businesscondition"));
    }

    @Test
    void businessConditionResultGoesToBusinessFieldsAndBlankClearsThem() {
        choose("businesscondition", COND);
        assertEquals("amount > 100", form.getModel().getValue("businesscondition"));
        assertEquals(COND, form.getModel().getValue("businessdatafilter_tag"));
        assertEquals("", form.getModel().getValue("bankdatafilter_tag"));
        // A null result changes nothing, so the earlier business tag is kept.
        choose("businesscondition", null);
        assertEquals(COND, form.getModel().getValue("businessdatafilter_tag"));
        // An empty-string result clears both business fields.
        choose("businesscondition", "");
        assertEquals("", form.getModel().getValue("businesscondition"));
        assertEquals("", form.getModel().getValue("businessdatafilter_tag"));
    }
}
