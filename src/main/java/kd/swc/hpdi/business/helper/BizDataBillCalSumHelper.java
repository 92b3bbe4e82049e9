/*
 * Computes footer totals for the entry grid of a horizontally laid-out bill. doCalculate reads the
 * quantity and amount item fields that the entry helper caches, loads every entry id of the
 * current bill, and then sums values in batches of 1000 through queryAndProcessData. The batches
 * share one sum map, one currency set and one set of items found. Amount totals are blanked when
 * the rows span other than one currency. Only items that actually appear in rows are set as float
 * bottom data on the entryentity grid.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataBillCalSumHelper implements BizDataBillConstants {
	// 日志
	private static Log log = LogFactory.getLog(BizDataBillCalSumHelper.class);

	/**
	 * 查询字段
	 */
	private static final String SELECT_PROPERTIES =
			"id, currency.id, entryentity.id, entryentity.bizitem.id, entryentity.bizitem.number, entryentity.value";

	/**
	 * 内部类，用于实现单例模式，线程安全
	 */
	private static class Load {
		/**
		 * Holder idiom: the JVM initialises Load only on the first getInstance call, so the single
		 * instance is created lazily without locking.
		 */
		private static BizDataBillCalSumHelper calSumAsyncHelper = new BizDataBillCalSumHelper();
	}

	public static final BizDataBillCalSumHelper getInstance() {
		return Load.calSumAsyncHelper;
	}

	/**
	 * 重新计算合计
	 *
	 * @param view
	 */
	public void doCalculate(IFormView view) {
		long start = System.currentTimeMillis();
		// 判断当前页面是否是横向表格
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
		// Vertical layouts get no footer totals at all.
		if (!isHorizontal) {
			return;
		}
		// 所有数量型薪酬项目集合
		Set<String> numBizItemFields = new HashSet<>(16);
		// 所有金额型薪酬项目集合
		Set<String> amountBizItemFields = new HashSet<>(16);
		// 是否存在数量型或金额型薪酬项目字段
		boolean existsNumOrAmountField = getNumAndAmountFields(view, numBizItemFields, amountBizItemFields);
		// With no quantity or amount columns there is nothing to total, so the grid footer is not
		// touched.
		if (!existsNumOrAmountField) {
			return;
		}
		log.info("BizDataBillCalSumHelper.doCalculate numBizItemFields: {}", numBizItemFields);
		log.info("BizDataBillCalSumHelper.doCalculate amountBizItemFields: {}", amountBizItemFields);

		// 根据当前数据项ID，查出所有数据项的Entity ID集合
		List<Long> billEntIds = getEntryIds(view);
		// 每个薪酬项目下的数据不足两个，不需要计算合计
		if (billEntIds.size() < 2) {
			// With zero or one entry row, setFloatButtomData is never called, so any existing
			// footer stays as it was.
			return;
		}
		// <薪酬项目编码 或 定义的固定字段,合计金额>
		Map<String, BigDecimal> bizItemSumMap = new HashMap<>(numBizItemFields.size() + amountBizItemFields.size());
		// 所有数量字段合计初始化为0
		for (String numField : numBizItemFields) {
			// Seeding zeros lets queryAndProcessData call add on the stored value without a null
			// check. A name present in both sets still gets a single entry.
			bizItemSumMap.put(numField, BigDecimal.ZERO);
		}
		// 所有金额字段合计初始化为0
		for (String amountField : amountBizItemFields) {
			bizItemSumMap.put(amountField, BigDecimal.ZERO);
		}

		// 所有金额型发放项币别集合
		Set<Long> currencyIdSet = new HashSet<>(16);
		// 存在的薪酬项目集合
		Set<String> fillInItemSet = new HashSet<>(16);
		// 分页大小，单次查询大小
		int batchSize = 1000;
		// partition yields consecutive sublists; for example, 2500 ids become batches of 1000,
		// 1000 and 500, which keeps each IN filter bounded.
		List<List<Long>> splitList = Lists.partition(billEntIds, batchSize);
		// 分批查询，计算合计
		for (List<Long> subList : splitList) {
			queryAndProcessData(subList, bizItemSumMap, numBizItemFields, amountBizItemFields, currencyIdSet,
					fillInItemSet);
		}

		log.info("BizDataBillCalSumHelper.doCalculate bizItemSumMap: {}", bizItemSumMap);
		// 如果币别不是一种，金额型不用合计
		if (currencyIdSet.size() != 1) {
			for (String amountField : amountBizItemFields) {
				bizItemSumMap.put(amountField, null);
			}
		}
		Map<String, String> sumMap = new HashMap<>(bizItemSumMap.size());
		for (Map.Entry<String, BigDecimal> entry : bizItemSumMap.entrySet()) {
			// 存在字段，并且值不为空，才进行合计显示
			if (fillInItemSet.contains(entry.getKey()) && null != entry.getValue()) {
				sumMap.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		log.info("BizDataBillCalSumHelper.doCalculate sumMap: {}", sumMap);
		if (sumMap.size() > 0) {
			EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
			entryGrid.setFloatButtomData(sumMap);
		}
		long end = System.currentTimeMillis();
		log.info("BizDataBillCalSumHelper.doCalculate spend time: {}", (end - start));
	}

	/**
	 * 获取数量和金额字段
	 *
	 * @param view IFormView
	 * @param numBizItemFields 所有数量型薪酬项目集合
	 * @param amountBizItemFields 所有金额型薪酬项目集合
	 * @return boolean
	 */
	private boolean getNumAndAmountFields(IFormView view, Set<String> numBizItemFields, Set<String> amountBizItemFields) {
		// 是否存在数量型或金额型薪酬项目字段
		boolean existsNumOrAmountField = false;
		// 暂存数量和金额字段到Page Cache中
		BizDataBillEntryHelper.getHorizontalBizItemFields(view);
		// These keys must match what getHorizontalBizItemFields writes just above; each value is a
		// JSON array of field names.
		String numBizItemFieldStr = view.getPageCache().get("numBizItemFields");
		String amountBizItemFieldStr = view.getPageCache().get("amountBizItemFields");

		if (SWCStringUtils.isNotEmpty(numBizItemFieldStr)) {
			List<String> numFields = SerializationUtils.fromJsonStringToList(numBizItemFieldStr, String.class);
			numBizItemFields.addAll(numFields);
			// Either list being non-empty is enough for doCalculate to go on.
			existsNumOrAmountField = true;
		}
		if (SWCStringUtils.isNotEmpty(amountBizItemFieldStr)) {
			List<String> amountFields = SerializationUtils.fromJsonStringToList(amountBizItemFieldStr, String.class);
			amountBizItemFields.addAll(amountFields);
			existsNumOrAmountField = true;
		}
		return existsNumOrAmountField;
	}

	/**
	 * 获取数据项的分录ID
	 *
	 * @param view IFormView
	 * @return List<Long>
	 */
	private List<Long> getEntryIds(IFormView view) {
		// The bill's primary key links to its entry records through the bizdatabillid column.
		Long bizDataBillId = (Long) view.getModel().getDataEntity().getPkValue();
		QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);

		// 根据当前数据项ID，查出所有数据项的Entity ID集合
		List<Long> billEntIds = new ArrayList<>(10);
		DataSet dataSet = null;
		try {
			log.info("BizDataBillCalSumHelper.getEntryIds queryDataSet begin...");
			dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillHorizontalData1",
					"hpdi_bizdatabillent", "id", qFilter.toArray());
			log.info("BizDataBillCalSumHelper.getEntryIds queryDataSet end...");
			for (Row row : dataSet) {
				billEntIds.add(row.getLong("id"));
			}
		} finally {
			// Closing in finally releases the DataSet even when the query or the iteration throws.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return billEntIds;
	}

	/**
	 * 查询数据，处理数据，并将计算结果放入入参对应集合中
	 *
	 * @param entryIdList 分录ID数据
	 * @param bizItemSumMap <薪酬项目编码 或 定义的固定字段,合计金额>
	 * @param numBizItemFields 所有数量型薪酬项目集合
	 * @param amountBizItemFields 所有金额型薪酬项目集合
	 * @param currencyIdSet 所有金额型发放项币别集合
	 * @param fillInItemSet 存在的薪酬项目集合
	 */
	private void queryAndProcessData(List<Long> entryIdList, Map<String, BigDecimal> bizItemSumMap,
			Set<String> numBizItemFields, Set<String> amountBizItemFields, Set<Long> currencyIdSet,
			Set<String> fillInItemSet) {
		DataSet dataSet = null;
		try {
			QFilter filter = new QFilter("id", "in", entryIdList);
			log.info("BizDataBillCalSumHelper.queryAndProcessData queryDataSet begin...");
			dataSet = ORM.create().queryDataSet("BizDataBillCalSumHelper.queryAndProcessData",
					"hpdi_bizdatabillent", SELECT_PROPERTIES, filter.toArray());
			log.info("BizDataBillCalSumHelper.queryAndProcessData queryDataSet end...");
			for (Row row : dataSet) {
				// Each row is one item value of an entry. The number is lower-cased so it can
				// match the field names held in the two sets.
				String bizItemNum = row.getString("entryentity.bizitem.number").toLowerCase();
				// 金额型字段计算合计，取当前币别
				if (amountBizItemFields.contains(bizItemNum)) {
					currencyIdSet.add(row.getLong("currency.id"));
					// For example, amounts 100.50 and 200 in currency 1 sum to 300.50 and leave
					// currencyIdSet as {1}. Every item number, summed or not, is then added to
					// fillInItemSet, but only keys present in the sum map are ever looked up.
					bizItemSumMap.put(bizItemNum, bizItemSumMap.get(bizItemNum).add(row.getBigDecimal("entryentity.value")));
				} else if (numBizItemFields.contains(bizItemNum)) {
					// 数量字段计算合计，固定 件
					bizItemSumMap.put(bizItemNum, bizItemSumMap.get(bizItemNum).add(row.getBigDecimal("entryentity.value")));
				}
				// 放入存在的字段
				fillInItemSet.add(bizItemNum);
			}
		} finally {
			// The DataSet is closed for each batch, so only one batch's result is open at a time.
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}
}
