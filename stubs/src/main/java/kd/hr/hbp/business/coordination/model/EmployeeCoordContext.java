// Stand-in for the HR base's employee coordination context: one run of a scene, with its coordination objects
// (hrcs_coordbizobject rows by number) and the results the objects gave per change record before generation.
package kd.hr.hbp.business.coordination.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EmployeeCoordContext {

    private final Map<String, DynamicObject> coordObjectMap = new LinkedHashMap<>();
    /** change record id -> object id -> {result, message} */
    private final Map<Long, Map<Long, String[]>> prevResults = new HashMap<>();

    public Map<String, DynamicObject> getCoordObjectMap() {
        return coordObjectMap;
    }

    public void prevBizResult(Long chgRecordId, long objectId, String result, String message) {
        prevResults.computeIfAbsent(chgRecordId, k -> new LinkedHashMap<>()).put(objectId, new String[]{result, message});
    }

    /** The objects' {result, message} for a change record, by object id (empty when none answered). */
    public Map<Long, String[]> getPrevBizResults(long chgRecordId) {
        return prevResults.getOrDefault(chgRecordId, new LinkedHashMap<>());
    }
}
