// Stand-in for the host platform: a search of a list's filter container, its values grouped by kind of filter.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();

    /** The searched values by field name form the "customfilter" group, one {FieldName: [field], Value: values} each. */
    public SearchClickEvent(Map<String, List<Object>> values) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        values.forEach((field, value) -> {
            Map<String, List<Object>> filter = new HashMap<>();
            filter.put("FieldName", Collections.singletonList(field));
            filter.put("Value", value);
            custom.add(filter);
        });
        filterValues.put("customfilter", custom);
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
