// Stand-in for the platform's EntityType: an entity (main or entry) stored in its own table.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefIdProp;

public class EntityType extends DynamicObjectType {
    private final String table;
    private final String keyColumn;
    private final String parentColumn;

    public EntityType(String name, String path, String table, String keyColumn, String parentColumn) {
        super(name, path);
        this.table = table;
        this.keyColumn = keyColumn;
        this.parentColumn = parentColumn;
    }

    public String getTable() {
        return table;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    /** The column linking an entry row to its parent's id (null for a main entity). */
    public String getParentColumn() {
        return parentColumn;
    }

    /** The fields by name (id and entries excluded). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof EntryProp) && !(p instanceof RefIdProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
