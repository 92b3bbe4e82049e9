// Stand-in for the platform's DynamicObjectCollection: the rows of an entry or of a multi-reference.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Metadata;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private String typePath;
    /** The ids of the rows read from the store with the parent; null when the rows were not read from it. */
    private Set<Object> storedIds;

    /** Stand-in plumbing: the ids of the rows as last read from or saved to the store, or null. */
    public Set<Object> storedIds() {
        return storedIds;
    }

    public void setStoredIds(Set<Object> storedIds) {
        this.storedIds = storedIds;
    }

    public DynamicObjectCollection() {
    }

    // The owning object (parent) is not kept.
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.typePath = type == null ? null : type.getPath();
    }

    /** The row type (for an untyped collection: the type of its first row). */
    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return type;
    }

    /** Adds a new empty row of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        type = typePath == null ? null : Metadata.byPath(typePath);
    }
}
