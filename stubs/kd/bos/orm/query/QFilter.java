// Stand-in for the platform's QFilter: one condition "=" or "in" on a property, tested against a record.
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        if ("in".equals(compare)) {
            return ((Collection<?>) value).stream().anyMatch(item -> same(actual, item));
        }
        // This stub matches any compare other than "in" as equality, while the platform's QFilter
        // also has operators such as ">" and "like".
        return same(actual, value);
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return ((Number) actual).longValue() == ((Number) expected).longValue();
        }
        return actual != null && actual.toString().equals(String.valueOf(expected));
    }
}
