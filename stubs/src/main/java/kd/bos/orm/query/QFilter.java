// Stand-in for the host platform: a query condition, evaluated for real against the records of the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return Collections.unmodifiableList(nests);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** A nested condition joined with "and" or "or". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** True when the record meets this condition and its nests, taken left to right. */
    public boolean test(DynamicObject record) {
        boolean result = testOwn(record);
        for (QFilterNest nest : nests) {
            result = "and".equals(nest.op) ? result && nest.filter.test(record) : result || nest.filter.test(record);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject record) {
        if (property.matches("-?\\d+")) {
            return compare(new BigDecimal(property), value) == 0 == (QCP.equals.equals(cp));
        }
        List<Object> actuals = new ArrayList<>();
        collect(record, property, actuals);
        // A negated operator passes here when no value at the path matches, so a null field passes
        // x != 5 or x not in (5). In SQL, a null makes such a condition unknown, and the row is
        // dropped.
        if (cp.startsWith("not") || cp.equals(QCP.not_equals) || cp.equals(QCP.not_equals2)) {
            return actuals.stream().noneMatch(a -> matches(a, positive(cp)));
        }
        return actuals.stream().anyMatch(a -> matches(a, cp));
    }

    private static String positive(String cp) {
        switch (cp) {
            case QCP.not_in:
                return QCP.in;
            case QCP.not_like:
                return QCP.like;
            default:
                return QCP.equals;
        }
    }

    /** The values at a dotted path; an entry on the way gives one value per row. */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.getValues().containsKey(path)) {
            out.add(flatten(obj.get(path)));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(flatten(obj.get(path)));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object next = obj.get(head);
        if (next instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) next;
            boolean multi = !rows.isEmpty() && rows.get(0).getValues().containsKey("fbasedataid") && !rest.startsWith("fbasedataid");
            if (multi) {
                for (DynamicObject row : rows) {
                    collect(row.get("fbasedataid"), rest, out);
                }
                return;
            }
        }
        collect(next, rest, out);
    }

    private static Object flatten(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            return rows.isEmpty() ? null : flatten(rows.get(0).get("fbasedataid"));
        }
        return v;
    }

    private boolean matches(Object actual, String op) {
        switch (op) {
            case QCP.is_null:
                return isBlank(actual);
            case QCP.is_notnull:
                return !isBlank(actual);
            case QCP.in:
                return values(value).stream().anyMatch(v -> compare(actual, v) == 0);
            case QCP.like:
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return actual != null && String.valueOf(actual).matches("(?s)" + pattern);
            case QCP.equals:
                return compare(actual, value) == 0;
            case QCP.large_than:
                return compare(actual, value) > 0;
            case QCP.large_equals:
                return compare(actual, value) >= 0;
            case QCP.less_than:
                return compare(actual, value) < 0;
            case QCP.less_equals:
                return compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare operator " + op);
        }
    }

    private static boolean isBlank(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    /** Compares as the database would: numbers by value (a missing number is 0), dates by time, else text. */
    public static int compare(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        // A null compared with a number counts as 0 here, so x = 0 and x <= 0 both hold when x is
        // null. In SQL, any comparison with null is unknown and selects no row.
        if (a == null && nb != null) {
            return BigDecimal.ZERO.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Objects.equals(bool(a), bool(b)) ? 0 : 1;
        }
        String sa = a == null ? "" : String.valueOf(a).trim();
        String sb = b == null ? "" : String.valueOf(b).trim();
        return sa.compareTo(sb);
    }

    private static Boolean bool(Object v) {
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?") && ((String) v).length() < 20) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("date", value instanceof Date);
        json.put("v", value instanceof Date ? ((Date) value).getTime() : value);
        JSONArray children = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject child = nest.filter.toJson();
            child.put("op", nest.op);
            children.add(child);
        }
        json.put("nests", children);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        Object value = json.get("v");
        if (json.getBooleanValue("date")) {
            value = new Date(json.getLongValue("v"));
        }
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), value);
        JSONArray children = json.getJSONArray("nests");
        for (int i = 0; children != null && i < children.size(); i++) {
            JSONObject child = children.getJSONObject(i);
            filter.nests.add(new QFilterNest(child.getString("op"), fromJson(child)));
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return sb.toString();
    }
}
