/*
 * Checks a batch of business-data bill entries for repeated submission of the same business item
 * by the same employment relation within the pay period given in the query map, then passes
 * control to the next filter. doFilterCore reads the item settings and the batch's employment
 * relations and items. It builds two lookups keyed by employment-relation id followed by item id:
 * entries on other open bills (getUnSubmitBizData) and already submitted data
 * (BizDataRelationHelper.getSubmitBizData). Each entry detail is counted within the batch and
 * checked by one of two validators, chosen by the item's cycle and multiple-input flags. The first
 * error found for an entry is stored in responses under its data code.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.BizDataRelationHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;

/**
 * 重复提报校验
 * 数据过滤器 业务项目重复性校验
 */
public class BizItemRepeatFilter implements IBizDataFilter {
    /**
     * Bill status codes that getUnSubmitBizDataBills excludes when it looks for open bills.
     */
    private static final String[] EXCLUDE_BILL_STATUS_ARR = new String[]{"C", "E", "F"};
    private static final String[] EXCLUDE_BIZ_DATA_STATUS_ARR = new String[]{"5", "6"};
    private static Log logger = LogFactory.getLog(BizItemRepeatFilter.class);

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries,
                         IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        // This check runs before the chained filter, so any errors it puts into responses are
        // already present when the next filter runs.
        doFilterCore(queryMap, bizDataBillEntries, responses);

        // Forwards the same query map, entries and responses to the given filter, passing that
        // filter again as the chained filter argument.
        filter.doFilter(queryMap,bizDataBillEntries,filter,responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries,
                              Map<String, Map<String, Object>> responses) {
        logger.info("BizItemRepeatFilter_step_1");
        // A null or empty batch leaves responses untouched; doFilter still calls the chained
        // filter afterwards.
        if(CollectionUtils.isEmpty(bizDataBillEntries)) {
            return;
        }

        // Maps item id to its item-group row, which holds the item's cycle, multiple-input and
        // max-input settings; if no row is found the whole check is skipped.
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap = BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);
        if(bizItemObjFromItemGroupMap.isEmpty()) {
            return;
        }
        // Loads the bill from the first entry only, and its calperiod.id is compared against other
        // bills' periods for every entry in the batch.
        DynamicObject bizDataBill = BizDataBillEntryHelper.getBizDataBillById(Long.valueOf(bizDataBillEntries.get(0).getLong("bizdatabillid")));

        Set<Long> empRelIds = new HashSet<>(16);
        Set<Long> itemIds = new HashSet<>(16);
        // Fills both sets from the batch; they become the "in" filters of the open-data and
        // submitted-data queries.
        BizDataRelationHelper.getEmpRelsAndItems(bizDataBillEntries, empRelIds, itemIds);

        Set<Long> calperiodIds = new HashSet<>(16);
        Object calperiodDy = queryMap.get("calperiod");
        // The query map must hold calperiod as a DynamicObject. Otherwise a KDBizException with a
        // generic failure message is thrown, and the chained filter is never reached.
        if(!(calperiodDy instanceof DynamicObject)) {
            logger.error("BizItemRepeatFilter_step_1 queryMap has not calperiod.");
            String errorMsg = ResManager.loadKDString("业务项目重复性校验失败，请联系管理员。", "BizItemRepeatFilter_8", "swc-hpdi-business", new Object[0]);
            throw new KDBizException(new ErrorCode("", errorMsg), new Object[0]);
        }
        calperiodIds.add(((DynamicObject) queryMap.get("calperiod")).getLong("id"));
        // The batch's own data codes are passed to the submitted-data lookup together with the
        // relation, item and period ids.
        Set<String> bizDataCodes = bizDataBillEntries.stream().map(dy -> {
            return dy.getString("bizdatacode");
        }).collect(Collectors.toSet());

        // isCycle is read once, from the first detail of the first entry, and applies to the whole
        // batch. It stays false when that entry has no details or its item has no group row.
        // Example: if bizitem.cycle is true there, neither validator below runs for any entry.
        boolean isCycle = false;
        DynamicObject bizItemObjFromItemGroupTmp = null;
        DynamicObject bizDataBillEntOne = bizDataBillEntries.get(0);
        if(bizDataBillEntOne != null) {
            DynamicObjectCollection details = bizDataBillEntOne.getDynamicObjectCollection("entryentity");
            if(!CollectionUtils.isEmpty(details)) {
                bizItemObjFromItemGroupTmp = bizItemObjFromItemGroupMap.get(details.get(0).getLong("bizitem.id"));
                if(bizItemObjFromItemGroupTmp != null) {
                    isCycle = bizItemObjFromItemGroupTmp.getBoolean("bizitem.cycle");
                }
            }
        }

        // getUnSubmitBizData returns its two maps inside one map under fixed string keys, which
        // are unpacked here.
        Map<String, Object> unSubmitBizDataResult = getUnSubmitBizData(empRelIds, itemIds,isCycle,(DynamicObject) calperiodDy);
        Map<String, List<DynamicObject>> unSubmitBizDataMap = (Map<String, List<DynamicObject>>) unSubmitBizDataResult.get("unSubmitBizDataMap");
        Map<Long, DynamicObject> unSubmitBizDataBillMap = (Map<Long, DynamicObject>) unSubmitBizDataResult.get("unSubmitBizDataBillMap");

        // Looked up below with the same relation-plus-item key string as the open-data map.
        Map<String, List<DynamicObject>> submitBizDataMap = BizDataRelationHelper.getSubmitBizData(empRelIds, itemIds, calperiodIds, bizDataCodes, false);

        // 本批次内同一任职同一业务项目的出现次数
        Map<String, Integer> itemBatchNumMap = new HashMap<>(16);
        for(int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");
            String empPosId = bizDataBillEntry.getString("empposorgrel.id");
            for(DynamicObject bizItem:details){
                String bizitemId = bizItem.getString("bizitem.id");
                // The key is plain string concatenation of the employment relation id and item id,
                // built the same way as in getUnSubmitBizData.
                String key = empPosId + bizitemId;
                // itemNum is the running occurrence count of this key within the batch, including
                // the current detail. Example: the third detail with the same relation and item
                // gets itemNum 3.
                Integer itemNum = itemBatchNumMap.get(key);
                if(itemNum==null) {
                    itemNum = 1;
                }else{
                    itemNum++;
                }
                itemBatchNumMap.put(key, itemNum);
                // Reads the multiple-input flag from the item-group row for this detail's own
                // item, whereas the cycle flag above comes only from the first entry. An item outside
                // the bill's group has no row; its message is BizItemFilter's.
                DynamicObject bizItemObjFromItemGroup = bizItemObjFromItemGroupMap.get(bizItem.getLong("bizitem.id"));
                if(bizItemObjFromItemGroup == null) {
                    continue;
                }
                boolean isMultiInput = bizItemObjFromItemGroup.getBoolean("bizitem.multipleinput");

                List<DynamicObject> unSubmitItems = unSubmitBizDataMap.get(key);
                List<DynamicObject> submitItems = submitBizDataMap.get(key);

                Map<String, Object> responseMap = new HashMap<String, Object>(4);
                // Cyclic items get no repeat check here. Items without multiple input reject any
                // repeat, and items with multiple input are capped at bizitem.maxinputtime.
                if(!isCycle && !isMultiInput) {
                    validateNotCycleNotMultiInput(responseMap, bizDataBill, unSubmitItems, submitItems, unSubmitBizDataBillMap, itemNum);
                }

                if(!isCycle && isMultiInput) {
                    validateNotCycleMultiInput(responseMap, bizDataBill, unSubmitItems, submitItems, unSubmitBizDataBillMap, bizItemObjFromItemGroup, itemNum);
                }

                if(!responseMap.isEmpty()) {
                    // putIfAbsent keeps the first error for a data code. A later failing detail of
                    // the same entry, or an error already written for that code, is not
                    // overwritten.
                    responses.putIfAbsent(bizDataCode, responseMap);
                }
            }
        }
    }

    /*
     * 取未提交与已提交数据中生效日期较新的一条
     */
    private Map<String, Object> getNewItem(DynamicObject bizItem, List<DynamicObject> unSubmitItems, List<DynamicObject> submitItems) {
        Map<String, Object> newItemMap = new HashMap<>(4);
        DynamicObject unSubmitNewItem = null;
        DynamicObject submitNewItem = null;

        if(unSubmitItems != null && unSubmitItems.size() >= 1) {
            unSubmitNewItem = unSubmitItems.get(0);
        }

        if(submitItems != null && submitItems.size() >= 1) {
            submitNewItem = submitItems.get(0);
        }

        //1、判断是否最新数据
        if(unSubmitNewItem != null && submitNewItem == null) {
            getEffectiveDateForUnSubmit(newItemMap, unSubmitNewItem, bizItem);
        }

        if(unSubmitNewItem == null && submitNewItem != null) {
            getEffectiveDateForSubmit(newItemMap, submitNewItem);
        }

        if(unSubmitNewItem != null && submitNewItem != null) {
            DynamicObject bizDataEntItem = getBizDataEntItem(unSubmitNewItem, bizItem.getLong("bizitem.id"));
            //2、判断是否最新数据
            if(bizDataEntItem != null && bizDataEntItem.getDate("effectivedate").compareTo(submitNewItem.getDate("effectivedate")) > 0) {
                getEffectiveDateForUnSubmit(newItemMap, unSubmitNewItem, bizItem);
            } else {
                getEffectiveDateForSubmit(newItemMap, submitNewItem);
            }
        }

        return newItemMap;
    }

    private void getEffectiveDateForSubmit(Map<String, Object> newItemMap, DynamicObject submitNewItem) {
        newItemMap.put("bizdatacode", submitNewItem.get("bizdatacode"));
        newItemMap.put("effectivedate", submitNewItem.get("effectivedate"));
        newItemMap.put("expirydate", submitNewItem.get("expirydate"));
    }

    private void getEffectiveDateForUnSubmit(Map<String, Object> newItemMap,
                                             DynamicObject unSubmitNewItem, DynamicObject bizItem) {
        DynamicObject bizDataEntItem = getBizDataEntItem(unSubmitNewItem, bizItem.getLong("bizitem.id"));
        if(bizDataEntItem != null) {
            newItemMap.put("bizdatacode", unSubmitNewItem.get("bizdatacode"));
            newItemMap.put("effectivedate", bizDataEntItem.get("effectivedate"));
            newItemMap.put("expirydate", bizDataEntItem.get("expirydate"));
        }
    }

    private DynamicObject getBizDataEntItem(DynamicObject bizDataEnt, Long bizItemId) {
        DynamicObjectCollection bizDataDetails = bizDataEnt.getDynamicObjectCollection("entryentity");
        for(DynamicObject bizDataDetail:bizDataDetails) {
            Long bizItemIdTmp = bizDataDetail.getLong("bizitem.id");
            if(bizItemIdTmp.compareTo(bizItemId) == 0) {
                return bizDataDetail;
            }
        }

        return null;
    }

    private void validateNotCycleMultiInput(Map<String, Object> responseMap, DynamicObject bizDataBill,
                                            List<DynamicObject> unSubmitItems, List<DynamicObject> submitItems,
                                            Map<Long, DynamicObject> unSubmitBizDataBillMap,
                                            DynamicObject bizItemObj,
                                            Integer itemNum) {
        // Batch-only message takes the limit as {0}. The other message takes the limit as {0} and
        // the conflicting data codes as {1}.
        String bizDataErrorMsgBatch = ResManager.loadKDString("在业务数据生效日期所在薪资期间内，该人员同一任职同一业务项目的业务数据已达到提报次数上限：{0}。", "BizItemRepeatFilter_6", "swc-hpdi-business", new Object[0]);
        String bizDataErrorMsg = ResManager.loadKDString("提报失败：在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据提报次数。已达上限（{0}），识别号{1}。", "BizItemRepeatFilter_1", "swc-hpdi-business", new Object[0]);
        Long billCalperiod = bizDataBill.getLong("calperiod.id");
        // Upper bound on submissions for this item within one pay period.
        int maxInputTime = bizItemObj.getInt("bizitem.maxinputtime");

        // Data codes are collected in a set, so a record seen in both the open and the submitted
        // lists, or under several details, is counted once.
        Set<String> bizDataCodes = new HashSet<>(16);
        findSamePeriodUnSubmitItemData(unSubmitItems, unSubmitBizDataBillMap, billCalperiod, bizDataCodes);
        findSamePeriodSubmitItemData(submitItems, billCalperiod, bizDataCodes);

        int existsNum = bizDataCodes.size();
        // Fails when stored records plus batch occurrences exceed the limit. Example: limit 3, two
        // stored codes, itemNum 2 gives 4 > 3, so the error names the stored codes. Limit 2, no
        // stored codes, itemNum 3 gives the batch-only message.
        if(existsNum + itemNum > maxInputTime) {
            if(existsNum >= 1) {
                responseMap.put("key_result_error_msg", MessageFormat.format(bizDataErrorMsg, maxInputTime, getStrs(bizDataCodes)));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OUT_INPUT_TIME.getCode());
            } else {
                responseMap.put("key_result_error_msg", MessageFormat.format(bizDataErrorMsgBatch, maxInputTime));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OUT_INPUT_TIME.getCode());
            }
        }
    }

    private void findSamePeriodSubmitItemData(List<DynamicObject> submitItems, Long billCalperiod, Set<String> bizDataCodes) {
        // A null list means no submitted data exists for this relation-and-item key.
        if(submitItems == null) {
            return;
        }
        for(DynamicObject submitItem:submitItems) {
            Long calperiod = submitItem.getLong("calperiod.id");
            // Only submitted records in the same pay period as the current bill count; records
            // from other periods are ignored.
            if(billCalperiod.compareTo(calperiod) == 0) {
                bizDataCodes.add(submitItem.getString("bizdatacode"));
            }
        }
    }

    private void findSamePeriodUnSubmitItemData(List<DynamicObject> unSubmitItems,
                                                Map<Long, DynamicObject> unSubmitBizDataBillMap,
                                                Long billCalperiod,
                                                Set<String> bizDataCodes) {
        if(unSubmitItems == null) {
            return;
        }
        for(DynamicObject unSubmitItem:unSubmitItems) {
            // Open entries carry no period themselves, so the period is read from their bill.
            // Entries whose bill is absent from the map, meaning it was filtered out by status or
            // type, are skipped.
            DynamicObject billDy = unSubmitBizDataBillMap.get(unSubmitItem.getLong("bizdatabillid"));
            if(billDy == null) {
                continue;
            }
            Long calperiod = billDy.getLong("calperiod.id");
            if(billCalperiod.compareTo(calperiod) == 0) {
                bizDataCodes.add(unSubmitItem.getString("bizdatacode"));
            }
        }
    }

    private void validateNotCycleNotMultiInput(Map<String, Object> responseMap,
                                               DynamicObject bizDataBill,
                                               List<DynamicObject> unSubmitItems,
                                               List<DynamicObject> submitItems,
                                               Map<Long, DynamicObject> unSubmitBizDataBillMap,
                                               Integer itemNum) {
        String bizDataErrorMsgOneBatch = ResManager.loadKDString("提报失败：在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据已存在且不支持多次提报。", "BizItemRepeatFilter_5", "swc-hpdi-business", new Object[0]);
        // The second and later occurrences in the batch fail immediately without consulting stored
        // data. Example: two details with the same relation and item means the second is flagged.
        // The first occurrence goes on to the stored-data check.
        if(itemNum >= 2) {
            responseMap.put("key_result_error_msg", bizDataErrorMsgOneBatch);
            responseMap.put("key_present_error_msg", PresentErrorEnum.OUT_INPUT_TIME.getCode());
            return;
        }
        String bizDataErrorMsg = ResManager.loadKDString("提报失败：在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据已存在且不支持多次提报，识别号{0}。", "BizItemRepeatFilter_7", "swc-hpdi-business", new Object[0]);
        Long billCalperiod = bizDataBill.getLong("calperiod.id");
        Set<String> bizDataCodes = new HashSet<>(16);

        findSamePeriodUnSubmitItemData(unSubmitItems, unSubmitBizDataBillMap, billCalperiod, bizDataCodes);

        findSamePeriodSubmitItemData(submitItems, billCalperiod, bizDataCodes);
        // Any same-period open or submitted record for this key is a conflict; the message lists
        // their data codes.
        if(bizDataCodes.size() >= 1) {
            responseMap.put("key_result_error_msg", MessageFormat.format(bizDataErrorMsg, getStrs(bizDataCodes)));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OUT_INPUT_TIME.getCode());
        }
    }

    private Map<String, Object> getUnSubmitBizData(Set<Long> empRelIds, Set<Long> itemIds, boolean isCycle,
                                                   DynamicObject calperiodDy) {
        // Works in two steps. First it queries entries matching the relations and items, then
        // their bills filtered by status and type. Only entries whose bill survives that filter
        // are grouped.
        DynamicObject[] bizDataEnts = getBizDataEnts(empRelIds, itemIds,isCycle,calperiodDy);
        DynamicObject[] bizDataBillsFromDB = getUnSubmitBizDataBills(bizDataEnts);
        // On a duplicate bill id the first bill is kept, so toMap does not throw.
        Map<Long, DynamicObject> unSubmitBizDataBillMap = Arrays.asList(bizDataBillsFromDB).stream().collect(
                Collectors.toMap(bu -> bu.getLong("id"), bu -> bu, (k1, k2) -> k1));

        List<Long> unSubmitbillIds = Arrays.asList(bizDataBillsFromDB).stream().map(bill -> {
            return bill.getLong("id");
        }).collect(Collectors.toList());

        //同一人员同一任职同一业务项目所有业务数据
        Map<String, List<DynamicObject>> unSubmitBizDataMap = new HashMap<>(16);
        // Groups each qualifying entry under every relation-and-item key of its details. An entry
        // with two details for the same item is added twice, but the validators collapse that
        // through their code sets.
        for(DynamicObject bizDataEnt:bizDataEnts) {
            if(unSubmitbillIds.contains(bizDataEnt.getLong("bizdatabillid"))) {
                String empPosId = bizDataEnt.getString("empposorgrel.id");
                DynamicObjectCollection bizDataDetails = bizDataEnt.getDynamicObjectCollection("entryentity");
                for(DynamicObject bizDataDetail:bizDataDetails) {
                    String bizitemId = bizDataDetail.getString("bizitem.id");
                    String empItemKey = empPosId + bizitemId;
                    putValueToListValueMap(unSubmitBizDataMap, bizDataEnt, empItemKey);
                }
            }
        }
        // Keys must match the strings read back in doFilterCore.
        Map<String, Object> unSubmitBizDataResult = new HashMap<>(2);
        unSubmitBizDataResult.put("unSubmitBizDataMap", unSubmitBizDataMap);
        unSubmitBizDataResult.put("unSubmitBizDataBillMap", unSubmitBizDataBillMap);
        return unSubmitBizDataResult;
    }

    private void putValueToListValueMap(Map<String, List<DynamicObject>> map, DynamicObject value, String mKey) {
        // Appends to the list for mKey, creating and registering an empty list the first time the
        // key is seen.
        List<DynamicObject> valueList = map.get(mKey);
        if(valueList == null) {
            valueList = new ArrayList<>(10);
            map.put(mKey, valueList);
        }
        valueList.add(value);
    }

    private DynamicObject[] getUnSubmitBizDataBills(DynamicObject[] bizDataEnts) {
        // Distinct bill ids referenced by the queried entries, used as the id filter below.
        Set<Long> billIds = Arrays.asList(bizDataEnts).stream().map(bizDataEnt -> {
            return bizDataEnt.getLong("bizdatabillid");
        }).collect(Collectors.toSet());

        // All filters are combined with AND: status not excluded, the given bill type, and id
        // among the entries' bills.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("billstatus", "!=", "F"));
        qFilters.add(new QFilter("billstatus", "not in", EXCLUDE_BILL_STATUS_ARR));
        qFilters.add(new QFilter("billtype", "=", "1"));
        qFilters.add(new QFilter("id", "in", billIds));

        // calperiod is selected because findSamePeriodUnSubmitItemData reads calperiod.id from
        // these bills.
        return HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                "billno,calperiod,entryentity.bizitem,entryentity.effectivedate,entryentity.expirydate,entryentity.empposorgrel,entryentity.bizdatacode"
                , qFilters.toArray(new QFilter[qFilters.size()]));
    }

    private DynamicObject[] getBizDataEnts(Set<Long> empRelIds, Set<Long> itemIds, boolean isCycle, DynamicObject calperiodDy) {
        // Inclusive period bounds, used only for non-cyclic items.
        Date periodStartDate = calperiodDy.getDate("startdate");
        Date periodEndDate = calperiodDy.getDate("enddate");

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("empposorgrel", "in", empRelIds));
        qFilters.add(new QFilter("entryentity.bizitem", "in", itemIds));

        DynamicObject[] bizDataEnts = null;
        // For non-cyclic items the query is limited to entries whose effectivedateent falls inside
        // the period. The same bounds are set as a sharding hint on t_hpdi_bizdatabillent, and
        // try-with-resources limits the hint to this one query.
        if(!isCycle) {
            qFilters.add(new QFilter("effectivedateent", ">=", periodStartDate));
            qFilters.add(new QFilter("effectivedateent", "<=", periodEndDate));

            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hpdi_bizdatabillent",
                    new HintCondition[]{new HintCondition("effectivedateent", FilterType.ge, periodStartDate),
                    new HintCondition("effectivedateent", FilterType.le, periodEndDate)})) {
                bizDataEnts =
                        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                                "bizdatabillid, empposorgrel.id, bizdatacode, entryentity.bizitem, entryentity.bizitem.id, entryentity.effectivedate, entryentity.expirydate"
                                , qFilters.toArray(new QFilter[qFilters.size()])
                        );
            }
        } else {
            // Cyclic items are queried across all dates, ordered by detail effective date, newest
            // first.
            bizDataEnts =
                    HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                            "bizdatabillid, empposorgrel.id, bizdatacode, entryentity.bizitem, entryentity.bizitem.id, entryentity.effectivedate, entryentity.expirydate"
                            , qFilters.toArray(new QFilter[qFilters.size()])
                            ,
                            "entryentity.effectivedate desc"
                    );
        }
        return bizDataEnts;
    }

    public String getStrs(Set<String> strs) {
        // Joins the codes with commas and strips the trailing comma. Example: {"A","B"} gives
        // "A,B", in set iteration order. Both callers pass a non-empty set, since each checks the
        // size first.
        StringBuilder sb = new StringBuilder();
        for(String str:strs) {
            sb.append(str);
            sb.append(',');
        }
        return sb.substring(0, sb.length() - 1);
    }
}
