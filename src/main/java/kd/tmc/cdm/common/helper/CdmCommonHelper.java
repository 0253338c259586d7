package kd.tmc.cdm.common.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>票据公共助手</p>
 */
public class CdmCommonHelper {

    /**
     * 打开单据界面：param 中 formId 为表单，showType 为打开方式，customParam 为传给单据的自定义参数。
     */
    @SuppressWarnings("unchecked")
    public static void showWebBill(Map<String, Object> param, AbstractFormPlugin plugin) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId((String) param.get("formId"));
        parameter.getOpenStyle().setShowType((ShowType) param.get("showType"));
        Map<String, Object> customParam = (Map<String, Object>) param.get("customParam");
        if (customParam != null) {
            parameter.getCustomParams().putAll(customParam);
        }
        plugin.getView().showForm(parameter);
    }
}
