// Stand-in for the platform's MainEntityType: a main entity; knows itself and its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String table, String keyColumn) {
        super(name, name, table, keyColumn, null);
    }

    /** This entity under its own name and every entry (nested ones too) under the entry's name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType entry = ((EntryProp) p).getItemType();
                all.put(entry.getName(), entry);
                addEntries(entry, all);
            }
        }
    }
}
