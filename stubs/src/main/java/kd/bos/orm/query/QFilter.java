// Stand-in for the platform: a filter on an entity's properties (dotted paths through references and entries), turned into SQL.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;

public class QFilter {
    private static final List<String> COMPARES = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=");

    private final String property;
    private final String cp;
    private final Object value;
    // a group: AND or OR over items
    private final String join;
    private final List<QFilter> items;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.join = null;
        this.items = null;
    }

    private QFilter(String join, List<QFilter> items) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.join = join;
        this.items = items;
    }

    /** Parses `a = ? AND (b.c like ? OR d is null)`; each ? takes the next of params. */
    public static QFilter of(String filter, Object... params) {
        return new Parser(filter, params).parse();
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        if (join != null) {
            StringBuilder sb = new StringBuilder("(");
            for (QFilter f : items) {
                sb.append(sb.length() > 1 ? " " + join + " " : "").append(f);
            }
            return sb.append(')').toString();
        }
        return property + " " + cp + (cp.endsWith("null") ? "" : " " + format(value));
    }

    private static String format(Object v) {
        if (v instanceof String) {
            return "'" + ((String) v).replace("'", "''") + "'";
        } else if (v instanceof Date) {
            return "'" + new Timestamp(((Date) v).getTime()) + "'";
        } else if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        } else if (v instanceof Collection || v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("(");
            for (Object o : values(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(format(o));
            }
            return sb.append(')').toString();
        }
        return String.valueOf(v);
    }

    private static List<?> values(Object v) {
        return v instanceof Collection ? new ArrayList<Object>((Collection<?>) v)
                : v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.singletonList(v);
    }

    /** The SQL condition on the row t<depth> of type; adds the values to params (stand-in). */
    public String toSql(EntityType type, int depth, List<Object> params) {
        if (join != null) {
            StringBuilder sb = new StringBuilder("(");
            for (QFilter f : items) {
                sb.append(sb.length() > 1 ? " " + join + " " : "").append(f.toSql(type, depth, params));
            }
            return sb.append(')').toString();
        }
        return atom(type, depth, property.split("\\."), 0, params);
    }

    private String atom(EntityType type, int depth, String[] path, int from, List<Object> params) {
        DynamicProperty p = prop(type, path, from);
        if (p instanceof EntryProp && from < path.length - 1) {
            EntityType item = ((EntryProp) p).getItemType();
            String b = "t" + (depth + 1);
            return "EXISTS (SELECT 1 FROM " + item.getAlias() + " " + b + " WHERE " + b + ".fid = t" + depth + ".fid AND "
                    + atom(item, depth + 1, path, from + 1, params) + ")";
        }
        String lhs = expr(type, depth, path, from);
        DynamicProperty leaf = leaf(type, path, from);
        if (cp.equals("is null") || cp.equals("is not null")) {
            return lhs + " " + cp.toUpperCase();
        } else if (cp.equals("in") || cp.equals("not in")) {
            List<?> list = values(value);
            if (list.isEmpty()) {
                return cp.equals("in") ? "1=0" : "1=1";
            }
            StringBuilder sb = new StringBuilder(lhs).append(cp.equals("in") ? " IN (" : " NOT IN (");
            for (int i = 0; i < list.size(); i++) {
                sb.append(i > 0 ? ",?" : "?");
                params.add(toDb(leaf, list.get(i)));
            }
            return sb.append(')').toString();
        } else if (cp.equals("like") || cp.equals("not like")) {
            params.add(String.valueOf(value));
            return lhs + " " + cp.toUpperCase() + " ?";
        } else if (!COMPARES.contains(cp)) {
            throw new IllegalArgumentException("`" + cp + "` is not supported.");
        } else if (value == null && (cp.equals("=") || cp.equals("!=") || cp.equals("<>"))) {
            return lhs + (cp.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        params.add(toDb(leaf, value));
        return lhs + " " + (cp.equals("!=") ? "<>" : cp) + " ?";
    }

    /** The SQL value of a property path seen from the row t<depth> of type (stand-in). */
    public static String expr(EntityType type, int depth, String[] path, int from) {
        DynamicProperty p = prop(type, path, from);
        String a = "t" + depth;
        String b = "t" + (depth + 1);
        if (from == path.length - 1 && p.getAlias() != null) {
            if (p.getTableName() == null) {
                return a + "." + p.getAlias();
            }
            String s = "s" + depth;
            return "(SELECT " + s + "." + p.getAlias() + " FROM " + p.getTableName() + " " + s + " WHERE " + s + ".fid = " + a + ".fid)";
        } else if (from < path.length - 1 && p instanceof DynamicComplexProperty) {
            EntityType ref = (EntityType) ((DynamicComplexProperty) p).getComplexType();
            return "(SELECT " + expr(ref, depth + 1, path, from + 1) + " FROM " + ref.getAlias() + " " + b + " WHERE " + b + ".fid = "
                    + expr(type, depth, new String[]{path[from]}, 0) + ")";
        } else if (from < path.length - 1 && p instanceof EntryProp) {
            EntityType item = ((EntryProp) p).getItemType();
            return "(SELECT MIN(" + expr(item, depth + 1, path, from + 1) + ") FROM " + item.getAlias() + " " + b + " WHERE " + b + ".fid = " + a + ".fid)";
        }
        throw new IllegalArgumentException("`" + String.join(".", path) + "` is illegal.");
    }

    /** The property a path ends at (stand-in). */
    public static DynamicProperty leaf(EntityType type, String[] path, int from) {
        DynamicProperty p = prop(type, path, from);
        if (from == path.length - 1) {
            return p;
        } else if (p instanceof EntryProp) {
            return leaf(((EntryProp) p).getItemType(), path, from + 1);
        } else if (p instanceof DynamicComplexProperty) {
            return leaf((EntityType) ((DynamicComplexProperty) p).getComplexType(), path, from + 1);
        }
        throw new IllegalArgumentException("`" + String.join(".", path) + "` is illegal.");
    }

    private static DynamicProperty prop(EntityType type, String[] path, int from) {
        DynamicProperty p = type.getProperty(path[from]);
        if (p == null) {
            throw new IllegalArgumentException("`" + String.join(".", path) + "` is illegal.");
        }
        return p;
    }

    /** The value as its column stores it: ids for references, '1'/'0' for booleans (stand-in). */
    public static Object toDb(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject || p instanceof DynamicComplexProperty) {
            return DynamicObject.toLong(v);
        }
        Object c = DynamicObject.convert(p, v);
        if (c instanceof Boolean) {
            return (Boolean) c ? "1" : "0";
        } else if (c instanceof Date && !(c instanceof Timestamp)) {
            return new Timestamp(((Date) c).getTime());
        }
        return c;
    }

    private static class Parser {
        private final List<String> tokens = new ArrayList<String>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            for (int i = 0, n = text.length(); i < n; ) {
                char c = text.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i = j;
                    continue;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder(c == '\'' ? "'" : "");
                    while (j < n) {
                        char d = text.charAt(j++);
                        if (d == c && (j >= n || text.charAt(j) != c)) {
                            break;
                        }
                        j += d == c ? 1 : 0;
                        sb.append(d);
                    }
                    tokens.add(sb.toString());
                } else if ("<>!".indexOf(c) >= 0) {
                    j += j < n && "=>".indexOf(text.charAt(j)) >= 0 ? 1 : 0;
                    tokens.add(text.substring(i, j));
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                    while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_.$".indexOf(text.charAt(j)) >= 0)) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                } else {
                    tokens.add(String.valueOf(c));
                }
                i = j;
            }
        }

        QFilter parse() {
            QFilter f = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("`" + tokens.get(pos) + "` is unexpected.");
            }
            return f;
        }

        private QFilter or() {
            List<QFilter> list = new ArrayList<QFilter>();
            list.add(and());
            while (accept("or")) {
                list.add(and());
            }
            return list.size() == 1 ? list.get(0) : new QFilter("OR", list);
        }

        private QFilter and() {
            List<QFilter> list = new ArrayList<QFilter>();
            list.add(unary());
            while (accept("and")) {
                list.add(unary());
            }
            return list.size() == 1 ? list.get(0) : new QFilter("AND", list);
        }

        private QFilter unary() {
            if (accept("(")) {
                QFilter f = or();
                expect(")");
                return f;
            }
            String path = next();
            while (accept(".")) {
                path += "." + next();
            }
            String op = next().toLowerCase();
            if (op.equals("is")) {
                boolean not = accept("not");
                expect("null");
                return new QFilter(path, not ? "is not null" : "is null", null);
            }
            boolean not = op.equals("not");
            op = not ? next().toLowerCase() : op;
            if (op.equals("like")) {
                return new QFilter(path, not ? "not like" : "like", value());
            } else if (op.equals("in")) {
                List<Object> values = new ArrayList<Object>();
                expect("(");
                do {
                    values.add(value());
                } while (accept(","));
                expect(")");
                return new QFilter(path, not ? "not in" : "in", values);
            } else if (!not && COMPARES.contains(op)) {
                return new QFilter(path, op, value());
            }
            throw new IllegalArgumentException("`" + op + "` is unexpected.");
        }

        private Object value() {
            String t = next();
            if (t.equals("?")) {
                if (param >= params.length) {
                    throw new IllegalArgumentException("Params and ? not matched.");
                }
                return params[param++];
            } else if (t.startsWith("'")) {
                return t.substring(1);
            } else if (t.equalsIgnoreCase("null")) {
                return null;
            } else if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                return Boolean.valueOf(t);
            } else if (t.matches("-?\\d+")) {
                return Long.valueOf(t);
            } else if (t.matches("-?\\d*\\.\\d+")) {
                return new BigDecimal(t);
            }
            throw new IllegalArgumentException("`" + t + "` is unexpected.");
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("The filter ends too early.");
            }
            return tokens.get(pos++);
        }

        private boolean accept(String t) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!accept(t)) {
                throw new IllegalArgumentException("`" + t + "` is expected.");
            }
        }
    }
}
