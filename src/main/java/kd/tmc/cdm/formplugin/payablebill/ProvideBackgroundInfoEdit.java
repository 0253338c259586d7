/*
 * Dialog that, on OK, reads the background-info date, transferee and content fields and returns
 * them to the parent form under the keys bgInfoDate, bgInfoTransferee and bgInfoContent, then
 * closes. No field is validated, so empty values are returned as they are.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 付票确认提供背景信息
 */
public class ProvideBackgroundInfoEdit extends AbstractFormPlugin {
    /**
     * Sized for the three entries put into the return map.
     */
    private static final int INIT_MAP_CAPACITY = 3;
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("btnok", source.getKey())) {
            Date bgInfoDate = (Date) this.getModel().getValue("backgroundinfodate");
            String bgInfoTransferee = (String) this.getModel().getValue("backgroundinfotransferee");
            String bgInfoContent = (String) this.getModel().getValue("backgroundinfocontent");
            Map<String, Object> returnData = new HashMap<>(INIT_MAP_CAPACITY);
            returnData.put("bgInfoDate", bgInfoDate);
            returnData.put("bgInfoTransferee", bgInfoTransferee);
            returnData.put("bgInfoContent", bgInfoContent);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
