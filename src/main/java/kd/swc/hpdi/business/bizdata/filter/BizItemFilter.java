/*
 * Checks each submitted business-data bill entry against the business items its rows reference,
 * then passes the same inputs to the next filter. Three lookups are made once for all entries:
 * item definitions from the database, the items of the queried item group, and the group item ids
 * the org in queryMap may use. Each entry's rows then go through existence, permission,
 * enable/status, expiry date, currency and data-type value checks, and each failure writes a
 * message and present-error code into one response map per entry. Most checks skip once that map
 * holds an error, so usually only the first failure is reported. Valid decimal, amount and date
 * values are rewritten in place to a normalized form.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description 业务项目过滤器
 */
public class BizItemFilter implements IBizDataFilter {

	private static Log logger = LogFactory.getLog(BizItemFilter.class);

	/**
	 * Runs this filter's own checks first and then delegates to the given filter with the same
	 * arguments, so whatever it checks sees the responses already recorded here.
	 */
	@Override
	public void doFilter(Map<String, Object> queryMap,
						 List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
						 Map<String, Map<String, Object>> responses) {
		doFilterCore(queryMap, bizDataBillEntries, responses);
		filter.doFilter(queryMap, bizDataBillEntries,filter,responses);
	}

	/**
	 * Returns without recording anything when queryMap is null or there are no entries; otherwise
	 * each entry that fails gets at most one response map under its bizdatacode.
	 */
	private void doFilterCore(Map<String, Object> queryMap,
							  List<DynamicObject> bizDataBillEntries,
							  Map<String, Map<String, Object>> responses) {
		if (queryMap == null || SWCListUtils.isEmpty(bizDataBillEntries)) {
			return;
		}
		// Keyed by item id; an item found in the database but absent from this map is reported as
		// not existing.
		Map<Long, DynamicObject> bizItemObjFromItemGroupMap = BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);

		// A single query covers the items of every entry, so the per-row lookups below never touch
		// the database.
		DynamicObject[] bizItemObjArrayFromDB = getBizItemObj(bizDataBillEntries);
		Map<Long, DynamicObject> bizItemObjMap = convertBizItemsToMap(bizItemObjArrayFromDB);

		//权限控制获取当前用户在业务项目权限范围内的数据id
		Set<Long> hasPermBizItemIds = BizDataHelper.getBizItemIdsHasPerm((Long) queryMap.get("org"),
				bizItemObjFromItemGroupMap.keySet());

		for (int i = 0; i < bizDataBillEntries.size(); i++) {
			DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
			String bizDataCode = bizDataBillEntry.getString("bizdatacode");
			DynamicObjectCollection bizDataEntrys =
					bizDataBillEntry.getDynamicObjectCollection("entryentity");

			// Created per entry and shared by all its rows, so once one row records an error the
			// guarded checks of later rows in the same entry are skipped.
			Map<String, Object> responseMap = new HashMap<>(4);

			// The currency belongs to the bill entry, not the row, so one currency is checked
			// against every amount item in the entry.
			DynamicObject currencyDyExcel = bizDataBillEntry.getDynamicObject("currency");
			//业务组内，是否存在金额类的项目
			validateIsExistsAmountItemForCurrency(currencyDyExcel, bizDataEntrys, bizItemObjMap, responseMap);

			// Keyed only by the current entry's code, so it gathers the names of every row without
			// permission; with items A and B unpermitted the message is built from "A、B".
			Map<String, List<String>> bizDataCodeAndItemNameMap = new HashMap<>(16);
			for (DynamicObject bizDataEntry : bizDataEntrys) {
				long bizItemIdFromBillEntry = bizDataEntry.getLong("bizitem.id");
				String bizItemNameFromBillEntry = bizDataEntry.getString("bizitem.name");
				// Rows whose item id the query did not return are skipped with no error recorded.
				DynamicObject bizItemObjFromDB = bizItemObjMap.get(bizItemIdFromBillEntry);

				//跳过不存在的项目
				if (bizItemObjFromDB == null) {
					continue;
				}

				DynamicObject bizItemObjFromItemGroup =
						bizItemObjFromItemGroupMap.get(bizItemIdFromBillEntry);
				if (SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
					logger.info("bizItemObjFromItemGroup item_not_exits");
					responseMap.put("key_result_error_msg",
							HPDIResMgrBusiness.getMsgOfItemNotExist(bizItemObjFromDB.getString("name")));
					responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
					// putIfAbsent stores the map object itself, so later writes to responseMap for
					// this entry are still seen through responses.
					responses.putIfAbsent(bizDataCode, responseMap);
					continue;
				}

				// The permission set was computed from the item group ids, so this check only runs
				// for items that passed the group check above.
				if (!hasPermBizItemIds.contains(bizItemIdFromBillEntry)) {
					List<String> itemNames = bizDataCodeAndItemNameMap.getOrDefault(bizDataCode,
							new ArrayList<>(10));
					itemNames.add(bizItemNameFromBillEntry);
					bizDataCodeAndItemNameMap.put(bizDataCode, itemNames);

					responseMap.put("key_result_error_msg",
							HPDIResMgrBusiness.getMsgOfBizItemNoPerm(String.join("、", itemNames)));
					responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
					responses.putIfAbsent(bizDataCode, responseMap);
					continue;
				}

				// Only items whose group record has enable "1" and status "C" get the detailed
				// checks; expiry, currency and value run in that order, and each returns early
				// once responseMap holds an error.
				if ("1".equals(bizItemObjFromItemGroup.getString("bizitem.enable"))
						&& "C".equals(bizItemObjFromItemGroup.getString("bizitem.status"))) {

					//校验失效日期
					validateExpiryDate(bizDataEntry.getString("expirydate"),
							responseMap, bizItemObjFromDB);

					//校验币种
					validateCurrency(currencyDyExcel, responseMap, bizItemObjFromDB);

					//校验项目值
					validateValue(bizItemObjFromItemGroup, bizDataEntry, responseMap, bizItemObjFromDB, currencyDyExcel);
				} else {
					// This branch writes unconditionally, so it replaces any message an earlier
					// row of the same entry recorded.
					responseMap.put("key_result_error_msg",
							HPDIResMgrBusiness.getMsgOfBizItemNotValid(bizItemObjFromItemGroup.getString("bizitem.name")));
					responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
				}
			}
			// putIfAbsent keeps a response already stored for this code, by an earlier branch of
			// this loop or by whatever filled responses before this filter ran.
			if (!responseMap.isEmpty()) {
				responses.putIfAbsent(bizDataCode, responseMap);
			}
		}
	}

	/**
	 * <业务组内，是否存在金额类的项目>
	 *
	 * @param currencyDyExcel
	 * @param bizDataEntrys
	 * @param bizItemObjMap
	 * @param responseMap
	 */
	private void validateIsExistsAmountItemForCurrency(DynamicObject currencyDyExcel,
													   DynamicObjectCollection bizDataEntrys,
													   Map<Long, DynamicObject> bizItemObjMap,
													   Map<String, Object> responseMap) {
		// Entries with no currency skip this check. Otherwise at least one row must reference an
		// amount-type item found in the database; if every row is integer-type, or no row's item
		// was found, the error is recorded.
		if (SWCObjectUtils.isEmpty(currencyDyExcel)) {
			return;
		}
		boolean isHasAmount = false;
		for (DynamicObject bizDataEntry : bizDataEntrys) {
			long bizItemIdFromBillEntry = bizDataEntry.getLong("bizitem.id");

			DynamicObject bizItemObjFromDB = bizItemObjMap.get(bizItemIdFromBillEntry);
			if (bizItemObjFromDB == null) {
				continue;
			}

			boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode()
					.equals(bizItemObjFromDB.getString("datatype.number"));
			if (isAmount) {
				isHasAmount = true;
				break;
			}
		}
		if (!isHasAmount) {
			responseMap.put("key_result_error_msg",
					ResManager.loadKDString("非金额类的项目，不能指定币种。", "BizItemFilter_14", "swc-hpdi-business",
							new Object[]{}));
			responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
		}
	}

	/**
	 * Indexes the queried items by id; should an id appear twice the merge function keeps the
	 * first object.
	 */
	private static Map<Long, DynamicObject> convertBizItemsToMap(DynamicObject[] bizItems) {
		return Arrays.asList(bizItems).stream().collect(Collectors.toMap(
				bu -> bu.getLong("id"),
				bu -> bu,
				(k1, k2) -> k1));
	}

	/**
	 * 校验币种
	 *
	 * @param currencyDyExcel
	 * @param responseMap
	 * @param bizItemObjFromDB
	 */
	private void validateCurrency(DynamicObject currencyDyExcel,
			Map<String, Object> responseMap, DynamicObject bizItemObjFromDB) {
		//前面校验有错误时，不必校验
		if (!responseMap.isEmpty() || SWCObjectUtils.isEmpty(bizItemObjFromDB)) {
			// An earlier error or a missing item record means this check does nothing.
			return;
		}

		boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode().equals(bizItemObjFromDB.getString("datatype.number"));
		//非金额类的项目，不校验
		if (!isAmount) {
			return;
		}

		// The item's currency collection lists the currencies it accepts; each id is read from the
		// fbasedataid_id property of a row.
		DynamicObjectCollection currencyObjs = bizItemObjFromDB.getDynamicObjectCollection("currency");
		// With a non-empty list the entry's currency must be one of those ids; with an empty list
		// any currency is accepted, but one must still be given.
		if (!CollectionUtils.isEmpty(currencyObjs)) {
			List<Long> currencyList = new ArrayList<>();
			currencyObjs.stream().forEach(currencyObj -> currencyList.add((Long) currencyObj.get("fbasedataid_id")));

			//业务项目为金额类的，表格中又填写了币种
			if (!SWCObjectUtils.isEmpty(currencyDyExcel)) {
				Long currencyId = currencyDyExcel.getLong("id");
				if (!currencyList.contains(currencyId)) {
					responseMap.put("key_result_error_msg",
							ResManager.loadKDString("业务项目币种不符合可输入币种要求。", "BizItemFilter_12",
									"swc-hpdi-business", new Object[]{}));
					responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
				}
			} else {
				responseMap.put("key_result_error_msg",
						ResManager.loadKDString("金额类的业务项目，币种必填。", "BizItemFilter_13",
								"swc-hpdi-business", new Object[]{}));
				responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
			}
		} else {
			//业务项目未设置可输入币种时，币种仍必填
			if (SWCObjectUtils.isEmpty(currencyDyExcel)) {
				responseMap.put("key_result_error_msg",
						ResManager.loadKDString("金额类的业务项目，币种必填。", "BizItemFilter_13",
								"swc-hpdi-business", new Object[]{}));
				responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
			}
		}
	}

	/**
	 * 获取业务项目
	 *
	 * @param bizDataBillEntries 表单实体
	 * @return DynamicObject[]
	 */
	private DynamicObject[] getBizItemObj(List<DynamicObject> bizDataBillEntries) {
		// Ids are gathered from every row of every entry, duplicates included. The selected fields
		// are the ones later checks read from bizItemObjFromDB, so a new check reading another
		// field needs it added to this list.
		List<Long> bizItemIds = new ArrayList<>(bizDataBillEntries.size());
		bizDataBillEntries.forEach(data -> {
			DynamicObjectCollection bizDataEntrys =
					data.getDynamicObjectCollection("entryentity");
			for (DynamicObject bizDataEntry : bizDataEntrys) {
				bizItemIds.add(bizDataEntry.getLong("bizitem.id"));
			}
		});
		return HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.query(
				"id,name,currency,datatype,scalelimit,isminvalnull,ismaxvalnull,minvalue,maxvalue,earliestdate,lastdate,cycle",
				new QFilter[]{new QFilter("id", "in", bizItemIds)});
	}

	/**
	 * Skips when an error is already recorded, the value is empty, or the group record is missing.
	 * Dispatch is on datatype.number: amount, decimal and integer are parsed and then checked for
	 * range (decimal and integer only) and precision; date and text have their own checks; other
	 * types pass unchecked.
	 */
	private void validateValue(DynamicObject bizItemObjFromItemGroup,
							   DynamicObject bizDataBillEntry, Map<String, Object> responseMap,
							   DynamicObject bizItemObjFromDB, DynamicObject currencyObj) {
		//前面校验有错误时，不必校验
		if (!responseMap.isEmpty()
				|| SWCStringUtils.isEmpty(bizDataBillEntry.getString("value"))
				|| SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
			return;
		}
		//定义三种数值型
		List<String> numberTypesList = Arrays.asList(DataGradeValueTypeEnum.AMOUNT.getCode(),
				DataGradeValueTypeEnum.DECIMAL.getCode(), DataGradeValueTypeEnum.INTEGER.getCode());
		//金额类不校验最大、最小值
		List<String> notMoneyTypeList = Arrays.asList(DataGradeValueTypeEnum.DECIMAL.getCode(), DataGradeValueTypeEnum.INTEGER.getCode());

		if (bizItemObjFromDB != null && bizItemObjFromDB.getString("datatype.number") != null) {
			String dataType = bizItemObjFromDB.getString("datatype.number");
			if (numberTypesList.contains(dataType)) { // 金额、小数、整数
				BigDecimal value = parseValueToDecimal(bizDataBillEntry, responseMap);
				// A null result means parsing failed and the error is already recorded.
				if (value == null) {
					return;
				}
				// 1.小数和整数进行最大最小值的校验
				if (notMoneyTypeList.contains(dataType)) {
					// 最大最小值判断
					if (validateMaxMin(bizItemObjFromItemGroup,
							responseMap, bizItemObjFromDB, value)) {
						// Returning here on an out-of-range value also keeps validateAccuracy from
						// rewriting it.
						return;
					}
				}
				// 2.校验精度, 金额小数位由币种精度控制
				validateAccuracy(bizDataBillEntry, bizItemObjFromDB, responseMap, currencyObj);
			} else if (DataGradeValueTypeEnum.DATE.getCode().equals(dataType)) {
				//日期型数值
				validateValueOfDate(bizItemObjFromItemGroup,
						bizDataBillEntry, responseMap, bizItemObjFromDB);
			} else if (DataGradeValueTypeEnum.TEXT.getCode().equals(dataType)) {
				//文本型，限制数据长度
				String value = bizDataBillEntry.getString("value");
				// Length counts UTF-16 chars and is compared with bizitem.datalength from the
				// group record; a 12-character value with datalength 10 fails.
				int size = value.length();
				Integer dataLength = bizItemObjFromItemGroup.getInt("bizitem.datalength");
				if (dataLength != null && size > dataLength) {
					responseMap.put("key_result_error_msg",
							ResManager.loadKDString("项目超过数据长度。", "BizItemFilter_5", "swc-hpdi-business", new Object[]{}));
					responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
				}
			}
		}
	}

    /**
     * <提交数据中业务项目值转换为BigDecimal>
     * @param bizDataBillEntry
     * @param responseMap
     * @return 转换失败时返回null
     */
    private BigDecimal parseValueToDecimal(DynamicObject bizDataBillEntry, Map<String, Object> responseMap) {
        try {
            // BigDecimal accepts forms like "12.5" or "1.5E3" but rejects "1,000" and surrounding
            // spaces, which land in the catch below.
            return new BigDecimal(bizDataBillEntry.getString("value"));
        } catch (Exception exception) {
            responseMap.put("key_result_error_msg",
                    ResManager.loadKDString("数据不符合业务项目“数据类型”要求。", "BizItemFilter_4", "swc-hpdi-business", new Object[]{}));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
        }
        return null;
    }

    /**
     * <最大最小值校验>
     * @param bizItemObjFromItemGroup
     * @param responseMap
     * @param bizItemObjFromDB
     * @param value
     * @return 超出范围时返回true
     */
    private boolean validateMaxMin(DynamicObject bizItemObjFromItemGroup,
                                   Map<String, Object> responseMap, DynamicObject bizItemObjFromDB, BigDecimal value) {
        // These flags mark the library minimum or maximum as unset, in which case that bound
        // starts as null.
        Boolean isMinValNull = bizItemObjFromDB.getBoolean("isminvalnull");
        Boolean isMaxValNull = bizItemObjFromDB.getBoolean("ismaxvalnull");
        BigDecimal minVal = isMinValNull ? null : bizItemObjFromDB.getBigDecimal("minvalue");// 业务项目最小值
        BigDecimal maxVal = isMaxValNull ? null : bizItemObjFromDB.getBigDecimal("maxvalue");// 业务项目最大值
        // "选择业务项目"面板业务项目配置最大最小值
        if (!SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            BigDecimal submitMaxValue = bizItemObjFromItemGroup.getBigDecimal("submitmaxvalue");
            BigDecimal submitMinValue = bizItemObjFromItemGroup.getBigDecimal("submitminvalue");
            if (null != submitMinValue) {
                // The group's submit bounds narrow the library bounds: library 0..100 with submit
                // 10..200 gives 10..100, so 5 fails and 100 passes, since both ends are inclusive.
                minVal = isMinValNull ? submitMinValue : submitMinValue.max(minVal); //业务项目库中，这俩个值大者为准
            }
            if (null != submitMaxValue) {
                maxVal = isMaxValNull ? submitMaxValue : submitMaxValue.min(maxVal); //业务项目库中，这俩个值相比，小者为准
            }
        }
        //限制在最大、最小范围内
        if ((!SWCObjectUtils.isEmpty(minVal) && value.compareTo(minVal) < 0) ||
                (!SWCObjectUtils.isEmpty(maxVal) && value.compareTo(maxVal) > 0)) {
            responseMap.put("key_result_error_msg",
                    ResManager.loadKDString("项目值应符合最小最大输入值要求。", "BizItemFilter_2", "swc-hpdi-business", new Object[]{}));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            return true;
        }
        return false;
    }

    /**
     * 校验精度
     * @param bizDataBillEntry
     * @param bizItemObjFromDB
     * @param responseMap
     * @param currencyObj
     */
    private void validateAccuracy(DynamicObject bizDataBillEntry,
                                  DynamicObject bizItemObjFromDB, Map<String, Object> responseMap,
            DynamicObject currencyObj) {
        // Parsing again cannot fail here, because validateValue only calls this after
        // parseValueToDecimal succeeded.
        BigDecimal value = new BigDecimal(bizDataBillEntry.getString("value"));
        //读取Excel中值的精度（小数点后的位数）
        //去除字符串中多余的0，比如：1.230  ->  1.23，都是需要保留两位小数
        //1.230 -> 1.23，scale(3->2)
        int excelScale = value.stripTrailingZeros().scale();
        String dataType = bizItemObjFromDB.getString("datatype.number");
        if (DataGradeValueTypeEnum.DECIMAL.getCode().equals(dataType)) {
            // With scalelimit 2, "1.5" has scale 1 and is stored as "1.50", while "1.234" has
            // scale 3 and is rejected with 2 in the message.
            int scale = getScale(bizItemObjFromDB);
            //Excel中的精度大于设定的精度，报错，不能再四舍五入去到指定的精度
            if (excelScale > scale) {
                responseMap.put("key_result_error_msg", MessageFormat.format(ResManager.loadKDString(
                        "项目值小数位数需控制在“{0}”内。", "BizItemFilter_9", "swc-hpdi-business", new Object[]{}), scale));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            } else {
                //Excel中的精度小于设定的精度，则按设定的精度，进行四舍五入填充值位数
                String newValue = value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                // HALF_UP never changes the number here, because the value's scale is at most the
                // target scale; it only pads zeros.
                bizDataBillEntry.set("value", newValue);
            }
        } else if (DataGradeValueTypeEnum.AMOUNT.getCode().equals(dataType)) {
            // currencyObj is present on this path: validateCurrency runs first and records an
            // error for an amount item with no currency, which makes validateValue return before
            // reaching here.
            int scale = currencyObj.getInt("amtprecision");
            //币种精度小于Excel中值的精度
            if (scale < excelScale) {
                responseMap.put("key_result_error_msg", MessageFormat.format(ResManager.loadKDString(
                        "项目值需控制在对应币种的币种精度范围内（{0}）。", "BizItemFilter_15", "swc-hpdi-business", new Object[]{}), scale));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            } else {
                //否则按照币种精度进行四舍五入填充值位数
                String newValue = value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                bizDataBillEntry.set("value", newValue);
            }
        } else if (DataGradeValueTypeEnum.INTEGER.getCode().equals(dataType) && excelScale > 0) {
            // An integer item takes no decimal places.
            responseMap.put("key_result_error_msg",
                    ResManager.loadKDString("数据不符合业务项目“数据类型”要求。", "BizItemFilter_4", "swc-hpdi-business", new Object[]{}));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
        }
    }

    /**
     * 获取精度，未设置时默认为10
     * @param bizItem
     * @return 小数位数
     */
    private int getScale(DynamicObject bizItem) {
        // scalelimit is stored as a string and defaults to 10 places when empty; a non-numeric
        // value would throw NumberFormatException from parseInt.
        String scalelimit = bizItem.getString("scalelimit");
        int scale = 10;
        if (!SWCObjectUtils.isEmpty(scalelimit)) {
            scale = Integer.parseInt(scalelimit);
        }
        return scale;
    }

	/**
	 * 日期校验
	 * @param bizItemObjFromItemGroup
	 * @param bizDataBillEntry
	 * @param responseMap
	 * @param bizItemObjFromDB
	 */
	private void validateValueOfDate(DynamicObject bizItemObjFromItemGroup,
									 DynamicObject bizDataBillEntry,
									 Map<String, Object> responseMap,
									 DynamicObject bizItemObjFromDB) {
		String value = bizDataBillEntry.getString("value");
		Date valueDate;
		try {
			// Dashed format is tried first and slashed second; only when both throw is the
			// data-type error recorded.
			valueDate = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
		} catch (Exception exception) {
			try {
				valueDate = SWCDateTimeUtils.parseDate(value, "yyyy/MM/dd");
			} catch (Exception exception2) {
				logger.info("parse_date_is_error");
				responseMap.put("key_result_error_msg",
						ResManager.loadKDString("数据不符合业务项目“数据类型”要求。", "BizItemFilter_4", "swc-hpdi-business", new Object[]{}));
				responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
				return;
			}
		}

		// A null parse result leaves the value unchanged and records no error.
		if (valueDate == null) {
			return;
		}

		// Both accepted input formats are rewritten to the dashed form, so later consumers see one
		// format.
		String valueStr = SWCDateTimeUtils.format(valueDate, "yyyy-MM-dd");
		//转换为统一的格式
		bizDataBillEntry.set("value", valueStr);

		//限制日期范围
		Date itemMinDate = bizItemObjFromDB.getDate("earliestdate");
		Date itemMaxDate = bizItemObjFromDB.getDate("lastdate");

		// As with numeric bounds, the group's submit dates narrow the library's earliest and
		// latest dates, and either side may be null, meaning no limit there.
		if (!SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
			Date submitStartDate = bizItemObjFromItemGroup.getDate("submitstartdate");
			Date submitEndDate =  bizItemObjFromItemGroup.getDate("submitenddate");
			// 最早日期取两者中更大者，最晚日期取两者中更小者
			itemMinDate = BizDataHelper.getMaxDate(itemMinDate, submitStartDate);
			itemMaxDate = BizDataHelper.getMinDate(itemMaxDate, submitEndDate);
		}
		// before and after are strict, so a value equal to a bound passes; at most one message is
		// recorded even if both bounds would be broken.
		if (!SWCObjectUtils.isEmpty(itemMinDate)
				&& valueDate.before(itemMinDate)) {
			responseMap.put("key_result_error_msg",
					ResManager.loadKDString("项目值应符合最早最晚日期要求。", "BizItemFilter_3", "swc-hpdi-business", new Object[]{}));
			responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
		} else if (!SWCObjectUtils.isEmpty(itemMaxDate)
				&& valueDate.after(itemMaxDate)) {
			responseMap.put("key_result_error_msg",
					ResManager.loadKDString("项目值应符合最早最晚日期要求。", "BizItemFilter_3", "swc-hpdi-business", new Object[]{}));
			responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
		}
	}

	/**
	 * 校验失效日期
	 * @param expiryDateExcel
	 * @param responseMap
	 * @param bizItemObjFromDB
	 */
	private void validateExpiryDate(String expiryDateExcel,
			Map<String, Object> responseMap, DynamicObject bizItemObjFromDB) {
		//未填写日期则不校验
		if (SWCStringUtils.isEmpty(expiryDateExcel)) {
			// An empty expiry date needs no check, and an earlier error or missing item stops it
			// as well.
			return;
		}

		//前面校验有错误时，不必校验
		if (!responseMap.isEmpty() || SWCObjectUtils.isEmpty(bizItemObjFromDB)) {
			return;
		}

		// A cycle value of "1" marks a cyclic item; only those may carry an expiry date, and for
		// them the date itself is not checked here.
		boolean isCycle = "1".equals(bizItemObjFromDB.getString("cycle"));

		//非循环类的项目，设置了失效日期
		if (!isCycle) {
			responseMap.put("key_result_error_msg", ResManager.loadKDString("失效日期输入失败：非循环业务项目。", "BizItemFilter_11", "swc-hpdi-business", new Object[]{}));
			responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
		}
	}

}
