/*
 * Resolves coordination metadata for payroll data. It turns a key of the form field_alias into
 * data-range QFilters by looking up the coordination field group and business object, optionally
 * calling that object's own coordination service, and adding the permission data rule. It also
 * maps a key to a business object alias, and maps salary structure ids to the boids of
 * current-version standard salary records that reference them. Every lookup is a stateless read
 * through HR and SWC service helpers, and nothing is kept between calls.
 */
package kd.swc.hpdi.business.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * @Description Hpdi人力云协同辅助类
 */
public class HpdiEmployeeCoordHelper {

    private static final Log LOG = LogFactory.getLog(HpdiEmployeeCoordHelper.class);

    /**
     * Same as the four-argument form with the business service call turned on.
     */
    public static List<QFilter> matchFilesForField(String key, long orgId, String ctrlStrategy) {
        return matchFilesForField(key, orgId, ctrlStrategy, Boolean.TRUE);
    }

    /*
    获取此字段当前登录用户有权限的值域过滤条件
    @param key：字段标识_协同业务字段组别名
    @param orgId:当前组织
    @return 按Key返回对应Qfilter
    */
    public static List<QFilter> matchFilesForField(String key, long orgId, String ctrlStrategy, Boolean isInvokeBizService) {
        //内字段别名，对象别名校验
        String[] splitKeys = HRStringUtils.split(key, '_');
        // The key must split on underscore into exactly two parts, e.g. org_grp gives field org
        // and group alias grp. A key like a_b_c, or one with no underscore, yields null, whereas
        // an unknown alias further down yields an empty list.
        if (splitKeys.length != 2) {
            return null;// key格式不符
        }
        // A null flag is treated as true, matching the two-argument default.
        if (null == isInvokeBizService) {
            isInvokeBizService = Boolean.TRUE;
        }
        String keySuffix = splitKeys[1];
        //返回参数
        List<QFilter> qFilters = new ArrayList<>(10);
        //按别名加载协同业务字段组
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_coordbizfieldgrp");
        // Only one field group with this alias is used; if none exists, everything is skipped and
        // the empty list is returned.
        DynamicObject coordBizFieldGrp = hrBaseServiceHelper.loadOne("coordbizobject,number", new QFilter[]{new QFilter("alias", QCP.equals, keySuffix)});
        if (coordBizFieldGrp != null) {
            // 协同业务对象标识
            long coordBizObjectId = coordBizFieldGrp.getLong("coordbizobject.id"); //协同业务对象id
            String coordBizObjectNumber = coordBizFieldGrp.getString("coordbizobject.number"); //协同业务对象编号
            String number = coordBizFieldGrp.getString("number");
            hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
            //加载协同业务对象
            DynamicObject[] coordBizObjects = hrBaseServiceHelper.load("bizapp,bizapp.bizcloud,coordservice", new QFilter[]{new QFilter("id", QCP.equals, coordBizObjectId)});
            // If the business object id finds no row, neither a service filter nor a data rule is
            // added.
            if (coordBizObjects.length > 0) {
                DynamicObject coordBizObject = coordBizObjects[0];
                String appId = coordBizObject.getString("bizapp.number");//协同业务应用编号
                String cloudId = coordBizObject.getString("bizapp.bizcloud.number");//协同业务云编号
                String coordServiceNumber = coordBizObject.getString("coordservice");//协同服务编号
                //请求参数
                List<String> fullFiledKeys = new ArrayList<>(coordBizObjects.length);
                // The request key is built the same way as the lookup key used on the reply below,
                // so the two must stay in step.
                fullFiledKeys.add(getFullFiledKey(splitKeys[0], coordBizObjectNumber, number));//协同业务对象字段全键
                // When the flag is false, the remote service is skipped and only the permission
                // rule can contribute a filter. The cloud number is lower-cased for dispatch, so
                // it must not be null. A null reply or a missing entry for the key leaves the list
                // unchanged.
                if (isInvokeBizService) {
                    /*
                     *调用业务云对应协同服务
                     *返回结构 {字段全键 : List<QFilter>}
                     * */
                    Map<String, List<QFilter>> result = (Map<String, List<QFilter>>) DispatchServiceHelper.invokeBizService(cloudId.toLowerCase(), appId,
                            coordServiceNumber, "matchFilesForField", new Object[]{fullFiledKeys, orgId, ctrlStrategy});
                    if (null != result) {
                        List<QFilter> bizServiceFilters = result.get(getFullFiledKey(splitKeys[0], coordBizObjectNumber, number));
                        if (bizServiceFilters != null) {
                            qFilters.addAll(bizServiceFilters);
                        }
                    }
                }
                // The data rule is looked up by app number, business object number and field key,
                // and goes after any service filters. The empty-list branch builds a fresh list
                // holding just the rule, which has the same contents as appending.
                QFilter filter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, coordBizObjectNumber, splitKeys[0]);//获取是否有值域维度规则
                if (null != filter) {
                    if (qFilters.size() == 0) {
                        //规则
                        qFilters = Lists.newArrayList(filter);
                    } else {
                        qFilters.add(filter);
                    }
                }
            }
        }
        return qFilters;
    }

    /**
     * Builds the full key as objectNumber.field.id, e.g. object X and field org give X.org.id; the
     * result depends only on those two arguments.
     */
    private static String getFullFiledKey(String splitKey, String coordBizObjectNumber, String number) {
        return coordBizObjectNumber + "." + splitKey + ".id";
    }


    /*
    获取协同业务对象别名
    */
    public static String getCoordBizObjectAlias(String key) {
        //内字段别名，对象别名校验
        String[] splitKeys = HRStringUtils.split(key, '_');
        // Same two-part key rule as matchFilesForField: a malformed key gives null, while a lookup
        // that finds nothing gives an empty string.
        if (splitKeys.length != 2) {
            return null;// key格式不符
        }
        String keySuffix = splitKeys[1];
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_coordbizfieldgrp");
        DynamicObject[] coordBizFieldGrps = hrBaseServiceHelper.load("coordbizobject", new QFilter[]{new QFilter("alias",
                QCP.equals, keySuffix)});
        if (coordBizFieldGrps.length > 0) {
            DynamicObject coordBizFieldGrp = coordBizFieldGrps[0];
            String coordBizObjectNumber = coordBizFieldGrp.getString("coordbizobject.number"); //协同业务对象编号
            hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
            DynamicObject[] coordBizObjects = hrBaseServiceHelper.load("alias",
                    new QFilter[]{new QFilter("number", QCP.equals, coordBizObjectNumber)});
            if (coordBizObjects.length > 0) {
                DynamicObject coordBizObject = coordBizObjects[0];
                return coordBizObject.getString("alias");
            }
        }
        return "";
    }

    /**
     * 根据薪资结构id获取标准职薪boid集
     *
     * @param salaryStructureIds 薪资结构id
     * @return Map<Long,Set<Long>> key为薪资结构id，value为标准职薪的boid集合
     */
    public static Map<Long, Set<Long>> getStdscmAllIdsBySalaryStructureIdsHasPerm(Set<Long> salaryStructureIds) {
        // 查询薪资结构关联的标准职薪
        Map<Long, List<DynamicObject>> stdScmtMap = queryAllStdScmByStructureIds(salaryStructureIds);
        // A null or empty query result gives an empty map, never null.
        if (CollectionUtils.isEmpty(stdScmtMap)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, Set<Long>> result = Maps.newHashMapWithExpectedSize(16);
        stdScmtMap.forEach((key, value) -> {
            // Each structure id gets one set of boids, so records sharing a boid collapse into one
            // entry; e.g. structure 1 with records of boid 10, 10 and 11 maps to {10, 11}.
            Set<Long> stdScmBoIds = result.computeIfAbsent(key, val -> new HashSet<>(16));
            for (DynamicObject dy : value) {
                long stdScmBoId = dy.getLong("boid");
                stdScmBoIds.add(stdScmBoId);
            }
        });
        return result;
    }

    /**
     * 根据薪资结构id获取当前版本的标准职薪
     *
     * @param structureIds 薪资结构id
     * @return key-薪资结构标识,value-关联的标准职薪，如果没有返回空map
     */
    private static Map<Long, List<DynamicObject>> queryAllStdScmByStructureIds(Set<Long> structureIds) {
        // Null or empty input returns an empty map without querying.
        if (structureIds == null || structureIds.isEmpty()) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        // 查询包含指定薪资结构的当前版本标准职薪
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_stdscm");
        // Only current-version records with datastatus 0 or 1 and an entry pointing at a requested
        // structure are loaded.
        QFilter qFilter = new QFilter("entryentity.salstructurent.id", QCP.in, structureIds);
        qFilter.and(new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE));
        qFilter.and("datastatus", QCP.in, new String[]{"0", "1"});
        DynamicObject[] stdScmDys = helper.load("id,name,boid," + "salaystructure," + "sourcevid,"
                + "entryentity," + "entryentity.salstructurent," + "entryentity.salstructurent,"
                + "entryentity.standarditem," + "entryentity.salarystandard,"
                + "entryentity.coefficienttabent", new QFilter[]{qFilter});
        Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(structureIds.size());
        // First pass records, per standard record id, every structure id named in its entries.
        Map<Long, Set<Long>> stdScmIdAndStructId = new HashMap<>(16);
        for (DynamicObject stdScmDy : stdScmDys) {
            DynamicObjectCollection dyColl = stdScmDy.getDynamicObjectCollection("entryentity");
            Set<Long> structIds = stdScmIdAndStructId.computeIfAbsent(stdScmDy.getLong("id"), val -> new HashSet<>(16));
            for (DynamicObject entryDy : dyColl) {
                structIds.add(entryDy.getLong("salstructurent.id"));
            }
        }
        // Second pass files each record under every requested structure id in its set. A record
        // naming structures 1 and 2, both requested, appears under both of them.
        for (DynamicObject stdScmDy : stdScmDys) {
            Set<Long> structIds = stdScmIdAndStructId.get(stdScmDy.getLong("id"));
            for (Long structId : structIds) {
                if (structureIds.contains(structId)) {
                    List<DynamicObject> stdScmDyList = result.computeIfAbsent(structId, key -> new ArrayList<>());
                    stdScmDyList.add(stdScmDy);
                }
            }
        }
        return result;
    }

    /**
     * Loads the mulsinsurstd values of sitbs_coanddimref rows for one welfare payer, with
     * iscurrentversion false and datastatus other than -2, all joined with and.
     */
    private static DynamicObject[] queryCoandDimRef(Long welfarePayerId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        //缴纳单位
        QFilter welfarePayerFilter = new QFilter("welfarepayer", QCP.equals, welfarePayerId);
        //是否为当前版本
        QFilter versionFilter = new QFilter("iscurrentversion", QCP.equals, Boolean.FALSE);
        // 排除数据状态为-2的记录
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.not_equals, "-2");
        welfarePayerFilter.and(versionFilter);
        welfarePayerFilter.and(dataStatusFilter);
        //加载sitbs_coanddimref数据
        return hrBaseServiceHelper.load("mulsinsurstd,mulsinsurstd.fbasedataid", new QFilter[]{welfarePayerFilter});
    }
}
