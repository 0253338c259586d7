/*
 * Opens a bill form in the current view from a loosely typed parameter map.
 */
package kd.tmc.cdm.common.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>票据通用助手</p>
 */
public class CdmCommonHelper {

    /**
     * 按参数打开单据页面：formId、showType 和 customParam（自定义参数）
     */
    @SuppressWarnings("unchecked")
    public static void showWebBill(Map<String, Object> param, AbstractFormPlugin plugin) {
        // formId is required. showType is applied only when present, otherwise the default open
        // style stays, and each customParam entry is copied in as a separate custom parameter.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId((String) param.get("formId"));
        if (param.get("showType") != null) {
            showParameter.getOpenStyle().setShowType((ShowType) param.get("showType"));
        }
        Map<String, Object> customParam = (Map<String, Object>) param.get("customParam");
        if (customParam != null) {
            customParam.forEach(showParameter::setCustomParam);
        }
        plugin.getView().showForm(showParameter);
    }
}
