/*
 * Stand-in for the host platform's entity database: one in-memory store of DynamicObject rows by
 * entity name, which the stand-in's service helpers read. Values compare as a database would:
 * true equals "1", a reference equals its id, "550" equals 550L.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public final class EntityStore {

    private static final Map<String, List<DynamicObject>> ROWS = new ConcurrentHashMap<>();

    private EntityStore() {
    }

    /**
     * Adds the row, or replaces the stored row with the same id; a row without an id gets one.
     */
    public static synchronized void save(DynamicObject row) {
        if (row.get("id") == null) {
            row.set("id", DBServiceHelper.genGlobalLongId());
        }
        List<DynamicObject> rows = ROWS.computeIfAbsent(row.getDynamicObjectType().getName(), k -> new ArrayList<>());
        rows.removeIf(stored -> sameValue(stored.get("id"), row.get("id")));
        rows.add(row);
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(ROWS.getOrDefault(entity, new ArrayList<>()));
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<QFilter> conditions = filters == null ? new ArrayList<>() : Arrays.asList(filters);
        return rows(entity).stream()
                .filter(row -> conditions.stream().allMatch(filter -> filter == null || filter.test(row)))
                .collect(Collectors.toList());
    }

    /**
     * Sorts by a comma-separated list of properties, each optionally followed by asc or desc.
     */
    public static List<DynamicObject> sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return sorted;
    }

    /**
     * The rows as a DataSet of the given comma-separated fields; a reference reads as its id.
     */
    public static DataSet toDataSet(List<DynamicObject> rows, String fields) {
        List<Row> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            result.add(new Row(select(row, fields)));
        }
        return new DataSet(result);
    }

    public static Map<String, Object> select(DynamicObject row, String fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            Object value = row.get(field.trim());
            values.put(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
        }
        return values;
    }

    public static boolean sameValue(Object a, Object b) {
        Object left = normalize(a);
        return left != null && Objects.equals(left, normalize(b));
    }

    /**
     * The value as a database would compare it: booleans as "1" or "0", numbers and numeric text
     * as plain decimal text, references as their id.
     */
    public static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return "true".equalsIgnoreCase(text) ? "1" : "0";
        }
        try {
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static int compare(Object a, Object b) {
        Object left = normalize(a);
        Object right = normalize(b);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        } catch (NumberFormatException e) {
            return left.toString().compareTo(right.toString());
        }
    }
}
