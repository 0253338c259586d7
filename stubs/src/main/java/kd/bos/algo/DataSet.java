// Stand-in for the host platform: a data set of rows held in memory, with the algebra the code uses (select, union, group by).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row> {
    private final List<String> fields;
    private final List<Row> rows;

    public DataSet(List<String> fields, List<Row> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public List<String> getFields() {
        return fields;
    }

    /** The named columns of every row; "a as b" renames. */
    public DataSet select(String selectFields) {
        List<String> names = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            sources.add(parts[0].trim());
            names.add(parts[parts.length - 1].trim());
        }
        List<Row> selected = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                values.put(names.get(i), row.get(sources.get(i)));
            }
            selected.add(new Row(values));
        }
        return new DataSet(names, selected);
    }

    /** The rows of this set followed by those of the other; both must have the same columns. */
    public DataSet union(DataSet other) {
        if (!fields.equals(other.fields)) {
            throw new IllegalArgumentException("union of data sets with other columns: " + fields + " / " + other.fields);
        }
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(fields, all);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public DataSet copy() {
        List<Row> copied = new ArrayList<>();
        rows.forEach(r -> copied.add(new Row(new LinkedHashMap<>(r.getValues()))));
        return new DataSet(new ArrayList<>(fields), copied);
    }

    public void close() {
    }
}
