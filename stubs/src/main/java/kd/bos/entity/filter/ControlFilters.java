// Stand-in for the host platform: the values chosen in a list's filter panel, by field (e.g. "company.id").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public ControlFilters() {
    }

    public ControlFilters(Map<String, List<Object>> values) {
        values.forEach((field, v) -> filters.put(field, new ControlFilter(new ArrayList<>(v))));
    }

    /** The values chosen for the field; an empty list when none are. */
    public List<Object> getFilter(String field) {
        ControlFilter filter = filters.get(field);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }

    public Map<String, ControlFilter> getControlFiltersMap() {
        return filters;
    }
}
