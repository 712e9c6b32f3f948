/*
 * Stand-in for the platform's QFilter: a condition on a field, with further conditions joined by
 * and/or from left to right. Operators: =, in, not in (a collection or an array), >= and like
 * (% as wildcard). A reference compares by its id, Integer and Long by value, dates by time.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /**
     * Joined conditions in order, each as {Boolean and, QFilter}.
     */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Only the constant form "a != b" is in use, e.g. "1 != 1", a filter that holds for no row.
     */
    public static QFilter of(String expression) {
        String[] sides = expression.split("!=");
        return new QFilter(null, null, !sides[0].trim().equals(sides[1].trim()));
    }

    public QFilter and(String property, String cp, Object value) {
        nests.add(new Object[]{true, new QFilter(property, cp, value)});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{false, new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The fields this filter reads, so that the store knows which entry collection a row runs
     * through.
     */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        if (property != null) {
            properties.add(property);
        }
        for (Object[] nest : nests) {
            properties.addAll(((QFilter) nest[1]).getProperties());
        }
        return properties;
    }

    /**
     * Whether a row holds, given the value of each field of the row.
     */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = property == null ? (Boolean) value : holds(normalize(valueOf.apply(property)));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valueOf);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean holds(Object stored) {
        if (stored == null) {
            return false;
        }
        switch (cp) {
            case QCP.equals:
                return stored.equals(normalize(value));
            case QCP.in:
                return values().contains(stored);
            case "not in":
                return !values().contains(stored);
            case QCP.large_equals:
                return ((Comparable) stored).compareTo(normalize(value)) >= 0;
            case QCP.like:
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote)
                        .collect(Collectors.joining(".*"));
                return stored.toString().matches(regex);
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private List<Object> values() {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return items.stream().map(QFilter::normalize).collect(Collectors.toList());
    }

    private static Object normalize(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }
}
