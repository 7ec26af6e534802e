/*
 * Stand-in for the host platform: a query condition on an entity's properties, evaluated in memory
 * against the rows of the stand-in's entity store. Operators: "=", "in", "ftlike" (contains);
 * conditions joined by and(...); QFilter.of("prop=?", value); QFilter.join(...) keeps the rows whose
 * property matches a row of another entity that passes the joined condition.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class QFilter {

    private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+)\\s*(=|\\bin\\b|\\bftlike\\b)\\s*\\?\\s*");
    private static final String JOIN = "join";

    private final String property;
    private final String cp;
    private final Object value;
    private final String joinProperty;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String joinProperty) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.joinProperty = joinProperty;
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches() || params.length != 1) {
            throw new IllegalArgumentException("expression not supported by the stand-in: " + expression);
        }
        return new QFilter(matcher.group(1), matcher.group(2), params[0]);
    }

    /**
     * Keeps the rows whose property equals joinProperty ("entity.field") of some row of that entity
     * which passes joinFilter; joinFilter names its properties with the same "entity." prefix.
     */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter) {
        return new QFilter(property, JOIN, joinFilter, joinProperty);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Whether the row passes this condition and all that are and-ed to it.
     */
    public boolean test(DynamicObject row) {
        return test(row, null);
    }

    private boolean test(DynamicObject row, String prefix) {
        if (!testSelf(row, prefix)) {
            return false;
        }
        return ands.stream().allMatch(filter -> filter.test(row, prefix));
    }

    private boolean testSelf(DynamicObject row, String prefix) {
        String path = prefix != null && property.startsWith(prefix + ".") ? property.substring(prefix.length() + 1) : property;
        Object actual = row.get(path);
        switch (cp) {
            case "=":
                return EntityStore.sameValue(actual, value);
            case "in":
                return values(value).stream().anyMatch(candidate -> EntityStore.sameValue(actual, candidate));
            case "ftlike":
                return actual != null && value != null && actual.toString().contains(value.toString());
            case JOIN:
                int dot = joinProperty.indexOf('.');
                String entity = joinProperty.substring(0, dot);
                String field = joinProperty.substring(dot + 1);
                return EntityStore.rows(entity).stream()
                        .filter(joined -> ((QFilter) value).test(joined, entity))
                        .anyMatch(joined -> EntityStore.sameValue(actual, joined.get(field)));
            default:
                throw new UnsupportedOperationException("operator not supported by the stand-in: " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    @Override
    public String toString() {
        String self = JOIN.equals(cp) ? property + " join " + joinProperty + " on (" + value + ")"
                : property + " " + cp + " " + Objects.toString(value);
        StringBuilder builder = new StringBuilder(self);
        ands.forEach(filter -> builder.append(" and ").append(filter));
        return builder.toString();
    }
}
