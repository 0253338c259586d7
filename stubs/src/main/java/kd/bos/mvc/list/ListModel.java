// Stand-in for the host platform: the model of a list control: its entity and the filters it was last loaded with.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;

public class ListModel implements IListModel {
    private final String entityId;
    private FilterParameter filterParameter;

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }
}
