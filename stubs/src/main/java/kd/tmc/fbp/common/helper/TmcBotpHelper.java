// Replacement for the treasury base library: opens the related-bills (track) view for given entity ids.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class TmcBotpHelper {
    public static void showTrackParameter(List<Tuple<String, List<Long>>> entityIds, IFormView view) {
        Map<String, List<Long>> tracked = new LinkedHashMap<>();
        for (Tuple<String, List<Long>> tuple : entityIds) {
            tracked.put(tuple.getItem1(), tuple.getItem2());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_trackdown");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("trackentities", tracked);
        view.showForm(parameter);
    }
}
