/*
 * Tests the notice scheme dialog: how it prefills from saved JSON passed as a custom parameter,
 * what OK returns for the chosen button group, and which user groups its picker offers for the
 * orgs it receives. setUp seeds one org, one role, two users and five user groups that differ in
 * group type and apply org.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NoticeSchemeEditTest {
    @BeforeEach
    void setUp() {
        Host.reset();
        Host.record("bos_org", "id", 10L, "name", "org10");
        Host.record("perm_role", "id", 30L, "name", "role30");
        Host.record("bos_user", "id", 40L, "name", "user40");
        Host.record("bos_user", "id", 41L, "name", "user41");
        // Groups: 50 and 51 have type "1" (51 applies to org 10), 52 has "2", 53 has "3,1" and
        // applies to org 11, and 54 has "13".
        group(50L, "1", null);
        group(51L, "1", 10L);
        group(52L, "2", null);
        group(53L, "3,1", 11L);
        group(54L, "13", null);
    }

    /**
     * Builds a bos_usergroup record directly and saves it so pickers can query it. An applyorgid
     * row is added only when an org is given.
     */
    private static void group(long id, String type, Long org) {
        DynamicObject g = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_usergroup"));
        g.set("id", id);
        g.set("name", "group" + id);
        g.set("grouptype", type);
        if (org != null) {
            g.getDynamicObjectCollection("entryentity1").addNew().set("applyorgid", org);
        }
        SaveServiceHelper.save(new DynamicObject[]{g});
    }

    /**
     * Opens the dialog with saved JSON, a notice group and org ids as custom parameters. Null
     * values are passed through as they are.
     */
    private static FormView open(String saved, String group, List<Object> orgIds) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cdm_notice_scheme");
        p.setCustomParam("e_savenotifi", saved);
        p.setCustomParam("e_noticegroup", group);
        p.setCustomParam("orgId", orgIds);
        return Host.open(p, null);
    }

    /**
     * Reads a multi-select base data field as the pks of each row's fbasedataid.
     */
    private static List<Object> ids(FormView form, String field) {
        return ((DynamicObjectCollection) form.getModel().getValue(field)).stream()
                .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void prefillsFromSavedJsonByPriority() {
        // The JSON holds groups, orgs and users, but only the user groups are filled in. Without
        // groups (line below), orgs and roles are filled and users stay empty; users are filled
        // only when nothing else is saved.
        FormView form = open("{\"usergroupids\":[50,51],\"orgids\":[10],\"userids\":[40]}", "A", null);
        assertEquals(Arrays.asList(50L, 51L), ids(form, "usergroup"));
        assertEquals(Collections.emptyList(), ids(form, "businessorg"));
        // The button group comes from the e_noticegroup parameter.
        assertEquals("A", form.getModel().getValue("btngroup"));
        form = open("{\"orgids\":[10],\"roleids\":[30],\"userids\":[40]}", null, null);
        assertEquals(Arrays.asList(10L), ids(form, "businessorg"));
        assertEquals(Arrays.asList(30L), ids(form, "role"));
        assertEquals(Collections.emptyList(), ids(form, "user"));
        assertEquals(Arrays.asList(40L), ids(open("{\"userids\":[40]}", "C", null), "user"));
        form = open("{\"userids\":[40]}", "D", null);
        // With group D and saved users, OK returns the prefilled user ids.
        form.click("btnok");
        assertEquals(Arrays.asList(40L), ((Map<?, ?>) form.getReturnData()).get("userids"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void okReturnsIdsAndNamesOfTheChosenGroup() {
        FormView form = open(null, null, null);
        // A user group is also chosen, but group D returns only user ids, user names and the
        // group, which is exactly three keys. Users keep selection order: 41 before 40.
        form.setValue("usergroup", new Object[]{50L});
        form.setValue("customizeuser", new Object[]{41L, 40L});
        form.setValue("btngroup", "D");
        form.click("btnok");
        Map<String, Object> data = (Map<String, Object>) form.getReturnData();
        assertTrue(form.isClosed());
        assertEquals(Arrays.asList(41L, 40L), data.get("userids"));
        assertEquals(Arrays.asList("user41", "user40"), data.get("usernames"));
        assertEquals("D", data.get("noticegroup"));
        assertEquals(3, data.size());

        form = open(null, null, null);
        form.setValue("businessorg", new Object[]{10L});
        form.setValue("btngroup", "B");
        form.click("btnok");
        data = (Map<String, Object>) form.getReturnData();
        assertEquals(Arrays.asList("org10"), data.get("orgnames"));
        // No role is chosen, yet group B still returns role ids and names as empty lists.
        assertEquals(Collections.emptyList(), data.get("roleids"));
        assertEquals(Collections.emptyList(), data.get("rolenames"));
    }

    @Test
    void userGroupPickerOffersType1GroupsOfTheOrgsOrOfNone() {
        FormView form = open(null, null, Arrays.asList(10L));
        // For org 10: 50 (no org), 51 (org 10) and 54 are offered. 52 (type "2") is not, and
        // neither is 53, which applies to org 11.
        assertEquals(Arrays.asList(50L, 51L, 54L), FormView.offered(form.openF7("usergroup")));
        form = open(null, null, Collections.emptyList());
        // With an empty org list, 51 drops out and only groups without an apply org remain.
        assertEquals(Arrays.asList(50L, 54L), FormView.offered(form.openF7("usergroup")));
    }
}
