/*
 * Dialog that collects the draft number, draw date and accept date for a payable bill and returns
 * them to the form that opened it. afterCreateNewData fills the fields from the custom parameters
 * passed by the caller, parsing the dates from "yyyy-MM-dd HH:mm:ss" strings. The OK button
 * validates the dates; when every check passes, it returns the values to the parent and closes the
 * dialog.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 付票确认信息
 */
public class PayableConfirmBillEdit extends AbstractTmcBillEdit {

    public static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is given a listener, so no other control reaches click.
        Button btnok = (Button) this.getView().getControl(BTNOK);
        btnok.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // The expiry date was set in afterCreateNewData from the caller's parameter; it can be
        // null, and then the date-order check is skipped.
        Date expireDate = (Date) this.getModel().getValue("draftbillexpiredate");
        Control source = (Control) evt.getSource();
        Map<String,Object> returnData = new HashMap<>();
        if (StringUtils.equals(BTNOK, source.getKey())) {
            Date drawDate =(Date) this.getModel().getValue("drawdate");
            Date acceptDate =(Date) this.getModel().getValue("acceptdate");
            // The checks run in order and stop at the first failure: a draw date after expiry, a
            // missing accept date, then a missing draw date; a draw date equal to the expiry
            // passes.
            if(EmptyUtil.isNoEmpty(drawDate) && EmptyUtil.isNoEmpty(expireDate) && drawDate.after(expireDate)){
                this.getView().showTipNotification(ResManager.loadKDString("出票日期不能晚于票据到期日。", "PayableConfirmBillEdit_0", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            if(EmptyUtil.isEmpty(acceptDate)){
                this.getView().showTipNotification(ResManager.loadKDString("请填写承兑日期!", "PayableConfirmBillEdit_1", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            if(EmptyUtil.isEmpty(drawDate)){
                this.getView().showTipNotification(ResManager.loadKDString("请填写出票日期。", "PayableConfirmBillEdit_2", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            returnData.put("draftbillno",this.getModel().getValue("draftbillno"));
            returnData.put("drawdate",this.getModel().getValue("drawdate"));
            returnData.put("acceptdate",this.getModel().getValue("acceptdate"));
            // The returned keys match the model field names, and the expiry date is not returned.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        Map<String, Object> customParams = parameter.getCustomParams();

        String draftBillNo = (String)customParams.get("draftBillNo");
        // Each date is parsed only when its parameter is present, and the value's toString must
        // match the pattern.
        Date issueDate = customParams.get("issueDate") != null?DateUtils.stringToDate(customParams.get("issueDate").toString(), "yyyy-MM-dd HH:mm:ss"):null;
        Date expireDate = customParams.get("expireDate") != null ? DateUtils.stringToDate(customParams.get("expireDate").toString(), "yyyy-MM-dd HH:mm:ss"):null;
        Date acceptdate = customParams.get("acceptdate") != null ? DateUtils.stringToDate(customParams.get("acceptdate").toString(), "yyyy-MM-dd HH:mm:ss"):null;
        this.getModel().setValue("draftbillno",draftBillNo);
        this.getModel().setValue("draftbillexpiredate",expireDate);
        this.getModel().setValue("drawdate",issueDate);
        // The accept date defaults to the issue date when the caller gives none, so the
        // accept-date check fails only when both are missing or the user clears the field.
        if(EmptyUtil.isNoEmpty(acceptdate)){
            this.getModel().setValue("acceptdate",acceptdate);
        }else {
            this.getModel().setValue("acceptdate",issueDate);
        }
    }

}
