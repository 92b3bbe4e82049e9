// Stand-in for the platform's UserServiceHelper: users read from bos_user rows.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * A null or empty id list gives an empty list without a query; ids with no bos_user row are simply
 * absent from the result.
 */
public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** One map (id, number, name, username) per user found. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        if (userIds == null || userIds.isEmpty()) {
            return users;
        }
        DynamicObject[] rows = new SWCDataServiceHelper("bos_user").query("id,number,name,username",
                new QFilter[]{new QFilter("id", "in", userIds)});
        for (DynamicObject row : rows) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", row.getLong("id"));
            user.put("number", row.getString("number"));
            user.put("name", row.getString("name"));
            user.put("username", row.getString("username"));
            users.add(user);
        }
        return users;
    }
}
