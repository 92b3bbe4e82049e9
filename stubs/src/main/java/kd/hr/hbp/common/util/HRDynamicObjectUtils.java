// Stand-in for the HR base's HRDynamicObjectUtils: copies the values of the properties both objects have
// (id included), except the ignored ones; entry and multi-reference collections are not copied.
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.RefIdProp;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreProps) {
        for (IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (ignoreProps.contains(name) || !source.containsProperty(name) || p instanceof RefIdProp) {
                continue;
            }
            Object value = source.get(name);
            if (!(value instanceof DynamicObjectCollection)) {
                target.set(name, value);
            }
        }
    }
}
