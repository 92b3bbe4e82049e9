// Stand-in for the platform's QFilter: property, compare operator, value, plus and/or nests (changed in place).
// The stand-in evaluates it in Java over loaded objects (test): paths follow references and any entry row may match.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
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

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    /** The and/or nests; with deep, the nests of nested filters too. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (deep) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** Whether the object matches: this condition, then each nest in order (and/or). */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (QFilterNest n : nests) {
            result = "AND".equals(n.op) ? result && n.filter.test(obj) : result || n.filter.test(obj);
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> left = property.matches("-?\\d+") ? Collections.singletonList(property) : values(obj, property);
        List<Object> right = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList())
                : Collections.singletonList(value);
        switch (cp) {
            case "=":
            case "in":
                return left.stream().anyMatch(l -> right.stream().anyMatch(r -> eq(l, r)));
            case "!=":
            case "<>":
            case "not in":
                return left.stream().noneMatch(l -> right.stream().anyMatch(r -> eq(l, r)));
            case "is null":
                return left.stream().anyMatch(l -> l == null || "".equals(l));
            case "is not null":
                return left.stream().anyMatch(l -> l != null && !"".equals(l));
            case "like":
            case "not like":
                Pattern p = Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
                boolean any = left.stream().anyMatch(l -> l != null && p.matcher(norm(l).toString()).matches());
                return "like".equals(cp) == any;
            case ">":
                return left.stream().anyMatch(l -> l != null && compare(l, value) > 0);
            case ">=":
                return left.stream().anyMatch(l -> l != null && compare(l, value) >= 0);
            case "<":
                return left.stream().anyMatch(l -> l != null && compare(l, value) < 0);
            case "<=":
                return left.stream().anyMatch(l -> l != null && compare(l, value) <= 0);
            default:
                throw new IllegalArgumentException("stand-in QFilter: operator not supported: " + cp);
        }
    }

    /** All values at the path: through references, and through every row of an entry or multi-reference. */
    public static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path, out);
        return out;
    }

    private static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof Collection) {
            for (Object row : (Collection<?>) obj) {
                collect(row, path, out);
            }
            return;
        }
        if (obj == null) {
            out.add("id".equals(path) ? (Object) 0L : null);
            return;
        }
        DynamicObject o = (DynamicObject) obj;
        if ("id".equals(path) && o.containsProperty("fbasedataid")) {
            out.add(o.get("fbasedataid_id"));
            return;
        }
        if (o.getDataEntityType() != null && o.getDataEntityType().getProperty(path) instanceof BasedataProp && o.get(path) == null) {
            out.add(0L);
            return;
        }
        if (o.values().containsKey(path) || o.containsProperty(path)) {
            Object v = o.get(path);
            if (v instanceof Collection) {
                for (Object row : (Collection<?>) v) {
                    DynamicObject r = (DynamicObject) row;
                    out.add(r.containsProperty("fbasedataid_id") ? r.get("fbasedataid_id") : r.getPkValue());
                }
                return;
            }
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (o.containsProperty("fbasedataid")) {
                collect(o.get("fbasedataid"), path, out);
            } else {
                out.add(o.get(path));
            }
            return;
        }
        String head = path.substring(0, dot);
        if (!o.containsProperty(head) && o.containsProperty("fbasedataid")) {
            collect(o.get("fbasedataid"), path, out);
            return;
        }
        collect(o.get(head), path.substring(dot + 1), out);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character || v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /** Lenient equality: numbers by value ("1" equals 1L), Character as String, Boolean as true/1, dates by time. */
    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = num(a);
            BigDecimal nb = num(b);
            return na != null && nb != null && na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Lenient order: numbers by value, dates by time, otherwise as text. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da != null && db != null) {
                return Long.compare(da.getTime(), db.getTime());
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = num(a);
            BigDecimal nb = num(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal num(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        sb.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
