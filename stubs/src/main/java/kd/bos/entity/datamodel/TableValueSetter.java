// Stand-in for the host platform: the values of new entry rows, as fields and rows of values in field order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** Adds a field; its values, if any, fill that column of the rows in order (rows are added as needed). */
    public void addField(String field, Object... values) {
        addField(field);
        for (int i = 0; i < values.length; i++) {
            if (rows.size() <= i) {
                rows.add(new Object[fields.size()]);
            }
            Object[] row = java.util.Arrays.copyOf(rows.get(i), fields.size());
            row[fields.size() - 1] = values[i];
            rows.set(i, row);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
