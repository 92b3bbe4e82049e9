/*
 * Collects employee-relation and business-item ids from bill entries, then looks up existing
 * business data for those ids and groups it. getEmpRelsAndItems fills the caller's two id sets.
 * Those sets feed getSubmitBizData, which queries matching rows, drops rows whose codes are in the
 * current submission, and groups the rest by employee relation plus item. Both methods are static
 * and keep no state between calls.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * @Description helper class for business data
 */

public class BizDataRelationHelper {

    private static Log logger = LogFactory.getLog(BizDataRelationHelper.class);
    /**
     * Status codes left out of the getSubmitBizData query through a "not in" filter.
     */
    private static final String[] EXCLUDE_BIZ_DATA_STATUS_ARR = new String[] { "5", "6", "8" };

    /**
     * get empposorgrel id and bizitem id
     */
    public static void getEmpRelsAndItems(List<DynamicObject> bizDataBillEntries, Set<Long> empRelIds,
                                          Set<Long> itemIds) {
        // Adds to the caller's sets rather than returning new ones, so both sets must be non-null
        // and mutable. Repeated ids across entries and detail rows collapse into one set element.
        for (DynamicObject bizData : bizDataBillEntries) {
            empRelIds.add(bizData.getLong("empposorgrel.id"));

            DynamicObjectCollection bizDataDetails =
                bizData.getDynamicObjectCollection("entryentity");
            for (DynamicObject bizDataDetail : bizDataDetails) {
                itemIds.add(bizDataDetail.getLong("bizitem.id"));
            }
        }
    }

    /**
     * Returns billtype "1" rows, newest effective date first, keyed by employee relation id and
     * item id. Rows whose bizdatacode is in bizDataCodes are left out, so the current submission
     * never matches itself.
     */
    public static Map<String, List<DynamicObject>> getSubmitBizData(Set<Long> empRelIds,
                                                                    Set<Long> itemIds, Set<Long> calperiodIds, Set<String> bizDataCodes,
                                                                    boolean onlyQueryCycle) {
        List<QFilter> list = new ArrayList<QFilter>();
        list.add(new QFilter("empposorgrel", "in", empRelIds));
        list.add(new QFilter("bizitem", "in", itemIds));
        list.add(new QFilter("bizdatastatus", "not in", EXCLUDE_BIZ_DATA_STATUS_ARR));
        list.add(new QFilter("billtype", "=", "1"));
        QFilter calperiodFilterCycle = new QFilter("bizitem.cycle", "=", true);
        // With onlyQueryCycle true, only cycle items match. Otherwise a row matches when its item
        // is cycle, or when it is non-cycle and its calperiod is in calperiodIds.
        if (onlyQueryCycle) {
            list.add(calperiodFilterCycle);
        } else {
            QFilter calperiodFilterNoCycle = new QFilter("bizitem.cycle", "=", false);
            // A null calperiodIds becomes an empty set, so the filter never receives null.
            calperiodFilterNoCycle.and("calperiod", "in", calperiodIds == null ? new HashSet<>(1): calperiodIds);
            QFilter calperiodFilter = calperiodFilterCycle.or(calperiodFilterNoCycle);
            list.add(calperiodFilter);
        }
        String selectProperties = "empposorgrel,bizdatacode,bizitem,effectivedate,expirydate,bizdatastatus,calperiod";
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(selectProperties,
                list.toArray(new QFilter[list.size()]), "effectivedate desc");
        // 过滤掉到本次要提交的数据
        List<DynamicObject> filterList = Arrays.stream(bizDatas).filter(dy -> {
            return !bizDataCodes.contains(dy.getString("bizdatacode"));
        }).collect(Collectors.toList());
        Map<String, List<DynamicObject>> submitBizDataMap = new HashMap<>(16);
        if (bizDatas != null) {
            for (DynamicObject bizData : filterList) {
                String empPosId = bizData.getString("empposorgrel.id");
                String bizitemId = bizData.getString("bizitem.id");
                // The ids are joined with no separator, for example relation "12" and item "34"
                // give "1234". Callers must build keys the same way to read this map.
                String empItemKey = empPosId + bizitemId;
                putValueToListValueMap(submitBizDataMap, bizData, empItemKey);
            }
        }
        return submitBizDataMap;
    }

    /**
     * store value to the list kept under mKey in map
     */
    private static void putValueToListValueMap (Map<String, List<DynamicObject>> map, DynamicObject value, String mKey) {
        // Creates the list on the first value for a key, and later values for that key are
        // appended in arrival order.
        List<DynamicObject> valueList = map.get(mKey);
        if (valueList == null){
            valueList = new ArrayList<>(10);
            map.put(mKey, valueList);
        }
        valueList.add(value);
    }

}
