// Stand-in for the platform's DynamicObject: values by property name, dotted paths through references,
// references held as DynamicObjects (read from the store when first used), entries as collections.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefIdProp;
import standin.Data;
import standin.Metadata;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private String typePath;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** A reference not yet read from the store: only its id is known. */
    private boolean lazy;
    /** The properties set since the object was read from or saved to the store; null while it is not stored. */
    private Set<String> changed;

    /** A plain bag of values, without a type. */
    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.typePath = type == null ? null : type.getPath();
        if (type == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equals(p.getName())) {
                values.put("id", 0L);
            } else if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else if (p instanceof MulBasedataProp) {
                values.put(p.getName(), new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType(), this));
            }
        }
    }

    /** A reference to the row of the given entity: read from the store when a value other than id is asked. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObjectType t = Metadata.find(entity);
        DynamicObject ref = new DynamicObject(t);
        ref.values.put("id", id);
        ref.lazy = t != null;
        return ref;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type != null ? type.getProperty(name) != null : values.containsKey(name);
    }

    public Object get(String name) {
        if (!"id".equals(name)) {
            load();
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && type != null && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        // A name that is neither stored, a dotted path nor a reference's "_id" gives null in this
        // stub, unlike the platform's DynamicObject, which throws when its type does not define
        // the property.
        return null;
    }

    public void set(String name, Object value) {
        if (!"id".equals(name)) {
            load();
        }
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p == null && type != null && name.indexOf('.') > 0) {
            Object head = get(name.substring(0, name.lastIndexOf('.')));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(name.lastIndexOf('.') + 1), value);
                return;
            }
        }
        if (p instanceof RefIdProp) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (p instanceof BasedataProp) {
            value = toReference(((BasedataProp) p).getBaseEntityId(), value);
        } else if (p instanceof MulBasedataProp && value instanceof Collection) {
            MulBasedataProp mp = (MulBasedataProp) p;
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(mp.getItemType(), this);
            for (Object o : (Collection<?>) value) {
                DynamicObject row = new DynamicObject(mp.getItemType());
                Object base = o instanceof DynamicObject && ((DynamicObject) o).values.containsKey("fbasedataid") ? ((DynamicObject) o).get("fbasedataid") : o;
                row.set("fbasedataid", base);
                rows.add(row);
            }
            value = rows;
        } else if (p instanceof EntryProp && value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            for (Object o : (Collection<?>) value) {
                rows.add((DynamicObject) o);
            }
            value = rows;
        } else if ("id".equals(name) && value != null && !(value instanceof Long) && p != null) {
            value = toLong(value);
        }
        // A name the type does not define is stored here like any other value, unlike the
        // platform's DynamicObject, which throws for a property missing from its type.
        values.put(name, value);
        if (changed != null) {
            changed.add(name);
        }
        if (p != null && "fbasedataid".equals(name) && type.getProperty("fbasedataid_id") != null) {
            values.put("fbasedataid_id", value == null ? 0L : toLong(((DynamicObject) value).getPkValue()));
        }
    }

    private static DynamicObject toReference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof String && !((String) value).matches("-?\\d+")) {
            return ((String) value).isEmpty() ? null : Data.findByNumber(entity, (String) value);
        }
        long id = toLong(value);
        return id == 0L ? null : reference(entity, id);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            IDataEntityProperty p = type == null ? null : type.getProperty(name);
            return p instanceof FieldProp && "decimal".equals(((FieldProp) p).getKind()) ? BigDecimal.ZERO : null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        return Data.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** Lenient number: Number, numeric String, Boolean, DynamicObject (its id); null or "" give 0. */
    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** Stand-in plumbing: the properties set since the object was stored, or null when it is not stored. */
    public Set<String> changed() {
        return changed;
    }

    /** Stand-in plumbing: the object now stands as stored; later sets are tracked. */
    public void markStored() {
        changed = new HashSet<>();
    }

    /** Stand-in plumbing: the raw values (no loading, no conversion). */
    public Map<String, Object> values() {
        load();
        return values;
    }

    private void load() {
        if (lazy) {
            lazy = false;
            Data.fill(this);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        type = typePath == null ? null : Metadata.byPath(typePath);
    }

    @Override
    public String toString() {
        return (typePath == null ? "DynamicObject" : typePath) + "#" + values.get("id");
    }
}
