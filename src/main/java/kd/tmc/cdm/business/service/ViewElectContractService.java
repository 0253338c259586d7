/*
 * Opens the electronic-contract form as a modal dialog over the current view. It passes the bill's
 * key and the entity the bill belongs to.
 */
package kd.tmc.cdm.business.service;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;

/**
 * <p>查看电子合同</p>
 */
public class ViewElectContractService {

    /**
     * 打开电票交易单据的电子合同：合同页面按单据实体和主键取合同信息
     */
    public void openEleContractById(IFormView view, Object pkId) {
        // From a list view the bill form id is used, and from any other view its entity id, so the
        // contract page gets the bill entity either way.
        String entityId = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId("cdm");
        parameter.setFormId("cdm_electcontract");
        parameter.setCustomParam("eleBillId", pkId);
        parameter.setCustomParam("entityId", entityId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
