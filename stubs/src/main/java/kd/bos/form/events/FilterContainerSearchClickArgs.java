// Stand-in for the host platform: the event when a user searches a list with filter values.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** The searched values as the platform hands them: "customfilter" to a list of {FieldName: [field], Value: values}. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        filterValues.forEach((field, values) -> {
            Map<String, List<Object>> item = new HashMap<>();
            item.put("FieldName", new ArrayList<>(Arrays.asList(field)));
            item.put("Value", new ArrayList<>(values));
            custom.add(item);
        });
        Map<String, List<Map<String, List<Object>>>> result = new HashMap<>();
        result.put("customfilter", custom);
        return result;
    }

    public FilterContainerSearchClickArgs getSearchClickEvent() {
        return this;
    }

    public List<Object> getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
