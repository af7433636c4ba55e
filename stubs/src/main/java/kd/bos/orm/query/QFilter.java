// Stand-in for the platform's class QFilter: a condition "property operator value"; and/or join further filters to this one in place.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(java.util.Locale.ROOT);
        this.value = value;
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

    public List<QFilterNest> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        String text = property + " " + cp + (cp.endsWith("null") ? "" : " " + valueText());
        for (QFilterNest nest : nests) {
            text = "(" + text + ") " + nest.getOp() + " (" + nest.getFilter() + ")";
        }
        return text;
    }

    private String valueText() {
        if (value instanceof Collection) {
            return valueTextOf((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return valueTextOf(Arrays.asList((Object[]) value));
        }
        return literal(value);
    }

    private static String valueTextOf(Collection<?> values) {
        return "(" + values.stream().map(QFilter::literal).reduce((a, b) -> a + "," + b).orElse("") + ")";
    }

    private static String literal(Object value) {
        return value instanceof CharSequence || value instanceof Character ? "'" + value + "'" : String.valueOf(value);
    }

    /** One filter joined to another with AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String op;

        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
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
}
