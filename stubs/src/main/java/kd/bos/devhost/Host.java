// Stand-in for the host platform: what the platform does for a user: log in, open forms and lists by id, and the tables
// (store, permissions) that the start, the example and the tests fill.
package kd.bos.devhost;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public final class Host {
    private Host() {
    }

    /** Empties the store and the tables and logs in user 1 of org 100. */
    public static void reset() {
        DataStore.reset();
        Permissions.reset();
        AppParameters.reset();
        DraftSystem.reset();
        ExchangeRates.reset();
        RequestContext.set(1L, "admin", 100L);
    }

    public static void login(long userId, String userName, long orgId) {
        RequestContext.set(userId, userName, orgId);
    }

    /** Opens a form by the given parameter, as a child of the given view (or of none). */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter, parent);
        view.open();
        return view;
    }

    /** Opens a new bill, base data record or dynamic form by form id. */
    public static FormView open(String formId) {
        return open(formId, null);
    }

    /** Opens the stored record of the form's entity for editing, or a new one when pk is null. */
    public static FormView open(String formId, Object pk) {
        String kind = Metadata.form(formId).kind;
        FormShowParameter parameter;
        if ("bill".equals(kind) || "base".equals(kind)) {
            BillShowParameter bill = "base".equals(kind) ? new BaseShowParameter() : new BillShowParameter();
            bill.setPkId(pk);
            bill.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(parameter, null);
    }

    /** Copies a stored bill into a new one (no id, number or entry ids, status A), as the copy button does: afterCopyData. */
    public static FormView copy(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        FormView view = new FormView(parameter, null);
        view.copyFrom = pk;
        view.open();
        return view;
    }

    /** Opens the list of an entity with its list plug-ins, inside the main page as the platform does. */
    public static FormView openList(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        FormShowParameter portal = new FormShowParameter();
        portal.setFormId("bos_portal");
        return open(parameter, open(portal, null));
    }

    public static void appParameter(String appId, long orgId, String key, Object value) {
        AppParameters.set(appId, orgId, key, value);
    }

    public static void exchangeRate(long rateTableId, long sourceCurrency, long targetCurrency, java.math.BigDecimal rate) {
        ExchangeRates.set(rateTableId, sourceCurrency, targetCurrency, rate);
    }

    public static void grant(long userId, String appId, String entity, String permItem, Long... orgIds) {
        Permissions.grant(userId, appId, entity, permItem, orgIds);
    }

    /**
     * Creates and saves a record from name-value pairs; a base data field takes the id of a stored
     * record, a multi-select one an array of ids.
     */
    public static DynamicObject record(String entity, Object... nameValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            String name = (String) nameValues[i];
            DynamicProperty property = obj.getDataEntityType().getProperty(name);
            obj.set(name, property == null || "id".equals(name) ? nameValues[i + 1]
                    : AbstractFormDataModel.convert(property, nameValues[i + 1]));
        }
        return DataStore.save(obj);
    }
}
