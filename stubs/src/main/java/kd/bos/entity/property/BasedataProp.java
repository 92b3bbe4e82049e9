// Stand-in for the platform's BasedataProp: a reference to one row of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String column, String baseEntityId) {
        super(name, "ref", column);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
