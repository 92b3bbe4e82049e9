// Stand-in for the platform's companion id property of a reference: "x_id" next to reference "x" holds its id.
// It has no column of its own (the reference's column holds the id); DynamicObject reads and sets it through "x".
package kd.bos.entity.property;

public class RefIdProp extends FieldProp {

    public RefIdProp(String refName) {
        super(refName + "_id", "long", null);
    }
}
