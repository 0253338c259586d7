package kd.tmc.cdm.formplugin.billpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;

class LockUserSelectEditTest {
    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bos_org", "id", 10L, "name", "org10");
        Host.record("bos_org", "id", 11L, "name", "org11");
        Host.grant(1L, "cdm", "cdm_billpool", "47150e89000000ac", 10L, 11L);
        Host.grant(1L, "cdm", "cdm_pooldraftbill", "47150e89000000ac", 11L);
    }

    @Test
    void companyPickerOffersOrgsAuthorisedForPoolDrafts() {
        FormView dialog = Host.open("cdm_lockbilluser");
        assertEquals(Collections.singletonList(11L), FormView.offered(dialog.openF7("company")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void okReturnsTheChosenCompany() {
        FormView dialog = Host.open("cdm_lockbilluser");
        dialog.click("btnok");
        assertNull(((Map<String, Object>) dialog.getReturnData()).get("lockBillUser"));

        dialog.setValue("company", 11L);
        dialog.click("btnok");
        DynamicObject company = (DynamicObject) ((Map<String, Object>) dialog.getReturnData()).get("lockBillUser");
        assertEquals("org11", company.getString("name"));
    }
}
