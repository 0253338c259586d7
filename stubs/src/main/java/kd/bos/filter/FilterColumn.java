// Stand-in for the host platform: a column of a list filter container.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

public class FilterColumn {
    private final String fieldName;
    private List<ComboItem> comboItems = new ArrayList<>();
    private Object defaultValue;
    private List<Object> defaultValues = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private final ControlFilters context = new ControlFilters();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** The filters that limit the choices of this column. */
    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = new ArrayList<>(java.util.Arrays.asList(defaultValues));
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The filter panel's chosen values when the column is set up (none yet when the list opens). */
    public ControlFilters getContext() {
        return context;
    }
}
