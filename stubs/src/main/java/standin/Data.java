// Stand-in for the platform's ORM persistence: reads and writes DynamicObjects of the metadata's entities in the H2 store (standin.Store).
// Queries load the entity's rows (with entries and multi-references; references are read when first used) and
// evaluate the QFilters in Java.
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.orm.query.QFilter;

public final class Data {

    private Data() {
    }

    // ---------------------------------------------------------------- queries

    /** The entity's objects matching all filters (null elements skipped), ordered ("a desc, b"), at most top (<= 0: all). */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Metadata.get(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject o : read(t, null, null, new HashMap<>())) {
            if (matches(o, filters)) {
                result.add(o);
            }
        }
        sort(t, result, orderBy);
        // Top is applied in memory, only after every row of the entity has been read, filtered and
        // sorted; it is not passed to the database as a row limit.
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /**
     * Flat rows keyed by the selected aliases ("a.b.c" or "path as alias"); references give their id. When fields of
     * an entry are selected there is one row per entry row, and the filters are tested on each such row.
     */
    public static List<DynamicObject> flat(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType t = Metadata.get(entity);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String f : (selectFields == null ? "id" : selectFields).split(",")) {
            f = f.trim();
            if (!f.isEmpty()) {
                String[] pa = f.split("(?i)\\s+as\\s+");
                fields.put(pa.length > 1 ? pa[1].trim() : f, pa[0].trim());
            }
        }
        fields.putIfAbsent("id", "id");
        String entry = null;
        for (String path : fields.values()) {
            String head = path.split("\\.")[0];
            if (t.getProperty(head) instanceof EntryProp) {
                entry = head;
                break;
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject o : query(entity, entry == null ? filters : null, orderBy, -1)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : new ArrayList<>(o.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject er : entryRows) {
                DynamicObject view = o;
                if (entry != null) {
                    view = new DynamicObject(t);
                    view.values().putAll(o.values());
                    DynamicObjectCollection one = new DynamicObjectCollection(((EntryProp) t.getProperty(entry)).getItemType(), view);
                    if (er != null) {
                        one.add(er);
                    }
                    view.values().put(entry, one);
                    if (!matches(view, filters)) {
                        continue;
                    }
                }
                DynamicObject row = new DynamicObject();
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    List<Object> vs = QFilter.values(view, f.getValue());
                    Object v = vs.isEmpty() ? null : vs.get(0);
                    row.values().put(f.getKey(), v == null ? null : v instanceof Date || v instanceof Number || v instanceof Boolean ? v : v.toString());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject findByNumber(String entity, String number) {
        if (Metadata.find(entity) == null) {
            return null;
        }
        List<DynamicObject> found = query(entity, new QFilter[] {new QFilter("number", "=", number)}, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean matches(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(MainEntityType t, List<DynamicObject> objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> main = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            String head = path.split("\\.")[0];
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(first(a, path), first(b, path));
            c = desc ? c.reversed() : c;
            if (t.getProperty(head) instanceof EntryProp && path.contains(".")) {
                String rest = path.substring(head.length() + 1);
                Comparator<DynamicObject> ec = (a, b) -> QFilter.compare(first(a, rest), first(b, rest));
                Comparator<DynamicObject> ecd = desc ? ec.reversed() : ec;
                objs.forEach(o -> o.getDynamicObjectCollection(head).sort(ecd));
            } else {
                main = main == null ? c : main.thenComparing(c);
            }
        }
        if (main != null) {
            objs.sort(main);
        }
    }

    private static Object first(DynamicObject o, String path) {
        List<Object> vs = QFilter.values(o, path);
        return vs.isEmpty() ? null : vs.get(0);
    }

    // ---------------------------------------------------------------- reading

    private static List<DynamicObject> read(EntityType t, String whereColumn, Object param, Map<String, DynamicObject> refs) {
        String sql = "select * from " + t.getTable() + (whereColumn == null ? "" : " where " + whereColumn + " = ?")
                + " order by " + (t.getProperty("seq") instanceof FieldProp && t.getParentColumn() != null ? "fseq, " : "") + t.getKeyColumn();
        List<DynamicObject> objs = new ArrayList<>();
        for (Map<String, Object> row : whereColumn == null ? rows(sql) : rows(sql, param)) {
            DynamicObject o = new DynamicObject(t);
            fillRow(o, t, row, refs);
            o.markStored();
            objs.add(o);
        }
        return objs;
    }

    /** Reads a reference's row into it (called when a value of a not yet read reference is first used). */
    public static void fill(DynamicObject ref) {
        EntityType t = (EntityType) ref.getDataEntityType();
        List<Map<String, Object>> found = rows("select * from " + t.getTable() + " where " + t.getKeyColumn() + " = ?", ref.getPkValue());
        if (!found.isEmpty()) {
            fillRow(ref, t, found.get(0), new HashMap<>());
            ref.markStored();
        }
    }

    private static void fillRow(DynamicObject o, EntityType t, Map<String, Object> row, Map<String, DynamicObject> refs) {
        Map<String, Object> values = o.values();
        long id = DynamicObject.toLong(row.get(t.getKeyColumn()));
        for (IDataEntityProperty ip : t.getProperties()) {
            FieldProp p = (FieldProp) ip;
            String name = p.getName();
            if ("id".equals(name)) {
                values.put("id", id);
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
                rows.clear();
                EntityType et = ((EntryProp) p).getItemType();
                rows.addAll(read(et, et.getParentColumn(), id, refs));
                rows.setStoredIds(rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet()));
            } else if (p instanceof MulBasedataProp) {
                MulBasedataProp mp = (MulBasedataProp) p;
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
                rows.clear();
                for (Map<String, Object> link : rows("select * from " + mp.getColumn() + " where fid = ? order by fpkid", id)) {
                    DynamicObject r = new DynamicObject(mp.getItemType());
                    r.values().put("id", link.get("fpkid"));
                    long baseId = DynamicObject.toLong(link.get("fbasedataid"));
                    r.values().put("fbasedataid", reference(mp.getBaseEntityId(), baseId, refs));
                    r.values().put("fbasedataid_id", baseId);
                    rows.add(r);
                }
            } else if (p instanceof BasedataProp) {
                long refId = DynamicObject.toLong(row.get(p.getColumn()));
                values.put(name, refId == 0L ? null : reference(((BasedataProp) p).getBaseEntityId(), refId, refs));
            } else if (!(p instanceof RefIdProp)) {
                values.put(name, fromDb(row.get(p.getColumn())));
            }
        }
    }

    private static DynamicObject reference(String entity, long id, Map<String, DynamicObject> refs) {
        return refs.computeIfAbsent(entity + "#" + id, k -> DynamicObject.reference(entity, id));
    }

    private static Object fromDb(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    // ---------------------------------------------------------------- writing

    /** Saves objects of their own main entities: insert when the id is 0 or not stored, else update; entries and multi-references too. */
    public static void save(DynamicObject... objs) {
        for (DynamicObject o : objs) {
            if (o != null) {
                saveRow((EntityType) o.getDataEntityType(), o, null);
            }
        }
    }

    private static void saveRow(EntityType t, DynamicObject o, Object parentId) {
        Map<String, Object> values = o.values();
        long id = DynamicObject.toLong(values.get("id"));
        // A stored object writes only what was set since it was read, as the platform's dirty tracking does.
        Set<String> changed = id == 0L ? null : o.changed();
        if (id == 0L) {
            id = DB.genLongIds(t.getTable(), 1)[0];
            values.put("id", id);
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put(t.getKeyColumn(), id);
        for (IDataEntityProperty ip : t.getProperties()) {
            FieldProp p = (FieldProp) ip;
            if (changed != null && !changed.contains(p.getName())) {
                continue;
            }
            if (p instanceof BasedataProp) {
                cols.put(p.getColumn(), DynamicObject.toLong(values.get(p.getName())));
            } else if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp) && !(p instanceof RefIdProp) && !"id".equals(p.getName())) {
                cols.put(p.getColumn(), toDb(p.getKind(), values.get(p.getName())));
            }
        }
        if (parentId != null) {
            cols.put(t.getParentColumn(), parentId);
        }
        if (changed == null || cols.size() > (parentId != null ? 2 : 1)) {
            update("merge into " + t.getTable() + " (" + String.join(",", cols.keySet()) + ") key (" + t.getKeyColumn() + ") values ("
                    + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", cols.values().toArray());
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp) {
                EntityType et = ((EntryProp) ip).getItemType();
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(ip.getName());
                Set<Object> keep = new LinkedHashSet<>();
                int seq = 0;
                for (DynamicObject row : rows) {
                    if (DynamicObject.toLong(row.getPkValue()) == 0L) {
                        row.set("id", DB.genLongIds(et.getTable(), 1)[0]);
                    }
                    keep.add(DynamicObject.toLong(row.getPkValue()));
                    seq++;
                    if (row.getInt("seq") == 0 && et.getProperty("seq") != null) {
                        row.set("seq", seq);
                    }
                }
                List<Object> gone = new ArrayList<>();
                // Only rows read with the object and since removed from it are deleted; rows of others stay.
                Collection<Object> before = rows.storedIds() != null ? rows.storedIds() : Collections.emptySet();
                for (Object rowId : before) {
                    if (!keep.contains(DynamicObject.toLong(rowId))) {
                        gone.add(rowId);
                    }
                }
                if (!gone.isEmpty()) {
                    deleteChildren(et, gone);
                    update("delete from " + et.getTable() + " where " + et.getKeyColumn() + " in (" + String.join(",", Collections.nCopies(gone.size(), "?")) + ")", gone.toArray());
                }
                for (DynamicObject row : rows) {
                    saveRow(et, row, id);
                }
                rows.setStoredIds(new HashSet<>(keep));
            } else if (ip instanceof MulBasedataProp) {
                MulBasedataProp mp = (MulBasedataProp) ip;
                update("delete from " + mp.getColumn() + " where fid = ?", id);
                for (DynamicObject row : (DynamicObjectCollection) values.get(ip.getName())) {
                    long rowId = DynamicObject.toLong(row.getPkValue());
                    if (rowId == 0L) {
                        rowId = DB.genLongIds(mp.getColumn(), 1)[0];
                        row.set("id", rowId);
                    }
                    update("insert into " + mp.getColumn() + " (fpkid, fid, fbasedataid) values (?, ?, ?)", rowId, id,
                            DynamicObject.toLong(row.get("fbasedataid")));
                }
            }
        }
        o.markStored();
    }

    private static Object toDb(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "long":
                return DynamicObject.toLong(v);
            case "int":
                return (int) DynamicObject.toLong(v);
            case "decimal":
                return "".equals(v) ? null : new BigDecimal(v.toString().trim());
            case "date":
                Date d = toDate(v);
                return d == null ? null : new Timestamp(d.getTime());
            case "bool":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            default:
                return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
        }
    }

    /** A date from a Date, epoch millis or "yyyy-MM-dd[ HH:mm:ss]". */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** Deletes the entity's rows with these ids, with their entries and multi-references. Returns how many. */
    public static int delete(String entity, Object[] ids) {
        MainEntityType t = Metadata.get(entity);
        List<Object> keys = new ArrayList<>();
        for (Object id : ids == null ? new Object[0] : ids) {
            keys.add(DynamicObject.toLong(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
        }
        if (keys.isEmpty()) {
            return 0;
        }
        deleteChildren(t, keys);
        return update("delete from " + t.getTable() + " where " + t.getKeyColumn() + " in (" + String.join(",", Collections.nCopies(keys.size(), "?")) + ")", keys.toArray());
    }

    private static void deleteChildren(EntityType t, List<Object> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        String in = " in (" + String.join(",", Collections.nCopies(parentIds.size(), "?")) + ")";
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof MulBasedataProp) {
                update("delete from " + ((MulBasedataProp) ip).getColumn() + " where fid" + in, parentIds.toArray());
            } else if (ip instanceof EntryProp) {
                EntityType et = ((EntryProp) ip).getItemType();
                List<Object> childIds = new ArrayList<>();
                for (Map<String, Object> r : rows("select " + et.getKeyColumn() + " from " + et.getTable() + " where " + et.getParentColumn() + in, parentIds.toArray())) {
                    childIds.add(r.get(et.getKeyColumn()));
                }
                deleteChildren(et, childIds);
                update("delete from " + et.getTable() + " where " + et.getParentColumn() + in, parentIds.toArray());
            }
        }
    }

    // ---------------------------------------------------------------- JDBC

    /** Runs a query with parameters; rows keyed by lower-case column label. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        Connection c = Store.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> out = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    out.add(row);
                }
                return out;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs an update with parameters; returns the count. */
    public static int update(String sql, Object... params) {
        Connection c = Store.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Date && !(p instanceof Timestamp) && !(p instanceof java.sql.Date)) {
                p = new Timestamp(((Date) p).getTime());
            } else if (p instanceof Character) {
                p = p.toString();
            }
            ps.setObject(i + 1, p);
        }
    }
}
