/*
 * Serves a grid for editing "hpdi_bizdata" records one record per row. assembleSchema lists the
 * columns, and assembleData loads the chosen records into row maps in the order of the caller's id
 * list. batchSave writes edited rows back through invokeOp inside one transaction. It then copies
 * the saved values onto other records that share the same bizdatacode and saves those too, rolling
 * back both saves if either fails. Each row carries its grid position in "dataindex", so both
 * saves can tie each record back to the row it came from.
 */
package kd.swc.hpdi.business.service.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hpdi.business.service.AbstractBizDataUpdateService;
import kd.swc.hpdi.common.entity.EntryTitle;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.MapUtils;

public class VerticalBizDataUpdateServiceImpl extends AbstractBizDataUpdateService {

    private static final Log LOGGER = LogFactory.getLog(VerticalBizDataUpdateServiceImpl.class);

    /**
     * Every query in this class goes through this helper, which is bound to the "hpdi_bizdata"
     * entity.
     */
    private SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_bizdata");

    /**
     * Builds the column definitions in display order; each key matches a key of the row maps from
     * assembleData, and isCycle only decides whether expirydate is shown.
     */
    @Override
    public List<Map<String, Object>> assembleSchema(List<Long> itemIdList, boolean isCycle) {
        // Each label is looked up by its resource key in "swc-hpdi-business", and the Chinese text
        // is the fallback.
        String employeeNumber = ResManager.loadKDString("工号",
                "VerticalBizDataUpdateServiceImpl_0",
                "swc-hpdi-business",
                new Object[0]);
        String employee = ResManager.loadKDString("姓名",
                "VerticalBizDataUpdateServiceImpl_1",
                "swc-hpdi-business",
                new Object[0]);
        String entAdminOrg = ResManager.loadKDString("行政组织",
                "VerticalBizDataUpdateServiceImpl_2",
                "swc-hpdi-business",
                new Object[0]);
        String payRollGrp = ResManager.loadKDString("薪资核算组",
                "VerticalBizDataUpdateServiceImpl_11",
                "swc-hpdi-business",
                new Object[0]);
        String bizItem = ResManager.loadKDString("业务项目",
                "VerticalBizDataUpdateServiceImpl_3",
                "swc-hpdi-business",
                new Object[0]);
        String value = ResManager.loadKDString("值",
                "VerticalBizDataUpdateServiceImpl_4",
                "swc-hpdi-business",
                new Object[0]);
        String currency = ResManager.loadKDString("币种",
                "VerticalBizDataUpdateServiceImpl_5",
                "swc-hpdi-business",
                new Object[0]);
        String effectiveDate = ResManager.loadKDString("生效日期",
                "VerticalBizDataUpdateServiceImpl_6",
                "swc-hpdi-business",
                new Object[0]);
        String expiryDate = ResManager.loadKDString("失效日期",
                "VerticalBizDataUpdateServiceImpl_10",
                "swc-hpdi-business",
                new Object[0]);
        String calFrequency = ResManager.loadKDString("频度",
                "VerticalBizDataUpdateServiceImpl_7",
                "swc-hpdi-business",
                new Object[0]);
        String remark = ResManager.loadKDString("备注",
                "VerticalBizDataUpdateServiceImpl_8",
                "swc-hpdi-business",
                new Object[0]);
        String bizDataCode = ResManager.loadKDString("业务数据识别号",
                "VerticalBizDataUpdateServiceImpl_9",
                "swc-hpdi-business",
                new Object[0]);
        // The first four columns are hidden and locked: dataindex and dataid carry the row
        // position and record id that batchSave reads back, while bizitemgroup and calperiod
        // travel with the row unseen.
        List<Map<String, Object>> result = new ArrayList<>(10);
        result.add(
                new EntryTitle.Builder("dataindex", "dataindex").columnType("TEXT").locked()
                        .isHidden(Boolean.TRUE).build());
        result.add(new EntryTitle.Builder("dataid", "dataid").columnType("TEXT").locked()
                .isHidden(Boolean.TRUE).build());
        result.add(new EntryTitle.Builder("bizitemgroup", "bizitemgroup").columnType("BASEDATA")
                .isHidden(Boolean.TRUE).baseEntityId("hsbs_bizitemgroup").locked().build());
        result.add(new EntryTitle.Builder("calperiod", "calperiod").columnType("BASEDATA")
                .isHidden(Boolean.TRUE).baseEntityId("hsbs_calperiod").locked().build());
        // Employee, organisation, business item and bizdatacode are locked, so these identifying
        // columns cannot be edited in the grid.
        result.add(new EntryTitle.Builder("employee_empnumber", employeeNumber).locked().build());
        result.add(new EntryTitle.Builder("employee", employee).locked().columnType("BASEDATA")
                .baseEntityId("hrpi_employee").build());
        result.add(
                new EntryTitle.Builder("entadminorg", entAdminOrg).locked().columnType("BASEDATA")
                        .baseEntityId("haos_adminorghrf7").build());
        result.add(new EntryTitle.Builder("bizitem", bizItem).locked().columnType("BASEDATA")
                .baseEntityId("hsbs_bizitem").build());
        result.add(new EntryTitle.Builder("value", value).mustInput(Boolean.TRUE).build());
        result.add(
                new EntryTitle.Builder("currency", currency).columnType("BASEDATA").baseEntityId("bd_currency")
                        .build());
        result.add(new EntryTitle.Builder("effectivedate", effectiveDate).mustInput(Boolean.TRUE)
                .columnType("DATETIME").build());
        // For example, isCycle false gives isHidden(true), so non-cyclic grids never show an
        // expiry date.
        result.add(new EntryTitle.Builder("expirydate", expiryDate).mustInput(Boolean.FALSE).
                columnType("DATETIME").isHidden(!isCycle).build());
        result.add(new EntryTitle.Builder("calfrequency", calFrequency).columnType("BASEDATA")
                .baseEntityId("hsbs_calfrequency").build());
        result.add(new EntryTitle.Builder("description", remark).columnType("TEXT")
                .maxLength(2000).build());
        result.add(new EntryTitle.Builder("payrollgrp", payRollGrp).columnType("BASEDATA")
                .baseEntityId("hsas_payrollgrp").build());
        result.add(new EntryTitle.Builder("bizdatacode", bizDataCode).columnType("TEXT")
                .locked().build());
        return result;
    }

    /**
     * Loads the records in idList and returns one {"data": rowMap} entry per record found, sorted
     * by each id's position in idList; ids with no record produce no row.
     */
    @Override
    public List<Map<String, Object>> assembleData(List<Long> idList, List<Map<String, Object>> entrySchema,
            List<Long> itemIdList) {
        DynamicObject[] hBizData = helper.query(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata"),
                new QFilter[] { new QFilter("id", "in", idList) });
        List<Map<String, Object>> result = new ArrayList<>(10);
        // Maps each id to its 1-based position, e.g. idList [30, 10] gives 30→1 and 10→2; if an id
        // repeats, its last position wins.
        Map<Long, Integer> idIndexMap = new HashMap<>(16);
        for (int i = 0; i < idList.size(); i++) {
            Long tempId = idList.get(i);
            idIndexMap.put(tempId, i + 1);
        }
        for (int i = 0; i < hBizData.length; i++) {
            DynamicObject bizData = hBizData[i];
            Map<String, Object> tempMap = new HashMap<>(16);
            Long vId = bizData.getLong("id");
            tempMap.put("dataindex", MapUtils.getInteger(idIndexMap, vId, 0));
            tempMap.put("dataid", vId);
            // Reference columns hold only ids; the grid resolves them through the baseEntityId set
            // on each column in assembleSchema.
            tempMap.put("employee_empnumber", bizData.getString("empposorgrel.employee.empnumber"));
            tempMap.put("employee", bizData.getLong("empposorgrel.employee.id"));
            tempMap.put("entadminorg", bizData.getLong("adminorg.id"));
            tempMap.put("bizitemgroup", bizData.getLong("bizitemgroup.id"));
            tempMap.put("calperiod", bizData.getLong("calperiod.id"));
            tempMap.put("bizitem", bizData.getLong("bizitem.id"));
            tempMap.put("value", bizData.getString("value"));
            tempMap.put("currency", bizData.getLong("currency.id"));
            // Dates are turned into strings with SWCDateTimeUtils.format, and a missing date stays
            // null.
            tempMap.put("effectivedate",
                    Optional.ofNullable(bizData.getDate("effectivedate")).map(SWCDateTimeUtils::format).orElse(null));
            tempMap.put("expirydate",
                    Optional.ofNullable(bizData.getDate("expirydate")).map(SWCDateTimeUtils::format).orElse(null));
            tempMap.put("calfrequency", bizData.getLong("calfrequency.id"));
            tempMap.put("description", bizData.getString("description"));
            tempMap.put("payrollgrp", bizData.getLong("payrollgrp.id"));
            tempMap.put("bizdatacode", bizData.getString("bizdatacode"));
            // Merges in the values from setExtFieldValue for this row and schema; on a shared key
            // they replace the values set above.
            tempMap.putAll(setExtFieldValue(tempMap, entrySchema, bizData));
            result.add(ImmutableMap.of("data", tempMap));
        }
        // The query does not return rows in idList order, so this sort by dataindex in ascending
        // order restores the caller's order.
        return result.stream().sorted((o1, o2) -> {
            Map<String, Object> p1 = MapUtils.getMap(o1, "data", Collections.emptyMap());
            Map<String, Object> p2 = MapUtils.getMap(o2, "data", Collections.emptyMap());
            return MapUtils.getInteger(p1, "dataindex", 0) - MapUtils.getInteger(p2, "dataindex", 0);
        }).collect(Collectors.toList());
    }

    /**
     * Applies edited rows to the stored records, saves them, then copies each saved record onto
     * matching records with the same bizdatacode and saves those in the same transaction.
     */
    @Override
    public Map<String, Object> batchSave(List<Map<String, Object>> data, List<Long> itemIdList) {
        // Empty or null input reports success without touching the database.
        if (CollectionUtils.isEmpty(data)) {
            return success(null);
        }
        // Rows are keyed by their dataid; if two rows share an id, the first row is kept and the
        // second is ignored.
        Map<Long, Map<String, Object>> dataMap = data.stream()
                .collect(Collectors.toMap(e -> MapUtils.getLong(e, "dataid"), Function.identity(), (k1, k2) -> k1));
        DynamicObject[] queryData = helper
                .query(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata"),
                        new QFilter[] { new QFilter("id", "in", dataMap.keySet()) });
        // If none of the ids still exist, the method reports success without saving anything.
        if (queryData == null || queryData.length == 0) {
            return success(null);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hpdi_bizdata");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<DynamicObject> saveObjects = new ArrayList<>(10);
        List<String> bizDataCodeList = new ArrayList<>(10);
        // Codes are collected for every record found, including any whose row is skipped below;
        // this list drives the later copy to matching records.
        for (DynamicObject temp : queryData) {
            bizDataCodeList.add(temp.getString("bizdatacode"));
            long tempId = temp.getLong("id");
            Map<String, Object> map = MapUtils.getMap(dataMap, tempId, Collections.emptyMap());
            if (CollectionUtils.isEmpty(map)) {
                continue;
            }
            // Only keys that are properties of hpdi_bizdata are written, so grid-only keys are
            // dropped, and the values are set as they arrived from the grid.
            map.forEach((key, value) -> {
                if (!properties.containsKey(key)) {
                    return;
                }
                temp.set(key, value);
            });
            // When the item's data type id is 1020 and the group's currencyfilltype is "2", the
            // group's sysfillcurrency replaces whatever currency the row held; a null
            // sysfillcurrency leaves the currency as it is.
            if (1020L == temp.getLong("bizitem.datatype.id")
                    && "2".equalsIgnoreCase(temp.getString("bizitemgroup.currencyfilltype"))) {
                DynamicObject currency = temp.getDynamicObject("bizitemgroup.sysfillcurrency");
                if (currency != null) {
                    temp.set("currency", currency);
                }
            }
            saveObjects.add(temp);
        }

        // Each id gets the dataindex of its row, or 0 if the row has none; invokeOp receives this
        // map with the objects it saves.
        Map<Long, Integer> idIndexMap = new HashMap<>(16);
        dataMap.forEach((dId, dMap) -> {
            Integer index = MapUtils.getInteger(dMap, "dataindex", 0);
            idIndexMap.put(dId, index);
        });
        // Both saves run under one required transaction, so the second save's failure also undoes
        // the first; the handle is always closed in finally.
        TXHandle txHandle = TX.required();
        try {
            // 先保存传进来的数据
            Map<String, Object> result = invokeOp(saveObjects, idIndexMap);
            // If the first save fails, the transaction is marked for rollback and its result is
            // returned, so the copy step never runs.
            if (!MapUtils.getBoolean(result, "success")) {
                txHandle.markRollback();
                return result;
            }
            // 同步更新相同识别号的其他业务数据
            DynamicObject[] query = helper.query(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata"),
                    new QFilter[] { new QFilter("bizdatacode", "in", bizDataCodeList),
                            new QFilter("bizdatastatus", "in", new String[] { "1", "4", "7" }),
                            new QFilter("billtype", "=", "2") });
            // The query takes records with the collected codes, statuses "1", "4" or "7" and
            // billtype "2". It may return the records just saved when they pass these filters, and
            // those are then copied onto themselves. With no match, the first save commits alone.
            if (query.length == 0) {
                return success(null);
            }
            // Each code points to the record saved with it; if two saved records share a code,
            // only the first one is used as the source.
            Map<String, DynamicObject> savedBizDataMap = saveObjects.stream()
                    .collect(Collectors.toMap(e -> e.getString("bizdatacode"), Function.identity(), (k1, k2) -> k1));
            List<DynamicObject> otherBizDataList = new ArrayList<>(10);
            for (DynamicObject bizData : query) {
                String bizDataCode = bizData.getString("bizdatacode");
                DynamicObject savedBizData = savedBizDataMap.get(bizDataCode);
                if (savedBizData != null) {
                    // Fields in this set keep the target's own values, and every other field is
                    // copied from the saved record.
                    Set<String> ignoreSet = ImmutableSet.of("bizdatastatus", "errormsg", "billtype", "submitdate",
                            "calsalarydate", "usagecount", "nocounttimes", "bizitemgroup", "submission", "updateddesc",
                            "applyno", "overdue", "expirydate");
                    // The target's id is kept and set back after the copy, so the copied id cannot
                    // point the update at the source record's row.
                    long tempId = bizData.getLong("id");
                    HRDynamicObjectUtils.copy(savedBizData, bizData, ignoreSet);
                    bizData.set("id", tempId);
                    otherBizDataList.add(bizData);
                    // The copied record takes the source's row index, e.g. a source with id 10 at
                    // row 3 gives target id 55 row 3 in idIndexMap.
                    idIndexMap.put(bizData.getLong("id"), idIndexMap.get(savedBizData.getLong("id")));
                }

            }
            // The second save's result is returned whether it succeeds or fails; on failure the
            // transaction rolls back both saves.
            Map<String, Object> stringObjectMap = invokeOp(otherBizDataList, idIndexMap);
            if (MapUtils.getBoolean(stringObjectMap, "success")) {
                return stringObjectMap;
            }
            txHandle.markRollback();
            return stringObjectMap;
        } catch (Exception ex) {
            txHandle.markRollback();
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
    }
}
