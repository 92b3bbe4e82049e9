// Stand-in for the platform's EntryProp: an entry (child rows with their own table) of an entity.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class EntryProp extends FieldProp {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, "entry", itemType.getTable());
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
