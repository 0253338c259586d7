// Stand-in for the host platform: the form registry and entity metadata, read from metadata/<id>.json in src/main/resources.
package kd.bos.devhost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * One file per form or entity id: {"kind": "bill|base|list|dynamic|entity", "entity": ..., "app": ...,
 * "caption": ..., "plugins": [...], "listPlugins": [...], "controls": {"key": "button|label|billlist|..."},
 * "filters": ["company.name", ...], "fields": {"name": "text|largetext|combo|boolean|int|long|decimal|date|multilang",
 * "ref": "basedata:entity", "tags": "mulbasedata:entity", "entry": {"type": "entry", "fields": {...}},
 * "status": {"type": "combo", "default": "A"}}}.
 */
public final class Metadata {
    private static final Map<String, FormMeta> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    public static final class FormMeta {
        public String id;
        public String kind = "dynamic";
        public String entity;
        public String appId = "cdm";
        public String caption;
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public Map<String, String> controls = new LinkedHashMap<>();
        public List<String> filters = new ArrayList<>();
        /** "filterDefaults": {"company.name": [100]}: the default values of common filter columns. */
        public Map<String, List<Object>> filterDefaults = new HashMap<>();
        public String mainOrg;
        /** "closingOperations": ["btnok"]: operations after which the form closes (as a returndata operation does). */
        public List<String> closingOperations = new ArrayList<>();
        public boolean registered;
        /** "sources": [entity, ...]: a view that answers from the stored records of these entities. */
        public List<String> sources = new ArrayList<>();
    }

    public static synchronized FormMeta form(String id) {
        return FORMS.computeIfAbsent(id, Metadata::readForm);
    }

    public static synchronized MainEntityType entityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = new MainEntityType(name);
            TYPES.put(name, type);
            JSONObject json = read(name);
            String kind = json == null ? "entity" : json.getString("kind");
            type.addProperty(new DynamicProperty("id", "long", null, null));
            if ("bill".equals(kind)) {
                type.addProperty(new DynamicProperty("billno", "text", null, null));
                type.addProperty(new DynamicProperty("billstatus", "combo", null, "A"));
            } else if ("base".equals(kind)) {
                type.addProperty(new DynamicProperty("number", "text", null, null));
                type.addProperty(new DynamicProperty("name", "multilang", null, null));
                type.addProperty(new DynamicProperty("status", "combo", null, "C"));
                type.addProperty(new DynamicProperty("enable", "combo", null, "1"));
            }
            if (json != null && json.getJSONObject("fields") != null) {
                addFields(type, json.getJSONObject("fields"));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            String kind;
            String ref = null;
            Object def = null;
            JSONObject entryFields = null;
            if (e.getValue() instanceof JSONObject) {
                JSONObject spec = (JSONObject) e.getValue();
                kind = spec.getString("type");
                ref = spec.getString("ref");
                def = spec.get("default");
                entryFields = spec.getJSONObject("fields");
            } else {
                String spec = String.valueOf(e.getValue());
                int colon = spec.indexOf(':');
                kind = colon < 0 ? spec : spec.substring(0, colon);
                ref = colon < 0 ? null : spec.substring(colon + 1);
            }
            if (def instanceof Number && "decimal".equals(kind)) {
                def = new java.math.BigDecimal(def.toString());
            }
            DynamicProperty property = new DynamicProperty(name, kind, ref, def);
            if ("entry".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new DynamicProperty("id", "long", null, null));
                rowType.addProperty(new DynamicProperty("seq", "int", null, null));
                rowType.setParentProperty(property);
                if (entryFields != null) {
                    addFields(rowType, entryFields);
                }
                property.setItemType(rowType);
            } else if ("mulbasedata".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(type.getName() + "_" + name);
                rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, null));
                rowType.setParentProperty(property);
                property.setItemType(rowType);
            }
            type.addProperty(property);
        }
    }

    private static FormMeta readForm(String id) {
        FormMeta meta = new FormMeta();
        meta.id = id;
        meta.entity = id;
        JSONObject json = read(id);
        if (json == null) {
            return meta;
        }
        meta.registered = true;
        meta.kind = json.getString("kind") == null ? "dynamic" : json.getString("kind");
        if (json.getString("entity") != null) {
            meta.entity = json.getString("entity");
        }
        if (json.getString("app") != null) {
            meta.appId = json.getString("app");
        }
        meta.caption = json.getString("caption");
        meta.mainOrg = json.getString("mainOrg");
        if (json.getJSONArray("plugins") != null) {
            meta.plugins = json.getJSONArray("plugins").toJavaList(String.class);
        }
        if (json.getJSONArray("listPlugins") != null) {
            meta.listPlugins = json.getJSONArray("listPlugins").toJavaList(String.class);
        }
        if (json.getJSONObject("controls") != null) {
            json.getJSONObject("controls").forEach((k, v) -> meta.controls.put(k, String.valueOf(v)));
        }
        if (json.getJSONArray("closingOperations") != null) {
            meta.closingOperations = json.getJSONArray("closingOperations").toJavaList(String.class);
        }
        if (json.getJSONArray("filters") != null) {
            meta.filters = json.getJSONArray("filters").toJavaList(String.class);
        }
        if (json.getJSONObject("filterDefaults") != null) {
            json.getJSONObject("filterDefaults").forEach((k, v) -> meta.filterDefaults.put(k, new ArrayList<Object>((List<?>) v)));
        }
        if (json.getJSONArray("sources") != null) {
            meta.sources = json.getJSONArray("sources").toJavaList(String.class);
        }
        return meta;
    }

    /** The metadata file of the given id as JSON, or null. */
    static JSONObject json(String id) {
        return read(id);
    }

    private static JSONObject read(String id) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + id, e);
        }
    }

}
