/*
 * Tests the electronic notice rule form: the per-row condition dialog on rule_entity and how its
 * result is written back, clearing a row's condition, the notify scheme dialog round trip, and org
 * pickers limited to granted orgs. setUp seeds orgs 10 to 13 and role 30, grants orgs 10 to 12,
 * and opens the form with two rule rows, so every write can be checked against the current row
 * only.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

class EleNoticeRuleEditTest {
    /**
     * A saved condition in the JSON shape the condition dialog returns, with both an expression
     * and its display text (exprTran).
     */
    private static final String COND = "{\"expression\":\"amount > 100\",\"exprTran\":\"amount > 100\"}";
    private FormView form;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        Host.reset();
        for (long org = 10; org <= 13; org++) {
            Host.record("bos_org", "id", org, "name", "org" + org);
        }
        Host.record("perm_role", "id", 30L, "name", "role30");
        // Only orgs 10, 11 and 12 are granted, so org 13 must never be offered by any picker.
        Host.grant(1L, "cdm", "cdm_ele_notice_rule", "47156aff000000ac", 10L, 11L, 12L);
        form = Host.open("cdm_ele_notice_rule");
        model = form.getModel();
        model.batchCreateNewEntryRow("rule_entity", 2);
    }

    /**
     * Clicks the description field, takes the dialog that the click opened, returns the result,
     * and then closes it. The close triggers the form's callback. The dialog is returned so a test
     * can inspect the parameters it was opened with.
     */
    private FormView condition(Object result) {
        form.click("e_datafilterdesc");
        FormView dialog = form.lastShownForm();
        dialog.returnDataToParent(result);
        dialog.close();
        return dialog;
    }

    @Test
    void conditionClickOpensDialogOverSignDealFieldsAndWritesResultToCurrentRow() {
        // Row 1 holds the saved condition and is made current, so the dialog must receive this
        // JSON as its "formula" parameter.
        form.setValue("e_datafilter_TAG", COND, 1);
        model.setEntryCurrentRowIndex("rule_entity", 1);
        FormShowParameter p = condition("{\"expression\":\"x\",\"exprTran\":\"  company is org10 \"}").getFormShowParameter();
        assertEquals("cdm_apply_condition", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("e_datafilter", p.getCloseCallBack().getActionId());
        assertEquals(COND, p.getCustomParam("formula"));
        assertEquals("cdm_electronic_sign_deal", p.getCustomParam("entitynumber"));
        String tree = p.getCustomParam("treenodes");
        assertTrue(tree.contains("\"id\":\"company\"") && tree.contains("\"id\":\"billno\""), tree);
        // The fields named here (id and entryentity) are the ones the dialog is told to leave out
        // of its field tree.
        assertEquals("[\"id\",\"entryentity\"]", p.getCustomParam("non_fields"));
        assertTrue(p.<String>getCustomParam("functiontypes").startsWith("<FunctionTypes>"));
        // The description takes exprTran verbatim, keeping the surrounding spaces, while the tag
        // keeps the whole returned JSON.
        assertEquals("  company is org10 ", model.getValue("e_datafilterdesc", 1));
        assertEquals("{\"expression\":\"x\",\"exprTran\":\"  company is org10 \"}", model.getValue("e_datafilter_TAG", 1));
        // Row 0 was not current, so its tag stays empty.
        assertEquals("", model.getValue("e_datafilter_TAG", 0));
    }

    @Test
    void conditionTextIsCappedAndBlankResultClearsTheCondition() {
        // An exprTran of 1500 characters is stored as a 1024-character description.
        char[] text = new char[1500];
        Arrays.fill(text, 'a');
        model.setEntryCurrentRowIndex("rule_entity", 0);
        condition("{\"exprTran\":\"" + new String(text) + "\"}");
        assertEquals(1024, model.getValue("e_datafilterdesc", 0).toString().length());
        // The filter field is set here so the next step can show that a blank result clears it as
        // well.
        form.setValue("e_datafilter", "f", 0);
        // An empty-string result clears the description, the tag and the filter of the current
        // row.
        condition("");
        assertEquals("", model.getValue("e_datafilterdesc", 0));
        assertEquals("", model.getValue("e_datafilter_TAG", 0));
        assertEquals("", model.getValue("e_datafilter", 0));
    }

    @Test
    void blankingDescriptionClearsRowCondition() {
        form.setValue("e_datafilter", "f", 1);
        form.setValue("e_datafilter_TAG", COND, 1);
        form.setValue("e_datafilterdesc", "amount > 100", 1);
        // A description of a single space counts as blank, so the row's filter and tag are
        // cleared.
        form.setValue("e_datafilterdesc", " ", 1);
        assertEquals("", model.getValue("e_datafilter", 1));
        assertEquals("", model.getValue("e_datafilter_TAG", 1));
    }

    @Test
    void schemeClickOpensSchemeDialogAndItsOkWritesNamesAndJson() {
        // The org rows become 11, empty, 10, and the dialog receives orgId [11, 10]: row order,
        // with the empty row skipped.
        model.batchCreateNewEntryRow("org_entry", 3);
        form.setValue("u_org", 11L, 0);
        form.setValue("u_org", 10L, 2);
        form.setValue("e_handlescheme", "1");
        model.setEntryCurrentRowIndex("rule_entity", 1);
        form.click("e_notifische");
        FormView dialog = form.lastShownForm();
        FormShowParameter p = dialog.getFormShowParameter();
        assertEquals(Arrays.asList(11L, 10L), p.getCustomParam("orgId"));
        assertEquals("1", p.getCustomParam("e_handlescheme"));
        // Row 1 has no saved scheme yet, so no e_savenotifi value is passed.
        assertNull(p.getCustomParam("e_savenotifi"));
        // Closing without OK leaves the row's scheme text empty.
        dialog.close();
        assertEquals("", model.getValue("e_notifische", 1));

        form.click("e_notifische");
        dialog = form.lastShownForm();
        dialog.setValue("businessorg", new Object[]{11L});
        dialog.setValue("role", new Object[]{30L});
        dialog.setValue("btngroup", "B");
        dialog.click("btnok");
        // OK writes the chosen org and role names, joined by a comma, into the current row. It
        // writes the chosen ids and group as JSON into e_savenotifi_TAG.
        assertEquals("org11,role30", model.getValue("e_notifische", 1));
        String saved = (String) model.getValue("e_savenotifi_TAG", 1);
        assertTrue(saved.contains("\"orgids\":[11]") && saved.contains("\"noticegroup\":\"B\""), saved);
        assertEquals("", model.getValue("e_notifische", 0));

        // Reopening passes the saved JSON back and the dialog restores group B. OK without changes
        // writes the same JSON again.
        form.click("e_notifische");
        dialog = form.lastShownForm();
        assertEquals(saved, dialog.getFormShowParameter().getCustomParam("e_savenotifi"));
        assertEquals("B", dialog.getModel().getValue("btngroup"));
        dialog.click("btnok");
        assertEquals(saved, model.getValue("e_savenotifi_TAG", 1));
    }

    @Test
    void orgPickersOfferAuthorisedOrgsAndEntryOneLeavesOutOtherRows() {
        assertEquals(Arrays.asList(10L, 11L, 12L), FormView.offered(form.openF7("company")));
        // The same granted ids are handed to the picker as its "range" parameter.
        assertEquals(Arrays.asList(10L, 11L, 12L), form.openF7("company").getCustomParam("range"));
        model.batchCreateNewEntryRow("org_entry", 3);
        form.setValue("u_org", 10L, 0);
        form.setValue("u_org", 11L, 1);
        form.setValue("u_org", 12L, 2);
        // Rows hold 10, 11 and 12, and the picker on row 1 offers only 11: values of the other
        // rows are left out, and the row's own value is kept.
        assertEquals(Arrays.asList(11L), FormView.offered(form.openF7("u_org", 1)));
    }
}
