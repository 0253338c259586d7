// Stand-in for the host platform: the conversion engine's part: maps stored source bills to new target bills by a
// conversion rule and runs the rule's conversion plug-ins.
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * A rule is metadata/&lt;ruleId&gt;.json: {"kind": "convert", "source": entity, "entity": target entity,
 * "plugins": [...], "mapping": {"target field": "source path"}, "splitEntry": entry}. Each source bill gives one
 * new target bill, or one per row of its splitEntry, whose "entry.x" paths read that row: the fields both entities
 * share by name are copied (entries of the same name row by row, by the rows' shared field names), then the
 * mapping sets its fields; the plug-ins' afterFieldMapping follows.
 */
public final class Conversion {
    private static final List<String> OWN = Arrays.asList("id", "billno", "billstatus");

    private Conversion() {
    }

    /** Converts the stored source bills of the given ids; gives the new, unsaved target bills. */
    public static DynamicObject[] convert(String ruleId, Map<String, String> variables, Object... sourcePks) {
        JSONObject rule = Metadata.json(ruleId);
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(rule.getString("source"));
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(rule.getString("entity"));
        JSONObject mapping = rule.getJSONObject("mapping");
        List<DynamicObject> bills = new ArrayList<>();
        String split = rule.getString("splitEntry");
        for (Object pk : sourcePks) {
            DynamicObject source = DataStore.load(sourceType.getName(), pk);
            for (DynamicObject row : split == null ? Arrays.asList(source) : source.getDynamicObjectCollection(split)) {
                DynamicObject bill = new DynamicObject(targetType);
                map(source, bill);
                if (mapping != null) {
                    mapping.forEach((field, path) -> set(bill, field, String.valueOf(path).startsWith(split + ".")
                            ? row.get(String.valueOf(path).substring(split.length() + 1)) : source.get(String.valueOf(path))));
                }
                bills.add(bill);
            }
        }
        OperateOption option = OperateOption.create();
        if (variables != null) {
            variables.forEach(option::setVariableValue);
        }
        AfterFieldMappingEventArgs args = new AfterFieldMappingEventArgs(new ExtendedDataEntitySet(targetType.getName(), bills));
        for (String className : rule.getJSONArray("plugins").toJavaList(String.class)) {
            AbstractConvertPlugIn plugin;
            try {
                plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
            plugin.setContext(sourceType, targetType, option);
            plugin.afterFieldMapping(args);
        }
        return bills.toArray(new DynamicObject[0]);
    }

    private static void map(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            DynamicProperty from = source.getDataEntityType().getProperty(p.getName());
            if (from == null || OWN.contains(p.getName()) || from.isEntry() != ((DynamicProperty) p).isEntry()) {
                continue;
            }
            if (from.isEntry()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    map(row, rows.addNew());
                }
            } else {
                set(target, p.getName(), source.get(p.getName()));
            }
        }
    }

    private static void set(DynamicObject target, String field, Object value) {
        DynamicProperty property = target.getDataEntityType().getProperty(field);
        target.set(field, property == null ? value : AbstractFormDataModel.convert(property, value));
    }
}
