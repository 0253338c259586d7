// Stand-in for the host platform: builds the parameters that open common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** The parameter that opens the list of an entity (as a picker when isLookUp). */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }

    /** The parameter that opens the picker list of an entity; f7Style and showApproved are the platform's display options. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter parameter = createShowListForm(billFormId, true);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
