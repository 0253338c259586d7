// Stand-in for the host platform: a grouping of a data set; finish gives one row per distinct key.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;

    public GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public DataSet finish() {
        Map<List<Object>, Row> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            Map<String, Object> values = new LinkedHashMap<>();
            for (String f : groupFields) {
                key.add(row.get(f));
                values.put(f, row.get(f));
            }
            groups.putIfAbsent(key, new Row(values));
        }
        return new DataSet(Arrays.asList(groupFields), new ArrayList<>(groups.values()));
    }
}
