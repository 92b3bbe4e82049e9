// Stand-in for the payroll base's SWCEntityServiceHelper: field lists from the entity metadata; copies multi-references.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefIdProp;
import standin.Metadata;

public class SWCEntityServiceHelper {

    /** All fields of the entity, entries' fields as "entry.field", comma separated ("id" if the entity is unknown). */
    public static String getSelectProperties(String entityName) {
        MainEntityType t = Metadata.find(entityName);
        if (t == null) {
            return "id";
        }
        List<String> fields = getFields(t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                fields.add(p.getName() + ".id");
                for (String f : names(((EntryProp) p).getItemType())) {
                    fields.add(p.getName() + "." + f);
                }
            }
        }
        return String.join(",", fields);
    }

    /** The main entity's own fields with id (entries excluded); a new list. */
    public static List<String> getFields(MainEntityType type) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.addAll(names(type));
        return fields;
    }

    /** The fields of one entry of the entity; a new list. */
    public static List<String> getEntityFields(MainEntityType type, String entryName) {
        EntityType entry = type.getAllEntities().get(entryName);
        return entry == null ? new ArrayList<>() : names(entry);
    }

    /** Sets to's multi-reference field to the same referenced objects as from's. */
    public static void copyMulBaseDataField(DynamicObject from, DynamicObject to, String field) {
        DynamicObjectCollection rows = from.getDynamicObjectCollection(field);
        to.set(field, rows == null ? new ArrayList<>() : rows);
    }

    private static List<String> names(EntityType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && !(p instanceof RefIdProp) && !"id".equals(p.getName())) {
                names.add(p.getName());
            }
        }
        return names;
    }
}
