/*
 * Base for services that edit business data in bulk. Subclasses implement assembleSchema,
 * assembleData and batchSave, and build their replies with success and error, so every caller
 * reads the same "success", "errorMsg" and "data" keys. invokeOp runs one platform save over a
 * batch and, on failure, turns each error into text that carries the row number, keyed by primary
 * key. setExtFieldValue picks up the entry fields a subclass has not already put into its row map.
 */
package kd.swc.hpdi.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;

import org.apache.commons.collections.MapUtils;

/**
 * 更新数据优化公共类
 */
public abstract class AbstractBizDataUpdateService {

    /**
     * 组装schema数据
     * @param bizDataIds 编辑页面选中数据id
     * @param isAutoMatchPayRollGrp 是否自动匹配计算组
     * @return 组装好的数据
     */
    public abstract List<Map<String, Object>> assembleSchema(List<Long> bizDataIds,
                                                             boolean isAutoMatchPayRollGrp);

    /**
     * 组装前端数据
     * @param pageDataIds 编辑页面选中数据id
     * @param schemaList 字段信息
     * @param removeBizDataList 需要删除的表数据信息
     * @return 组装好的数据
     */
    public abstract List<Map<String, Object>> assembleData(List<Long> pageDataIds,
                                                           List<Map<String, Object>> schemaList,
                                                           List<Long> removeBizDataList);

    /**
     * 保存传入的数据，返回保存结果
     * @param bizDatas 数据
     * @param pageDataIds 编辑页面选中数据id
     * @return 结果
     */
    public abstract Map<String, Object> batchSave(List<Map<String, Object>> bizDatas,
                                                  List<Long> pageDataIds);

    /**
     * 封装保存失败的错误信息和结果返回
     * @param errorMsg 返回的错误信息
     * @param data 返回的数据
     * @return 返回结果
     */
    protected Map<String, Object> error(Map<Long, List<String>> errorMsg, Object data) {
        // The failure reply sets "success" to Boolean.FALSE, maps each primary key to its messages
        // under "errorMsg", and leaves "data" as given; invokeOp passes null.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        result.put("errorMsg", errorMsg);
        result.put("data", data);
        return result;
    }

    /**
     * 封装保存成功的结果
     * @param data 返回的更新成功的数据
     * @return 返回
     */
    protected Map<String, Object> success(Object data) {
        // The success reply has no "errorMsg" key, so callers must check "success" before reading
        // it.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * 构建操作选项并调用保存操作
     * @param saveObjects 需要保存的数据
     * @param idIndexMap id和序号集合
     * @return 返回保存结果
     */
    protected Map<String, Object> invokeOp(List<DynamicObject> saveObjects, Map<Long, Integer> idIndexMap) {
        // An empty or null batch skips the save and reports success.
        if (CollectionUtils.isEmpty(saveObjects)) {
            return success(null);
        }
        // These option variables ride along with this one save call: they mark the rights and
        // data-permission checks as skipped and tag the call's source as page_update.
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("ishasright", "true");
        opOption.setVariableValue("skipCheckDataPermission", "true");
        opOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        opOption.setVariableValue("OPERATE_SRC", "page_update");
        OperationServiceImpl operationService = new OperationServiceImpl();

        // The whole batch goes through a single "save" call, so one OperationResult covers every
        // object.
        OperationResult saveOpResult = operationService.localInvokeOperation(
            "save",
            saveObjects.toArray(new DynamicObject[0]),
            opOption);
        // Keys are ordered by their row number in idIndexMap, so messages come back in page order,
        // and an id missing from idIndexMap sorts last through Integer.MAX_VALUE, ties by id. For
        // example, with rows {7→2, 5→1}, id 5 is listed before id 7.
        Map<Long, List<String>> errorMsg = new TreeMap<>(Comparator.<Long>comparingInt(aLong ->
            MapUtils.getInteger(idIndexMap, aLong, Integer.MAX_VALUE)).thenComparing(Comparator.naturalOrder()));

        if (!saveOpResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = saveOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                Long pkId = Long.valueOf(iOperateInfo.getPkValue().toString());
                List<String> tempList = errorMsg.computeIfAbsent(pkId, (item) -> new ArrayList<>());
                // The message is prefixed with the id's row number from idIndexMap. For example,
                // row 3 with message X yields text of the form "业务数据"第3行，X.
                String msg = ResManager.loadKDString("\"业务数据\"第{0}行，{1}",
                    "IBizDataUpdateService_0",
                    "swc-hpdi-business",
                    MapUtils.getInteger(idIndexMap, pkId), iOperateInfo.getMessage());
                // One id can report the same text more than once across its error and validation
                // info, so repeats are dropped and each message appears only once per id.
                if (tempList.contains(msg)) {
                    continue;
                }
                tempList.add(msg);
            }
            return error(errorMsg, null);
        }
        return success(null);
    }

    /**
     * 获取数据中未包含在tempMap里的扩展字段的值
     * @param tempMap 已有字段
     * @param entrySchema 单据体schema信息
     * @param data 数据
     */
    protected Map<String, Object> setExtFieldValue(Map<String, Object> tempMap,
                                                   List<Map<String, Object>> entrySchema,
                                                   DynamicObject data) {
        // The empty map returned here is immutable, so a caller must copy it before adding to it.
        if (CollectionUtils.isEmpty(entrySchema)) {
            return Collections.emptyMap();
        }
        // 单据体的扩展字段
        Map<String, Object> result = new HashMap<>(16);
        DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
        // A schema key is kept only if tempMap lacks it and the object's type has that property.
        // For example, schema keys a, b, c with tempMap holding a and the type lacking c yield
        // only b.
        for (Map<String, Object> schema : entrySchema) {
            String key = MapUtils.getString(schema, "key");
            if (!tempMap.containsKey(key) && properties.containsKey(key)) {
                result.put(key, data.get(key));
            }
        }
        return result;
    }
}
