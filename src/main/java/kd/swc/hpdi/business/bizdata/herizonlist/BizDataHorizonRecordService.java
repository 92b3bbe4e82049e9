/*
 * Fills a page of horizontal business data list rows. It loads the value rows for the given
 * records in batches, then writes each value into its record under a column named after the
 * lower-cased business item number. Each value is converted according to the storage type of its
 * item's data type. Callers supply dataTypeMap, which maps data type ids to storage types, such as
 * the types returned by getDataType. A separate method copies a usage status into each record by
 * bizdatacode. Records are changed in place, and nothing is returned.
 */
package kd.swc.hpdi.business.bizdata.herizonlist;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 横向业务数据记录项 服务
 *
 */
public class BizDataHorizonRecordService {

    /**
     * 日志
     */
    public final Log log = LogFactory.getLog(BizDataHorizonRecordService.class);

    /**
     * Rows per page handed to the multithreaded query; this is separate from the number of record
     * ids per batch.
     */
    public final int bitchSize = 1000;

    private final int bizDataQuerySize = 100;

    /**
     * 获得全局参数---
     * 横向列表：批量查询的时候每次去查询多少条数据数量
     *
     * @return bizDataQuerySize 默认100
     */
    private int getBizDataQuerySize() {
        // The parameter is read from the cache on every call and falls back to "100" when absent.
        // A non-numeric value makes parseInt throw NumberFormatException.
        String systemParamKey = "SWC_HPDI_BIZDATA_LIST_HOR_QUERYSIZE";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String bizDataQuerySize = MapUtils.getString(systemParam, systemParamKey, "100");
        return Integer.parseInt(bizDataQuerySize);
    }

    /**
     * 获取业务数据记录项 信息
     *
     * @param bizDataRecordDatas 业务数据记录项
     * @param dataTypeMap        数据类型对应的存储类型
     */
    public void getBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas, Map<Long, String> dataTypeMap) {
        BizDataHorizonRecordHelper helper = new BizDataHorizonRecordHelper();
        List<DynamicObject> nonBizDataRecordDataList = new ArrayList<>(10);
        long startTime = System.currentTimeMillis();
        // Ids are gathered in a set, so a duplicate record id counts only once toward the batch
        // size.
        Set<Long> bizDataRecordIdSet = new HashSet<>(bizDataRecordDatas.size());

        for (DynamicObject bizDataRecordObj : bizDataRecordDatas) {
            if (!SWCObjectUtils.isEmpty(bizDataRecordObj)) {
                bizDataRecordIdSet.add(bizDataRecordObj.getLong("id"));
            }
            // When the set reaches the configured size, for example 100 ids, one query runs and
            // the set is cleared. The parameter is re-read on each row because getBizDataQuerySize
            // is called inside the loop.
            if (bizDataRecordIdSet.size() == getBizDataQuerySize()) {
                DynamicObject[] nonRecurBizDatas = helper.batchQueryNonBizDataRecordDatas(bizDataRecordIdSet, bitchSize);
                if (nonRecurBizDatas != null && nonRecurBizDatas.length > 0) {
                    for (DynamicObject nonRecurBizObj : nonRecurBizDatas) {
                        nonBizDataRecordDataList.add(nonRecurBizObj);
                    }
                }
                bizDataRecordIdSet.clear();
            }
        }

        // 处理尾巴数据
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
            DynamicObject[] nonRecurBizDatas = helper.batchQueryNonBizDataRecordDatas(bizDataRecordIdSet, bitchSize);
            if (nonRecurBizDatas != null && nonRecurBizDatas.length > 0) {
                for (DynamicObject nonRecurBizObj : nonRecurBizDatas) {
                    nonBizDataRecordDataList.add(nonRecurBizObj);
                }
            }
        }

        log.info("BizDataHorizonRecordService query data use time:{}", (System.currentTimeMillis() - startTime));

        // When no value rows are found, the record rows stay unchanged.
        if (nonBizDataRecordDataList == null || nonBizDataRecordDataList.size() == 0) {
            return;
        }

        // Indexes records by id so each value row can find its parent directly; if two records
        // share an id, the later one wins.
        Map<Long, DynamicObject> bizDataRecordMap = new HashMap<>(bizDataRecordDatas.size());
        for (DynamicObject bizDataRecordObj : bizDataRecordDatas) {
            Long bizDataRecordId = bizDataRecordObj.getLong("id");
            bizDataRecordMap.put(bizDataRecordId, bizDataRecordObj);
        }

        for (DynamicObject nonRecurBizDataObj : nonBizDataRecordDataList) {
            Long bizDataRecordId = nonRecurBizDataObj.getLong("bizdatarecord.id");
            DynamicObject bizDataRecordObj = bizDataRecordMap.get(bizDataRecordId);
            // Value rows whose parent record is not in this page are skipped.
            if (bizDataRecordObj == null) {
                continue;
            }
            buildBizDataRecordDatas(nonRecurBizDataObj, bizDataRecordObj, dataTypeMap);
        }
    }

    /**
     * 构造业务数据记录项 信息
     *
     * @param nonRecurBizDataObj 非周期性业务数记录项
     * @param bizDataRecordObj   业务数据记录项
     * @param dataTypeMap        数据类型对应的存储类型
     */
    private void buildBizDataRecordDatas(DynamicObject nonRecurBizDataObj, DynamicObject bizDataRecordObj, Map<Long, String> dataTypeMap) {
        DynamicObject bizItemObj = nonRecurBizDataObj.getDynamicObject("bizitem");
        String bizItemNumber = bizItemObj.getString("number");
        // The column key is the item number in lower case; for example, item "BI001" fills column
        // "bi001".
        String columnKey = bizItemNumber.toLowerCase();
        String bizItemVal = nonRecurBizDataObj.getString("value");
        DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
        String dataType = dataTypeMap.get(dataTypeObj.getLong("id"));

        // A data type missing from the map, such as one not enabled, leaves the column untouched.
        if (SWCStringUtils.isEmpty(dataType)) {
            return;
        }

        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            bizDataRecordObj.set(columnKey, bizItemVal);
        } else if (SWCShowType.NUM.getCode().equals(dataType)) {
            // A numeric value is stored as a BigDecimal, and text that is not a number throws
            // NumberFormatException.
            bizDataRecordObj.set(columnKey, new BigDecimal(bizItemVal));
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                // A date that fails to parse is logged and rethrown as KDBizException, which stops
                // filling every remaining row.
                bizDataRecordObj.set(columnKey, (SWCDateTimeUtils.parseDate(bizItemVal, "yyy-MM-dd")));
            } catch (ParseException ex) {
                log.error(ex.getMessage());
                throw new KDBizException(new ErrorCode("", ex.getMessage()), ex);
            }
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            DynamicObject currencyObj = nonRecurBizDataObj.getDynamicObject("currency");
            // An amount without a currency leaves its column empty.
            if (SWCObjectUtils.isEmpty(currencyObj)) {
                return;
            }
            int amtprecision = currencyObj.getInt("amtprecision");
            // Amounts are stored as formatted strings rather than numbers; for example, precision
            // 2 and value "7.1" give "7.10".
            bizDataRecordObj.set(columnKey, getAmountValueByAmtprecision(amtprecision, bizItemVal));
        }
    }

    /**
     * 获取格式化之后的Amount字符串
     *
     * @param amtprecision 精度
     * @param dataValue    待格式化值
     * @return 返回格式化的Amount
     */
    private String getAmountValueByAmtprecision(int amtprecision, String dataValue) {
        String amtStr = getAmtprecision(amtprecision);
        DecimalFormat format = new DecimalFormat(amtStr);
        // Extra decimals are rounded by DecimalFormat's default HALF_EVEN mode; for example,
        // "2.345" at precision 2 becomes "2.34".
        return format.format(new BigDecimal(dataValue));
    }


    /**
     * 根据精度项，生成DecimalFormat的格式
     *
     * @param amtprecision 精度
     * @return 返回格式
     */
    private String getAmtprecision(int amtprecision) {
        // Precisions 0 to 10 give a pattern with that many zero decimals. Any other value, for
        // example 12 or -1, falls back to four decimals.
        switch (amtprecision) {
            case 0:
                return "0";
            case 1:
                return "0.0";
            case 2:
                return "0.00";
            case 3:
                return "0.000";
            case 4:
                return "0.0000";
            case 5:
                return "0.00000";
            case 6:
                return "0.000000";
            case 7:
                return "0.0000000";
            case 8:
                return "0.00000000";
            case 9:
                return "0.000000000";
            case 10:
                return "0.0000000000";
            default:
                return "0.0000";
        }
    }

    /**
     * 获取处理状态并用于填充
     *
     * @param bizDataRecordDatas 业务数据记录项
     * @param usageStatusMap     处理状态map
     */
    public void setBizDataRecordUsageStatus(DynamicObjectCollection bizDataRecordDatas, Map<String, String> usageStatusMap) {
        // A null or empty status map leaves every usage status as it is rather than clearing it.
        if (CollectionUtils.isEmpty(usageStatusMap)) {
            return;
        }
        for (DynamicObject bizDataRecord : bizDataRecordDatas) {
            // A record whose code is not in the map has its usagestatus set to null.
            bizDataRecord.set("usagestatus", usageStatusMap.get(bizDataRecord.getString("bizdatacode")));
        }
    }
}
