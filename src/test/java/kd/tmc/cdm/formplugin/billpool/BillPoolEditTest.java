/*
 * Tests the bill pool edit form: the header company picker is limited to granted orgs, and the
 * entry company picker leaves out the header company and companies already used. It also checks
 * that a bank type makes the bank field required and that setting the header company removes entry
 * rows holding that company.
 */
package kd.tmc.cdm.formplugin.billpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.list.ListShowParameter;

class BillPoolEditTest {
    /**
     * Permission item id passed to Host.grant; the list and lock user tests grant the same value.
     */
    private static final String PERM = "47150e89000000ac";

    @BeforeEach
    void setUp() {
        Host.reset();
        for (long org = 10; org <= 13; org++) {
            Host.record("bos_org", "id", org, "name", "org" + org);
        }
        // Orgs 10 to 13 exist but only 10 and 11 are granted.
        Host.grant(1L, "cdm", "cdm_billpool", PERM, 10L, 11L);
    }

    @Test
    void companyPickerOffersAuthorisedOrgsOnly() {
        FormView form = Host.open("cdm_billpool");
        ListShowParameter picker = form.openF7("company");
        assertEquals(Arrays.asList(10L, 11L), FormView.offered(picker));
    }

    @Test
    void entryCompanyPickerLeavesOutHeaderAndUsedCompanies() {
        FormView form = Host.open("cdm_billpool");
        form.setValue("company", 10L);
        form.getModel().createNewEntryRow("entryentity");
        form.setValue("e_company", 11L, 0);
        form.getModel().createNewEntryRow("entryentity");
        ListShowParameter picker = form.openF7("e_company", 1);
        // The header holds 10 and row 0 holds 11, so the row 1 picker offers 12 and 13, which are
        // not granted. The entry picker is therefore not limited by the grant.
        assertEquals(Arrays.asList(12L, 13L), FormView.offered(picker));
    }

    @Test
    void bankTypeMakesBankRequired() {
        FormView form = Host.open("cdm_billpool");
        assertFalse(form.isMustInput("bank"));
        form.setValue("type", "bank");
        assertTrue(form.isMustInput("bank"));
        // Clearing the type drops the requirement again.
        form.setValue("type", "");
        assertFalse(form.isMustInput("bank"));

        // A stored pool of type bank also requires the bank when opened, so the rule is applied on
        // load and not only on change.
        Object pk = Host.record("cdm_billpool", "type", "bank", "company", 10L).getPkValue();
        assertTrue(Host.open("cdm_billpool", pk).isMustInput("bank"));
    }

    @Test
    void changingHeaderCompanyRemovesItsEntryRows() {
        FormView form = Host.open("cdm_billpool");
        form.getModel().createNewEntryRow("entryentity");
        form.setValue("e_company", 11L, 0);
        form.getModel().createNewEntryRow("entryentity");
        form.setValue("e_company", 11L, 1);
        form.getModel().createNewEntryRow("entryentity");
        form.setValue("e_company", 12L, 2);
        // The rows hold 11, 11 and 12. Setting the header to 11 removes both 11 rows, leaving one
        // row with 12.
        form.setValue("company", 11L);
        assertEquals(1, form.getModel().getEntryRowCount("entryentity"));
        assertEquals(12L, form.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("e_company").getPkValue());
    }
}
