// Stand-in for the payroll base's SWCPermissionServiceHelper: plain permissions: the current user sees every org
// and all data; permitted id sets are all ids of the stand-in data, and there are no data rules (null).
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {
    private SWCPermissionServiceHelper() {
    }

    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entity, String permItem) {
        return new HashSet<>(allIds("hsas_payrollgrp"));
    }

    public static QFilter getDataRuleForBdProp(String appId, String entity, String prop) {
        return null;
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String prop, String permItem) {
        return null;
    }

    public static Set<Long> getAdminOrgSetByPermItem(long userId, String appId, String entity, String permItem, String prop) {
        return new HashSet<>(allIds("haos_adminorghrf7"));
    }

    public static boolean isSuperUser() {
        return true;
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        return new HasPermOrgResult(true, allIds("bos_org"));
    }

    /** Base data usable by the orgs: all of it. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        return new QFilter("id", "!=", 0L);
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "!=", 0L);
    }

    private static List<Long> allIds(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper(entity).query("id", new QFilter[0])) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
