// Stand-in for the host platform: the event when a user searches a list with filter values.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** The searched values by field name. */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

    /** The search as the filter container hands it on: the values grouped by kind of filter. */
    public SearchClickEvent getSearchClickEvent() {
        return new SearchClickEvent(filterValues);
    }

    public List<Object> getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
