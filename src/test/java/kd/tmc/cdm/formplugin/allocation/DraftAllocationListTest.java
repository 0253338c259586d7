/*
 * Tests for the draft allocation list: which pools its first filter column offers, and what the
 * three allocation operations open. Each test resets the host, seeds records, opens the list, and
 * then inspects its filter columns or the forms it has shown.
 */
package kd.tmc.cdm.formplugin.allocation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.devhost.FormView;
import kd.bos.devhost.Host;

class DraftAllocationListTest {
    @BeforeEach
    void setUp() {
        // Clears seeded records and shown forms, so the counts and orders asserted below start
        // from an empty store.
        Host.reset();
    }

    @Test
    void poolFilterOffersPoolsUsedOnAllocationBillsOnce() {
        Object p1 = Host.record("cdm_billpool", "name", "pool A").getPkValue();
        Object p2 = Host.record("cdm_billpool", "name", "pool B").getPkValue();
        // This pool is never referenced by an allocation bill, so it must not appear among the
        // filter choices.
        Host.record("cdm_billpool", "name", "unused");
        Host.record("cdm_draftallocation", "billpool", p1);
        Host.record("cdm_draftallocation", "billpool", p2);
        // p1 is used a second time here, and a bill with no pool follows on the next line; neither
        // may add a choice.
        Host.record("cdm_draftallocation", "billpool", p1);
        Host.record("cdm_draftallocation");
        // Twenty more uses of p1 still yield a single p1 item, so the choices are deduplicated by
        // pool.
        for (int i = 0; i < 20; i++) {
            Host.record("cdm_draftallocation", "billpool", p1);
        }
        // Pool C is created after the earlier bills, so the choices must come from the data
        // present when the list opens.
        Object p3 = Host.record("cdm_billpool", "name", "pool C").getPkValue();
        Host.record("cdm_draftallocation", "billpool", p3);
        FormView list = Host.openList("cdm_draftallocation");
        // Each combo item is flattened to "value|caption", for example p1's id followed by "|pool
        // A". This checks both the pool id and the pool name in one comparison.
        assertEquals(Arrays.asList(p1 + "|pool A", p2 + "|pool B", p3 + "|pool C"), list.getFilterColumns().get(0).getComboItems().stream()
                .map(i -> i.getValue() + "|" + i.getCaption()).collect(Collectors.toList()));
    }

    @Test
    void poolFilterKeepsItsChoicesWhenNoBillUsesAPool() {
        Object pool = Host.record("cdm_billpool", "name", "pool A").getPkValue();
        Host.record("cdm_draftallocation");
        FormView list = Host.openList("cdm_draftallocation");
        // No bill uses a pool here, yet the first choice is still pool A's id as a string, so the
        // filter does not end up empty.
        assertEquals(String.valueOf(pool), list.getFilterColumns().get(0).getComboItems().get(0).getValue());
    }

    @Test
    void allocationOperationsOpenANewBillOfTheirType() {
        FormView list = Host.openList("cdm_draftallocation");
        // Each case pairs an operation key with the caption its new bill must carry. The same key
        // must also arrive in the "biztype" custom parameter.
        String[][] cases = {{"allocatedown", "调拨去向"}, {"allocateup", "调拨来源"}, {"allocate", "票据调拨"}};
        for (String[] c : cases) {
            list.runOperation(c[0]);
            BillShowParameter shown = (BillShowParameter) list.lastShownForm().getFormShowParameter();
            assertEquals("cdm_draftallocation", shown.getFormId());
            assertEquals(c[0], shown.getCustomParam("biztype"));
            assertEquals(c[1], shown.getCaption());
            assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        }
        // Save opens no form, so the shown forms stay at the three opened by the loop.
        list.runOperation("save");
        assertEquals(3, list.getShownForms().size());
    }
}
