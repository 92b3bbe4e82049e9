/*
 * Checks business data bill entries against the query's organisation and against the payroll
 * groups the current user may access, and writes an error response for each failing entry, keyed
 * by its bizdatacode. It then passes the same arguments to the next filter. Both checks skip
 * entries that have no payroll group, and no entry is removed from the list. The organisation
 * check runs first, so when an entry fails both checks, the permission message replaces the
 * organisation message.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public class PayRollGrpFilter implements IBizDataFilter {

    /**
     * The core checks always run before delegation, so the next filter sees the responses already
     * filled here.
     */
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        // A null query map or an empty entry list skips only this filter's checks; the next filter
        // is still called.
        if (null == queryMap || SWCListUtils.isEmpty(bizDataBillEntries)) {
            return;
        }

        // 薪酬福利组织 需要与明细中的核算组织保持一致
        validatePayRollGrpOrg(queryMap, bizDataBillEntries, responses);

        // 检验薪酬福利组织对应的权限是否都有
        validatePayRollGrpPerm(bizDataBillEntries, responses);
    }

    private void validatePayRollGrpOrg(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        // The "org" value is cast to Long. A missing org skips the organisation check but not the
        // permission check.
        Long orgId = (Long) queryMap.get("org");
        if(null == orgId){
            return;
        }

        for (DynamicObject entry : bizDataBillEntries) {
            DynamicObject payRollGrp = entry.getDynamicObject("payrollgrp");
            if (SWCObjectUtils.isEmpty(payRollGrp)) {
                continue;
            }

            // A fresh map is built for each entry but is stored only when the entry fails.
            Map<String, Object> responseMap = new HashMap<>(16);
            // Compares the queried org id with the payroll group's org id; for example, query org
            // 100 and group org 200 records the different-organisation message.
            if(!orgId.equals(payRollGrp.getLong("org.id"))){
                responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfPayRollGrpDiffOrg());
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                responses.put(entry.getString("bizdatacode"), responseMap);
            }
        }
    }

    private void validatePayRollGrpPerm(List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        // A null result skips the permission check entirely. An empty set fails every entry that
        // has a payroll group.
        Set<Long> payRollGrpIds = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("0NXW1VOPH+QV", "hpdi_bizdatabillent", "47150e89000000ac");
        if(null == payRollGrpIds){
            return;
        }
        for (DynamicObject entry : bizDataBillEntries) {
            DynamicObject payRollGrp = entry.getDynamicObject("payrollgrp");
            if (SWCObjectUtils.isEmpty(payRollGrp)) {
                continue;
            }
            Map<String, Object> responseMap = new HashMap<>(16);
            // Membership is tested on the payroll group's own id, so a group missing from the
            // permitted set yields the no-permission message.
            if(!payRollGrpIds.contains(payRollGrp.getLong("id"))) {
                responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfPayRollGrpNoPerm());
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                responses.put(entry.getString("bizdatacode"), responseMap);
            }
        }

    }
}
