/*
 * Tests the lock bill user dialog. Its company picker follows the grant on cdm_pooldraftbill
 * rather than cdm_billpool, and OK closes the dialog and passes the chosen company to the opener
 * through its close callback.
 */
package kd.tmc.cdm.formplugin.billpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

class LockUserSelectEditTest {
    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bos_org", "id", 10L, "name", "org10");
        Host.record("bos_org", "id", 11L, "name", "org11");
        Host.grant(1L, "cdm", "cdm_billpool", "47150e89000000ac", 10L, 11L);
        // Pools are granted for 10 and 11 but pool drafts only for 11, so a picker offering only
        // 11 shows which grant is read.
        Host.grant(1L, "cdm", "cdm_pooldraftbill", "47150e89000000ac", 11L);
    }

    @Test
    void companyPickerOffersOrgsAuthorisedForPoolDrafts() {
        FormView dialog = Host.open("cdm_lockbilluser");
        assertEquals(Collections.singletonList(11L), FormView.offered(dialog.openF7("company")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void okClosesTheDialogAndHandsTheChosenCompanyToTheOpener() {
        // A one-element array lets the anonymous callback store the return data for the assertion.
        Object[] returned = new Object[1];
        FormShowParameter show = new FormShowParameter();
        show.setFormId("cdm_lockbilluser");
        show.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned[0] = e.getReturnData();
            }
        }, "lock"));
        // The dialog is opened over a bos_portal form so its close callback has an opener to
        // reach.
        FormView dialog = Host.open(show, Host.open("bos_portal"));
        dialog.setValue("company", 11L);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // The return data is a map whose "lockBillUser" entry holds the chosen company object,
        // checked by its name.
        assertEquals("org11", ((DynamicObject) ((Map<String, Object>) returned[0]).get("lockBillUser")).getString("name"));
    }
}
