/*
 * Selection dialog plugin that asks for a company and hands it back to the calling form. The
 * company picker only offers organizations the current user is authorized for on
 * cdm_pooldraftbill. The OK button's operation puts the chosen company into the parent's return
 * data under lockBillUser.
 */
package kd.tmc.cdm.formplugin.billpool;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * <p>锁定</p>
 */
public class LockUserSelectEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

	public static final String BTNOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The form itself acts as both the click listener and the F7 listener, so both kinds of
		// event arrive in this class.
		Button btnok = this.getControl(BTNOK);
		btnok.addClickListener(this);
		
		BasedataEdit orgF7 = this.getControl("company");
		orgF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();

		// Matches on the operation key equal to the button key. The company is returned as the
		// whole DynamicObject, which is null when nothing was chosen.
		if (operateKey.equals(BTNOK)) {
			Map<String, Object> returnData = new HashMap<>(10);
			DynamicObject company = (DynamicObject) this.getModel().getValue("company");
			returnData.put("lockBillUser", company);
			this.getView().returnDataToParent(returnData);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propName = event.getProperty().getName();
		// The listener is attached only to company, but the property name is still checked before
		// filtering.
		if ("company".equals(propName)) {
			this.fillCompanyF7(event);
		}
	}
	
	/**
	 * 企业过滤权限内的组织
	 * @param event
	 */
	private void fillCompanyF7(BeforeF7SelectEvent event) {
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		String appId = this.getView().getFormShowParameter().getAppId();
		// Authorization is checked against cdm_pooldraftbill here, while the bill pool forms use
		// cdm_billpool, so the two pickers can offer different organizations.
		List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
				"cdm_pooldraftbill", "47150e89000000ac");
		QFilter qFilter = new QFilter("id", "in", authOrgList);
		// Replaces the picker's list filter so that only the authorized organization ids appear.
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

}
