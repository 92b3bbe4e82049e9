// Stand-in for the payroll base's SWCDataServiceHelper: query/load/save/delete/count one entity in the stand-in store.
// Whole objects are loaded whatever fields are selected (id always); the "Original" queries and queryDataSet give
// flat rows keyed by the selected aliases.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import standin.Data;

/**
 * Answers every call from the in-process standin.Data store rather than a database: load and
 * loadOne just run query, update and updateOne just save, and queryOne and loadOne return the
 * first row of a one-row query, or null when nothing matches. Both count overloads read the entity
 * passed to them rather than entityName.
 */
public class SWCDataServiceHelper {
    private static final DynamicObject[] NONE = new DynamicObject[0];
    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null, -1);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy, -1);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return Data.query(entityName, filters, orderBy, top).toArray(NONE);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters, null);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        DynamicObject[] found = query(fields, filters, orderBy, 1);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("id", pk);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(fields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Data.flat(entityName, fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return Data.flat(entityName, fields, filters, null).toArray(NONE);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Data.flat(entityName, fields, filters, orderBy));
        return rows;
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return query(fields, filters, null, -1);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy, -1);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy, int top) {
        return query(fields, filters, orderBy, top);
    }

    public DynamicObject loadOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return new DataSet(Data.flat(entityName, fields, filters, null));
    }

    public DynamicObject[] save(DynamicObject[] objs) {
        Data.save(objs == null ? NONE : objs);
        return objs;
    }

    public DynamicObject[] save(DynamicObjectCollection objs) {
        return save(objs == null ? NONE : objs.toArray(NONE));
    }

    public DynamicObject saveOne(DynamicObject obj) {
        Data.save(obj);
        return obj;
    }

    public DynamicObject[] update(DynamicObject[] objs) {
        return save(objs);
    }

    public DynamicObject updateOne(DynamicObject obj) {
        return saveOne(obj);
    }

    public int delete(Object[] pks) {
        return Data.delete(entityName, pks);
    }

    public int deleteByFilter(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Data.query(entityName, filters, null, -1)) {
            ids.add(o.getPkValue());
        }
        return Data.delete(entityName, ids.toArray());
    }

    public boolean isExists(QFilter[] filters) {
        return !Data.query(entityName, filters, null, 1).isEmpty();
    }

    public int count(String entity, QFilter[] filters) {
        return Data.query(entity, filters, null, -1).size();
    }

    /** Distinct non-empty values of the field (a path; through an entry, over the entry rows). */
    public int count(String entity, String field, QFilter[] filters, WithDistinctable distinct) {
        Set<Object> seen = new LinkedHashSet<>();
        int all = 0;
        for (DynamicObject o : Data.query(entity, filters, null, -1)) {
            for (Object v : QFilter.values(o, field)) {
                if (v != null && !(v instanceof Number && ((Number) v).longValue() == 0L)) {
                    seen.add(v instanceof Number ? (Object) ((Number) v).longValue() : v);
                    all++;
                }
            }
        }
        return distinct == null ? all : seen.size();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return entryType(EntityMetadataCache.getDataEntityType(entityName), entryName).createInstance();
    }

    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryName) {
        return entryType((EntityType) parent.getDataEntityType(), entryName).createInstance();
    }

    private static EntityType entryType(EntityType type, String entryName) {
        IDataEntityProperty p = type.getProperty(entryName);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException(type.getName() + " has no entry " + entryName);
        }
        return ((EntryProp) p).getItemType();
    }
}
