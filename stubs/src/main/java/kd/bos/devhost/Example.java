// Stand-in for the host platform: the start. It does the host's part and no more: puts two bill pools and
// their companies into the store, opens the cdm_billpool list and edit form (the stand-in creates the real
// plug-ins from the metadata), performs a user action on each and prints what a user would see.
package kd.bos.devhost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Host.reset();
        Host.record("bos_org", "id", 10L, "name", "Northern Trading Co.");
        Host.record("bos_org", "id", 11L, "name", "Southern Supply Co.");
        Host.record("bos_org", "id", 12L, "name", "Unauthorised Co.");
        Host.record("bd_finorginfo", "id", 20L, "name", "City Commercial Bank");
        Host.record("cdm_billpool", "name", "Northern pool", "type", "bank", "company", 10L, "bank", 20L);
        Host.record("cdm_billpool", "name", "Southern pool", "company", 11L);
        Host.record("cdm_billpool", "name", "Hidden pool", "company", 12L);
        Host.grant(1L, "cdm", "cdm_billpool", "47150e89000000ac", 10L, 11L);

        FormView list = Host.openList("cdm_billpool");
        BillList grid = list.getControl("billlistap");
        System.out.println("Bill pools listed for user 1:");
        for (DynamicObject pool : grid.getRows()) {
            System.out.println("  " + pool.getString("name") + " (" + pool.getString("company.name") + ")");
        }
        list.runOperation("carddisable");
        System.out.println("Disable the first card: " + list.lastMessage());

        FormView form = Host.open("cdm_billpool");
        form.setValue("type", "bank");
        System.out.println("New pool, type set to bank: bank required = " + form.isMustInput("bank"));
        System.out.println("Company picker offers org ids " + FormView.offered(form.openF7("company")));

        // A payable draft bill: choosing the draft type sets the preset bill type (a bos_billtype record).
        Host.record("bos_billtype", "id", kd.tmc.cdm.common.constant.CdmBizConstant.PAYABLEBILL_BANK_ELECT, "name", "Electronic bank acceptance bill");
        Host.record("cdm_billtype", "id", 30L, "name", "Electronic bank acceptance", "settlementtype", "bank", "billmedium", "2");
        FormView payable = Host.open("cdm_payablebill");
        payable.setValue("draftbilltype", 30L);
        System.out.println("Payable bill, draft type chosen: bill type " + ((DynamicObject) payable.getModel().getValue("billtype")).getString("name")
                + ", drawer bank number required = " + payable.isMustInput("drawerbankno"));
    }
}
