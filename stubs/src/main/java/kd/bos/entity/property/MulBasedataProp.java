// Stand-in for the platform's MulBasedataProp: references to many rows of another entity, kept in a link table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String table, String baseEntityId, DynamicObjectType itemType) {
        super(name, "mulref", table);
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Type of a link row: fbasedataid (the referenced object) and fbasedataid_id. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
