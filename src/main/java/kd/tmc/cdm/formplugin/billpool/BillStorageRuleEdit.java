/*
 * Edit plugin for a storage rule that lets the user build two condition expressions, one on bank
 * data and one on business data, against fields of the cdm_electronic_sign_deal bill. Clicking a
 * condition control opens the expression form through ExpressionFromHelper. The matching tag field
 * serves both as the stored expression and as the callback action id, and closedCallBack routes
 * the result back by that id.
 */
package kd.tmc.cdm.formplugin.billpool;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.ExpressionType;

/**
 * <p>入库规则</p>
 */
public class BillStorageRuleEdit extends AbstractBillPlugIn {
	public static final String SOURCEBILL = "cdm_electronic_sign_deal";
	public static final String CDM_APPLY_CONDITION = "cdm_apply_condition";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// Both condition controls need click listeners so that click can map each one to its tag
		// field.
		this.addClickListeners("bankcondition","businesscondition");
	}
	
	/**
	 * <p>条件点击事件</p>
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch(key){
			case "bankcondition":
				// Each control maps to its own tag field, which holds that condition's expression.
				fillterconditon("bankdatafilter_tag");
				break;
			case "businesscondition":
				fillterconditon("businessdatafilter_tag");
				break;
			default:
				break;
		}
	}
	
	/**
	 * <p>表达式条件弹框</p>
	 * @param fillterflied 过滤字段
	 */
	private  void fillterconditon(String fillterflied){
		// The field tree is built from the source bill in condition mode. The tag field's current
		// value is passed along, so an existing expression opens for editing.
		String fieldJson = ExpressionFromHelper.getSourceBillFieldNode(SOURCEBILL, fillterflied,
				ExpressionType.Condition, false, null, this);
		ExpressionFromHelper.openExpressionForm(CDM_APPLY_CONDITION, SOURCEBILL,
				(String) this.getModel().getValue(fillterflied), fieldJson, fillterflied, this);
    }
	
	/**
	 * <p>条件回调方法</p>
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		closedCallBackEvent.getReturnData();
		String actionId = closedCallBackEvent.getActionId();
		   // The action id equals the tag field passed when the form was opened, and it decides
		   // whether the bank or the business condition receives the returned expression.
		   if (StringUtils.equals("bankdatafilter_tag", actionId)) {
			  ExpressionFromHelper.dealCallbackOfCloseForm(closedCallBackEvent, "bankcondition", "bankdatafilter_tag", this);
		   }else if (StringUtils.equals("businessdatafilter_tag", actionId)) {
			  ExpressionFromHelper.dealCallbackOfCloseForm(closedCallBackEvent, "businesscondition", "businessdatafilter_tag", this);
		   }
	}
}
