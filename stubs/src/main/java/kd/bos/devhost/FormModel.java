// Stand-in for the host platform: the data model that the stand-in gives each opened form.
package kd.bos.devhost;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormModel extends AbstractFormDataModel {
    public FormModel(MainEntityType type, FormView view) {
        super(type, view);
    }
}
