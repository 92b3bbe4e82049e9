// Stand-in for the platform's database: the stand-in's database, H2 in memory. Tables are created from the entity metadata
// (standin.Metadata) on first use; reset empties everything; seed stores rows given as JSON.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefIdProp;

public final class Store {
    private static Connection connection;
    private static final Set<String> CREATED = new HashSet<>();

    private Store() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1", "sa", "");
            }
            if (CREATED.isEmpty()) {
                CREATED.add("");
                for (String entity : Metadata.names()) {
                    create(entity);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return connection;
    }

    /** Creates the tables of an entity (main, entries, multi-reference links) if missing. */
    public static synchronized void create(String entity) {
        if (CREATED.add(entity)) {
            createTables(Metadata.get(entity));
        }
    }

    private static void createTables(EntityType t) {
        exec("create table if not exists " + t.getTable() + " (" + t.getKeyColumn() + " bigint primary key)");
        if (t.getParentColumn() != null) {
            exec("alter table " + t.getTable() + " add column if not exists " + t.getParentColumn() + " bigint");
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            FieldProp p = (FieldProp) ip;
            if (p instanceof EntryProp) {
                createTables(((EntryProp) p).getItemType());
            } else if (p instanceof MulBasedataProp) {
                exec("create table if not exists " + p.getColumn() + " (fpkid bigint primary key, fid bigint, fbasedataid bigint)");
            } else if (!"id".equals(p.getName()) && !(p instanceof RefIdProp)) {
                exec("alter table " + t.getTable() + " add column if not exists " + p.getColumn() + " " + sqlType(p));
            }
        }
    }

    private static String sqlType(FieldProp p) {
        switch (p instanceof BasedataProp ? "long" : p.getKind()) {
            case "long":
                return "bigint default 0";
            case "int":
                return "int";
            case "decimal":
                return "decimal(38,10)";
            case "date":
                return "timestamp";
            case "bool":
                return "boolean";
            default:
                return "varchar";
        }
    }

    private static void exec(String sql) {
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Empties the database (tables are created again on next use). */
    public static synchronized void reset() {
        if (connection != null) {
            exec("drop all objects");
        }
        CREATED.clear();
    }

    /** Stores rows: entity -> array of rows; fields by name, references as ids, mulrefs as arrays of ids, entries as nested arrays. */
    public static void seed(JSONObject seed) {
        connection();
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            EntityType t = Metadata.get(e.getKey());
            for (Object row : (JSONArray) e.getValue()) {
                Data.save(build(t, (JSONObject) row));
            }
        }
    }

    private static DynamicObject build(DynamicObjectType t, JSONObject row) {
        DynamicObject o = new DynamicObject(t);
        for (Map.Entry<String, Object> f : row.entrySet()) {
            IDataEntityProperty p = t.getProperty(f.getKey());
            Object v = f.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.getKey());
                for (Object r : (JSONArray) v) {
                    rows.add(build(((EntryProp) p).getItemType(), (JSONObject) r));
                }
            } else if (p instanceof MulBasedataProp) {
                o.set(f.getKey(), (JSONArray) v);
            } else if (p instanceof FieldProp && "date".equals(((FieldProp) p).getKind())) {
                o.set(f.getKey(), Data.toDate(v));
            } else if (p instanceof FieldProp && "decimal".equals(((FieldProp) p).getKind()) && v != null) {
                o.set(f.getKey(), new java.math.BigDecimal(v.toString()));
            } else {
                o.set(f.getKey(), v);
            }
        }
        return o;
    }
}
