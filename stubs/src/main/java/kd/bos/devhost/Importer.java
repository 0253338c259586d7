// Stand-in for the host platform: the standard import of a bill: a source JSON (header values, entries as arrays of
// rows, base data as {"number" | "name" | "id"}) goes through the form's plug-ins into a new bill of the form.
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.orm.query.QFilter;

public final class Importer {
    private Importer() {
    }

    /** Imports the source into a new bill of the form (beforeImportData first); gives the form with the bill. */
    public static FormView importBill(String formId, JSONObject source) {
        longs(source);
        FormView view = Host.open(formId);
        view.getPlugins().forEach(p -> p.beforeImportData(new BeforeImportDataEventArgs(view, source)));
        RowMapper mapper = new RowMapper(source);
        IDataModel model = view.getModel();
        model.beginInit();
        for (Map.Entry<String, Object> e : source.entrySet()) {
            DynamicProperty p = model.getDataEntityType().getProperty(e.getKey());
            if (p != null && p.isEntry()) {
                model.getEntryEntity(p.getName()).clear();
                for (Object r : (JSONArray) e.getValue()) {
                    int row = model.createNewEntryRow(p.getName());
                    for (Map.Entry<String, Object> c : ((JSONObject) r).entrySet()) {
                        DynamicProperty f = p.getItemType().getProperty(c.getKey());
                        if (f != null) {
                            model.setValue(c.getKey(), value(view, mapper, f, c.getValue()), row);
                        }
                    }
                }
            } else if (p != null) {
                model.setValue(e.getKey(), value(view, mapper, p, e.getValue()));
            }
        }
        model.endInit();
        return view;
    }

    /** The platform hands the source's whole numbers on as Long, also where the source was read from text. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Importer::longs);
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /** A base data value is looked up by its number and name; when nothing is found the plug-ins may add ids. */
    private static Object value(FormView view, RowMapper mapper, DynamicProperty field, Object value) {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject keys = (JSONObject) value;
        if (keys.get("id") != null) {
            return keys.get("id");
        }
        List<Object> ids = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        for (String key : new String[]{"number", "name"}) {
            if (keys.get(key) != null) {
                filters.add(new QFilter(key, "=", keys.get(key)));
            }
        }
        for (String entity : field.getRefEntity().split(",")) {
            if (!filters.isEmpty()) {
                Query.records(entity, filters.toArray(new QFilter[0])).forEach(r -> ids.add(r.getPkValue()));
            }
        }
        if (ids.isEmpty()) {
            Map<BasedataItem, List<Object>> result = new LinkedHashMap<>();
            result.put(new BasedataItem(field.getRefEntity(), field.getName()), ids);
            view.getPlugins().forEach(p -> p.queryImportBasedata(new QueryImportBasedataEventArgs(mapper, result)));
        }
        return ids.isEmpty() ? null : ids.get(0);
    }
}
