/*
 * Loads, displays and saves payroll business data in horizontal form, with one grid row per
 * business data record and one column per business item. assembleSchema builds the column list and
 * remembers the item columns in itemList. assembleData then reads records and their item values
 * into row maps ordered by their position in the id list. batchSave writes edited rows back in a
 * single transaction. It first updates the record rows, then creates, updates or deletes one item
 * value row per record and item, and rolls everything back if any step fails or a record ends up
 * with no item value.
 */
package kd.swc.hpdi.business.service.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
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
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 业务数据录入，横式更新实现类
 **/
public class HorizontalBizDataUpdateServiceImpl extends AbstractBizDataUpdateService {

    private static final Log LOGGER = LogFactory.getLog(HorizontalBizDataUpdateServiceImpl.class);

    /**
     * Helper for the record entity: one row per employee record, holding the shared fields such as
     * employee, organisation, dates and currency.
     */
    private final SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hpdi_bizdatarecord");

    /**
     * Helper for the item value entity: each row links one record to one business item and keeps
     * that item's value.
     */
    private final SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hpdi_bizdata");

    /**
     * Helper for business item definitions; an item's number becomes its column key in the grid.
     */
    private final SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");

    /**
     * 存放业务项目集合，在组装表结构使用，在赋值数据时使用
     */
    private final List<Map<String, Object>> itemList = new ArrayList<>(10);


    /**
     * Builds the grid column list from the requested item ids and appends those item columns to
     * itemList as a side effect. assembleData on the same instance reads itemList, so this must
     * run first. Each further call appends the item columns again.
     */
    @Override
    public List<Map<String, Object>> assembleSchema(List<Long> itemIdList, boolean isCycle) {
        // Only the date storage type keeps a date column; numbers and amounts are shown as text.
        // Any storage type missing from this map also falls back to TEXT through the default in
        // MapUtils.getString.
        Map<String, String> dataTypeMap = ImmutableMap.of(
                "text", "TEXT",
                "num", "TEXT",
                "date", "DATETIME",
                "amount", "TEXT");

        // 查询业务项目
        DynamicObject[] dynamicObjects = this.bizItemHelper.queryOriginalArray("id,number,name,datatype.storagetype",
                new QFilter[]{new QFilter("id", "in", itemIdList)});

        // The query does not keep the caller's order, so items are re-sorted by their position in
        // itemIdList. For example, itemIdList [30, 10] with a query result of 10, 30 gives the
        // order 30, 10, so the columns appear in the order the caller asked for.
        List<DynamicObject> sortedObjects = Arrays.stream(dynamicObjects)
                .sorted(Comparator.comparingInt(dynamicObject -> itemIdList.indexOf(dynamicObject.getLong("id"))))
                .collect(Collectors.toList());

        // Each item column is keyed by the item number; assembleData later reads the "key" entry
        // of these maps to look up each row's value.
        List<Map<String, Object>> itemColumns = sortedObjects.stream().map(item -> {
            //数据类型
            String dataType = item.getString("datatype.storagetype");
            // 业务项目编码
            String number = item.getString("number");
            // 业务项目名称
            String name = item.getString("name");
            return new EntryTitle.Builder(number, name)
                    .columnType(MapUtils.getString(dataTypeMap, dataType, "TEXT"))
                    .build();
        }).collect(Collectors.toList());
        // 业务项目
        this.itemList.addAll(itemColumns);

        // Column captions are loaded through ResManager, and the Chinese text passed in is the
        // default caption.
        String employeeNumber = ResManager.loadKDString("工号", "VerticalBizDataUpdateServiceImpl_0", "swc-hpdi-business");
        String employee = ResManager.loadKDString("姓名", "VerticalBizDataUpdateServiceImpl_1", "swc-hpdi-business");
        String entAdminOrg = ResManager.loadKDString("行政组织", "VerticalBizDataUpdateServiceImpl_2", "swc-hpdi-business");
        String currency = ResManager.loadKDString("币种", "VerticalBizDataUpdateServiceImpl_5", "swc-hpdi-business");
        String effectiveDate = ResManager.loadKDString("生效日期", "VerticalBizDataUpdateServiceImpl_6", "swc-hpdi-business");
        String calFrequency = ResManager.loadKDString("频度", "VerticalBizDataUpdateServiceImpl_7", "swc-hpdi-business");
        String remark = ResManager.loadKDString("备注", "VerticalBizDataUpdateServiceImpl_8", "swc-hpdi-business");
        String payRollGrp = ResManager.loadKDString("薪资核算组", "VerticalBizDataUpdateServiceImpl_11", "swc-hpdi-business");
        String bizDataCode = ResManager.loadKDString("业务数据识别号", "VerticalBizDataUpdateServiceImpl_9", "swc-hpdi-business");

        // Column order is the display order: hidden bookkeeping columns first, then locked
        // employee columns, then the item columns, then the editable shared fields.
        List<Map<String, Object>> result = new ArrayList<>(10);
        // 序号，前端不显示使用，用来保存数据和排序
        result.add(new EntryTitle.Builder("dataindex", "dataindex").columnType("TEXT").isHidden(Boolean.TRUE).locked().build());
        // 业务数据id，用来区分是否新增还是修改数据
        result.add(new EntryTitle.Builder("dataid", "id").columnType("TEXT").isHidden(Boolean.TRUE).locked().build());
        // Application number, item group and calculation period are hidden and locked, but they
        // travel with each row so the record keeps them.
        result.add(new EntryTitle.Builder("applyno", "applyno").columnType("TEXT").isHidden(Boolean.TRUE).locked().build());
        result.add(new EntryTitle.Builder("bizitemgroup", "bizitemgroup").columnType("BASEDATA").isHidden(Boolean.TRUE).baseEntityId("hsbs_bizitemgroup").locked().build());
        result.add(new EntryTitle.Builder("calperiod", "calperiod").columnType("BASEDATA").isHidden(Boolean.TRUE).baseEntityId("hsbs_calperiod").locked().build());
        result.add(new EntryTitle.Builder("employee_empnumber", employeeNumber).locked().build());
        result.add(new EntryTitle.Builder("employee", employee).locked().columnType("BASEDATA").baseEntityId("hrpi_employee").build());
        result.add(new EntryTitle.Builder("entadminorg", entAdminOrg).locked().columnType("BASEDATA").baseEntityId("haos_adminorghrf7").build());
        // 添加业务项目列
        result.addAll(itemColumns);
        result.add(new EntryTitle.Builder("currency", currency).columnType("BASEDATA").baseEntityId("bd_currency").build());
        // Effective date is the only column marked as required input; the expiry date after it is
        // hidden and locked.
        result.add(new EntryTitle.Builder("effectivedate", effectiveDate).mustInput(Boolean.TRUE).columnType("DATETIME").build());
        result.add(new EntryTitle.Builder("expirydate", "expirydate").columnType("DATETIME").locked().isHidden(Boolean.TRUE).build());
        result.add(new EntryTitle.Builder("calfrequency", calFrequency).columnType("BASEDATA").baseEntityId("hsbs_calfrequency").build());
        result.add(new EntryTitle.Builder("description", remark).columnType("TEXT").build());
        result.add(new EntryTitle.Builder("payrollgrp", payRollGrp).columnType("BASEDATA").baseEntityId("hsas_payrollgrp").build());
        // The business data code is shown but locked, so it cannot be edited in the grid.
        result.add(new EntryTitle.Builder("bizdatacode", bizDataCode).columnType("TEXT").locked().build());
        return result;
    }


    /**
     * Reads the records in idList and their values for the items in itemIdList, and returns one
     * {"data": row} map per record, ordered as in idList. An empty idList returns an empty list
     * without querying.
     */
    @Override
    public List<Map<String, Object>> assembleData(List<Long> idList, List<Map<String, Object>> entrySchema, List<Long> itemIdList) {
        if (CollectionUtils.isEmpty(idList)) {
            return Collections.emptyList();
        }
        // 查询业务数据
        DynamicObject[] hBizData = this.recordHelper.query(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdatarecord"), new QFilter[]{
                new QFilter("id", "in", idList)
        });
        // Only value rows belonging to the requested records and items are loaded. The grouping
        // below nests them by record id, then by item number. If a record has two values for the
        // same item number, the first one is kept.
        DynamicObject[] dynamicObjects = this.bizDataHelper.query("bizitem,value,bizdatarecord",
                new QFilter[]{new QFilter("bizdatarecord", "in", idList),
                        new QFilter("bizitem", "in", itemIdList)});

        // 根据业务数据id分组，第一个key是业务数据ID,第二个key是业务项目编码的值
        Map<Long, Map<String, Object>> bizItemMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(item -> item.getLong("bizdatarecord.id"),
                        Collectors.toMap(item -> item.getString("bizitem.number"),
                                item -> item.get("value"), (first, second) -> first)));

        // Gives each record its 1-based position in idList; for idList [501, 502] this yields
        // 501→1 and 502→2. The position becomes the row's dataindex, which is later used to sort
        // rows and to number them in save messages.
        Map<Long, Integer> idIndexMap = new HashMap<>(16);
        for (int i = 0; i < idList.size(); i++) {
            Long tempId = idList.get(i);
            idIndexMap.put(tempId, i + 1);
        }

        List<Map<String, Object>> result = new ArrayList<>(10);

        // Records come back in query order, not idList order, which is why the rows are sorted by
        // dataindex at the end.
        for (int i = 0; i < hBizData.length; i++) {
            DynamicObject bizData = hBizData[i];
            // 业务数据id
            long hId = bizData.getLong("id");
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("dataid", hId);
            // If an id is not found in idIndexMap, its row gets dataindex 0 and sorts first.
            tempMap.put("dataindex", MapUtils.getInteger(idIndexMap, hId, 0));
            tempMap.put("employee_empnumber", bizData.getString("empposorgrel.employee.empnumber"));
            tempMap.put("applyno", bizData.getString("applyno"));
            tempMap.put("employee", bizData.getLong("empposorgrel.employee.id"));
            tempMap.put("entadminorg", bizData.getLong("adminorg.id"));
            tempMap.put("bizitemgroup", bizData.getLong("bizitemgroup.id"));
            tempMap.put("calperiod", bizData.getLong("calperiod.id"));
            tempMap.put("currency", bizData.getLong("currency.id"));
            // Dates are turned into text with SWCDateTimeUtils.format; a missing date stays null
            // rather than becoming an empty string.
            tempMap.put("effectivedate", Optional.ofNullable(bizData.getDate("effectivedate")).map(SWCDateTimeUtils::format).orElse(null));
            tempMap.put("expirydate", Optional.ofNullable(bizData.getDate("expirydate")).map(SWCDateTimeUtils::format).orElse(null));
            tempMap.put("calfrequency", bizData.getLong("calfrequency.id"));
            tempMap.put("description", bizData.getString("description"));
            tempMap.put("payrollgrp",bizData.getLong("payrollgrp.id"));
            tempMap.put("bizdatacode", bizData.getString("bizdatacode"));
            // 业务项目
            for (Map<String, Object> itemSchema : this.itemList) {
                String itemNumber = MapUtils.getString(itemSchema, "key");
                // 业务数据项
                tempMap.put(itemNumber, MapUtils.getObject(MapUtils.getMap(bizItemMap, hId, Collections.emptyMap()), itemNumber));
            }

            // Entries returned by setExtFieldValue overwrite any entries already in the row that
            // have the same key.
            tempMap.putAll(setExtFieldValue(tempMap, entrySchema, bizData));
            result.add(ImmutableMap.of("data", tempMap));
        }

        // Sorts rows by dataindex in ascending order. Positions are small positive integers, so
        // subtracting them cannot overflow.
        return result.stream().sorted((first, second) -> {
            Map<String, Object> firstData = MapUtils.getMap(first, "data", Collections.emptyMap());
            Map<String, Object> secondData = MapUtils.getMap(second, "data", Collections.emptyMap());

            return MapUtils.getInteger(firstData, "dataindex", 0) - MapUtils.getInteger(secondData, "dataindex", 0);
        }).collect(Collectors.toList());
    }


    /**
     * Saves edited grid rows keyed by "dataid" inside one transaction. It updates the record rows,
     * replaces their item values, checks that every record still has at least one value, and saves
     * the values. It returns the operation result, or an error map keyed by record id.
     */
    @Override
    public Map<String, Object> batchSave(List<Map<String, Object>> data, List<Long> itemIdList) {
        if (CollectionUtils.isEmpty(data)) {
            return success(null);
        }

        // 业务数据id：data
        Map<Long, Map<String, Object>> dataMap = data.stream()
                .collect(Collectors.toMap(item -> MapUtils.getLong(item, "dataid"), Function.identity(), (first, second) -> first));

        // If none of the submitted ids still exists, the method reports success without saving
        // anything.
        DynamicObject[] queryData = this.recordHelper.query(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdatarecord"),
                new QFilter[]{new QFilter("id", "in", dataMap.keySet())});
        if (queryData == null || queryData.length == 0) {
            return success(null);
        }

        // Applies the row fields to the loaded record objects; item columns are not written here.
        List<DynamicObject> saveObjects = getRecordObjects(dataMap, queryData);

        // 业务数据id：dataindex
        Map<Long, Integer> idIndexMap = new HashMap<>(16);
        // The row number from each submitted row is kept so that validation messages can point at
        // the grid row.
        dataMap.forEach((dId, dMap) -> idIndexMap.put(dId, MapUtils.getInteger(dMap, "dataindex", 0)));

        // Everything below shares one transaction. Each failure path marks it for rollback before
        // returning, so record updates and value deletions are undone together, and the finally
        // block always closes the handle.
        TXHandle txHandle = TX.required();
        try {
            // 先更新record表
            Map<String, Object> hResult = invokeOp(saveObjects, idIndexMap);
            if (!MapUtils.getBoolean(hResult, "success")) {
                txHandle.markRollback();
                return hResult;
            }

            // 组装业务项目数据
            List<Long> needDeleteIdList = new ArrayList<>(10);
            // Fills needDeleteIdList with stored values whose cell was cleared, and returns the
            // new and changed value rows.
            List<DynamicObject> addSaveObjects = getBizDataObjects(dataMap, itemIdList, needDeleteIdList);

            // 删除业务数据
            this.bizDataHelper.delete(needDeleteIdList.toArray());

            Set<Long> idList = idIndexMap.keySet();

            DynamicObject[] existData = this.bizDataHelper.query("bizdatarecord", new QFilter[]{
                    new QFilter("bizdatarecord", "in", idList)
            });

            Set<Long> existIdSet = Arrays.stream(existData).map(item -> item.getLong("bizdatarecord.id")).collect(Collectors.toSet());
            // A record that receives a new or updated value in this save counts as filled.
            existIdSet.addAll(addSaveObjects.stream().map(item -> item.getLong("bizdatarecord.id")).collect(Collectors.toSet()));

            // Any record not in existIdSet gets the message that its row needs at least one
            // business item; {0} is replaced with the row number from idIndexMap.
            Map<Long, List<String>> existResultMsg = new HashMap<>(16);
            for (Long id : idList) {
                if (existIdSet.contains(id))
                    continue;
                List<String> temMsg = existResultMsg.computeIfAbsent(id, item -> new ArrayList<>(10));
                temMsg.add(ResManager.loadKDString("“业务数据”第{0}行，至少填写一个业务项目，请按要求填写。", "HorizontalBizDataUpdateServiceImpl_0", "swc-hpdi-business", MapUtils.getInteger(idIndexMap, id)));
            }

            // A single empty record rolls back the whole batch, including the record updates and
            // deletions already made.
            if (!CollectionUtils.isEmpty(existResultMsg)) {
                txHandle.markRollback();
                return error(existResultMsg, null);
            }

            // 业务数据id：行号
            Map<Long, Integer> bizDataInIndexMap = new HashMap<>(16);
            for (DynamicObject bizSaveObject : addSaveObjects) {
                Long bizDataId = bizSaveObject.getLong("id");
                long recordId = bizSaveObject.getLong("bizdatarecord.id");
                Integer dataIndex = MapUtils.getInteger(idIndexMap, recordId, 0);
                bizDataInIndexMap.put(bizDataId, dataIndex);
            }

            // If this save succeeds, its result is returned and the transaction is left unmarked.
            // If it fails, the transaction is rolled back and the same result is returned.
            Map<String, Object> stringObjectMap = invokeOp(addSaveObjects, bizDataInIndexMap);
            if (MapUtils.getBoolean(stringObjectMap, "success")) {
                return stringObjectMap;
            } else {
                txHandle.markRollback();
                return stringObjectMap;
            }

        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.info("batchSave error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
        } finally {
            txHandle.close();
        }
    }

    /**
     * 修改record对象处理
     */
    private List<DynamicObject> getRecordObjects(Map<Long, Map<String, Object>> dataMap, DynamicObject[] queryData) {
        // Only keys that are properties of the record entity are copied, so item numbers,
        // "dataindex" and "dataid" are skipped unless a property has the same name. The loaded
        // objects are changed in place, and records with no submitted row are left out.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hpdi_bizdatarecord");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        List<DynamicObject> saveObjects = new ArrayList<>(10);
        for (DynamicObject temp : queryData) {
            long tempId = temp.getLong("id");
            Map<String, Object> map = MapUtils.getMap(dataMap, tempId, Collections.emptyMap());
            if (CollectionUtils.isEmpty(map)) {
                continue;
            }
            map.forEach((key, value) -> {
                if (!properties.containsKey(key)) {
                    return;
                }
                temp.set(key, value);
            });
            saveObjects.add(temp);
        }
        return saveObjects;
    }

    /**
     * 处理业务项目数据
     */
    private List<DynamicObject> getBizDataObjects(Map<Long, Map<String, Object>> dataMap, List<Long> itemIdList, List<Long> needDeleteIdList) {
        // 根据前台传递的业务数据id查询
        DynamicObject[] recordData = this.recordHelper.query(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdatarecord"),
                new QFilter[]{
                        new QFilter("id", "in", dataMap.keySet()),
                });
        // Records are re-read after batchSave has saved them, so the fields copied into value rows
        // reflect the edited values. Ids are unique, so no merge function is needed.
        Map<Long, DynamicObject> recordDataMap = Arrays.stream(recordData).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        //  查询业务项目数据
        DynamicObject[] bizData = this.bizDataHelper.query(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata"),
                new QFilter[]{
                        // 过滤出需要的业务数据
                        new QFilter("bizdatarecord", "in", dataMap.keySet()),
                        // 过滤指定业务项目数据
                        new QFilter("bizitem", "in", itemIdList)});
        // 业务项目查询
        DynamicObject[] dynamicObjects = this.bizItemHelper.query(SWCEntityServiceHelper.getSelectProperties("hsbs_bizitem"),
                new QFilter[]{new QFilter("id", "in", itemIdList)});
        // Key：业务项目id Value：业务项目DB数据
        Map<Long, DynamicObject> bizItemDbData = Arrays.stream(dynamicObjects).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (first, second) -> first));
        //  row:业务数据id  column:业务项目id value:一个业务项目数据
        Table<Long, Long, DynamicObject> table = HashBasedTable.create();
        // Indexes stored values by record id and item id. If the same pair occurs twice, the later
        // row replaces the earlier one in the table.
        for (DynamicObject bizDatum : bizData) {
            long recordId = bizDatum.getLong("bizdatarecord.id");
            long bizItemId = bizDatum.getLong("bizitem.id");
            table.put(recordId, bizItemId, bizDatum);
        }
        // 先批量生成主键
        long[] ids = DB.genGlobalLongIds(itemIdList.size() * dataMap.size());
        Stack<Long> idStack = new Stack<>();
        for (Long id : ids) {
            idStack.add(id);
        }

        // New value rows take their entity type from any loaded value row, or from metadata when
        // there are none.
        IDataEntityType type = table.values().stream().findAny()
                .<IDataEntityType>map(DynamicObject::getDataEntityType)
                .orElseGet(() -> EntityMetadataCache.getDataEntityType("hpdi_bizdata"));
        // 需要保存的数据
        List<DynamicObject> addSaveObjects = new ArrayList<>(10);
        // For each row and item there are four cases. No stored value and an empty cell creates
        // nothing. No stored value and a filled cell creates a new row. A stored value and an
        // empty cell marks the stored row for deletion. A stored value and a filled cell updates
        // the stored row. Items whose definition was not found are skipped.
        dataMap.forEach((recordId, recordMap) -> {
            DynamicObject templateRecord = recordDataMap.get(recordId);
            for (Long itemId : itemIdList) {
                DynamicObject bizItem = bizItemDbData.get(itemId);
                if (bizItem == null) {
                    continue;
                }
                DynamicObject dynamicObject = table.get(recordId, itemId);

                Object value = MapUtils.getObject(recordMap, bizItem.getString("number"));
                // A cell counts as empty when it is null or when SWCStringUtils.isEmpty reports
                // its text as empty.
                boolean isValueEmpty = (value == null || SWCStringUtils.isEmpty(String.valueOf(value)));
                if (dynamicObject == null) {
                    // 当前值不为空，新增数据库中原始值为空的数据
                    if (isValueEmpty) {
                        continue;
                    }
                    // A new value row copies the record's fields first and then sets its own id,
                    // its parent record, its item and its value.
                    DynamicObject targetObject = (DynamicObject) type.createInstance();
                    HRDynamicObjectUtils.copy(templateRecord, targetObject);
                    targetObject.set("id", idStack.pop());
                    targetObject.set("bizdatarecord", templateRecord);
                    targetObject.set("bizitem", bizItem);
                    // Date values are stored as text in the "yyyy-MM-dd" format, both here and in
                    // the update branch below.
                    if (value instanceof Date) {
                        value = SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
                    }
                    targetObject.set("value", value);
                    addSaveObjects.add(targetObject);
                    continue;
                }
                // 当前值是空，但是数据库中该数据项有值
                if (isValueEmpty) {
                    needDeleteIdList.add(dynamicObject.getLong("id"));
                    continue;
                }
                // The update branch copies the record's fields but excludes "id", so the stored
                // row keeps its own primary key.
                HRDynamicObjectUtils.copy(templateRecord, dynamicObject, ImmutableSet.of("id"));
                if (value instanceof Date) {
                    value = SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
                }
                dynamicObject.set("value", value);
                addSaveObjects.add(dynamicObject);
            }
        });
        // Currency is cleared on every value row whose item data type id is not 1020. For type
        // 1020, when the item group's fill type is "2" and the group has a system fill currency,
        // that currency is used; otherwise the currency copied from the record stays.
        for (DynamicObject bizSaveObject : addSaveObjects) {
            long dataTypeId = bizSaveObject.getLong("bizitem.datatype.id");
            if (dataTypeId != 1020) {
                bizSaveObject.set("currency", null);
            }
            // 币种填充方式为2时，使用业务项目组的系统填充币种
            if (1020 == dataTypeId && "2".equalsIgnoreCase(bizSaveObject.getString("bizitemgroup.currencyfilltype"))) {
                DynamicObject groupCurrency = bizSaveObject.getDynamicObject("bizitemgroup.sysfillcurrency");
                if (groupCurrency != null) {
                    bizSaveObject.set("currency", groupCurrency);
                }
            }
        }
        return addSaveObjects;
    }
}
