// Stand-in for the platform's field property: a stored field of an entity (kind text, long, int, decimal, date, bool).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String column;

    public FieldProp(String name, String kind, String column) {
        this.name = name;
        this.kind = kind;
        this.column = column;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, long, int, decimal, date, bool, ref, mulref or entry. */
    public String getKind() {
        return kind;
    }

    /** The column (for an entry or a multi-reference: its table). */
    public String getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return name;
    }
}
