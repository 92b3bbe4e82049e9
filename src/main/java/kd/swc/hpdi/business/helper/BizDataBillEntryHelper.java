/*
 * Drives the entry grid of the batch business-data bill and the entry records stored behind it.
 * For the form view it shows, hides, enables and requires grid columns based on bill status, bill
 * type (only "1" changes edit and must-input state) and whether the item group is horizontal
 * (modeltype "2"). It also builds F7 filters and list parameters, and fills newly picked rows from
 * employee position relations. On the data side, dealEntry copies a grid row into a stored entry,
 * and dealDetail then fills that entry's detail rows. invokeOperation runs operations with
 * permission checks skipped. State is shared through the page cache (paging keys, item-field
 * lists), the "hideen_entry_fields" custom parameter, and an app cache per bill holding changed
 * entry ids and their row indexes.
 */
package kd.swc.hpdi.business.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillAddEntryFieldExtPlugin;
import kd.sdk.swc.hpdi.common.events.AfterAddFieldContainerEventArgs;
import kd.sdk.swc.hpdi.common.events.BizDataAddEntryFieldEventArgs;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 业务数据批录单据分录列表界面帮助类
 */
public class BizDataBillEntryHelper implements BizDataBillConstants {

	/**
	 * Only the old-data refresh writes to this logger, tracing its start, the number of grouped
	 * entries and the save.
	 */
	private static final Log LOGGER = LogFactory.getLog(BizDataBillEntryHelper.class);

	/**
	 * Seed pattern for the DecimalFormat in dealDetail. setScale(n) on this all-zero value trims
	 * or pads the decimals, so precision 2 yields the pattern "0.00" and precision 0 yields "0".
	 */
	private static final String INITPRECISION = "0.0000000000";

	/**
	 * These columns are switched on or off together for each row in setEntryFieldEnable.
	 */
	public static final String[] EDITABLE_FIELDS = { "effectivedate", "value", "calfrequency", "remark" };

	/**
	 * setAddTypeEntry copies these keys as ids rather than as display values, e.g. "job" is read
	 * from "job.id" and written to "job_id".
	 */
	protected static final Set<String> BASE_DATA_FIELD_SET = ImmutableSet.of("job", "company", "postype", "position");

	/**
	 * 设置分录部分字段的显示
	 * 
	 * @param formView
	 * @param isApproveNode
	 */
	public static void setEntryFieldDisplay(IFormView formView, boolean isApproveNode) {
		// 合计列
		formView.setVisible(Boolean.FALSE, "sumcol");
		// 审批相关状态，显示审批决策、审批说明
		String billStatus = formView.getModel().getDataEntity().getString("billstatus");
		// Statuses D or E, or status B while the view sits on an approval node, show the approval
		// columns. Status C shows the processing-result columns. Any other status leaves those
		// columns as they are; only sumcol is hidden in every case.
		if ("D".equals(billStatus)
				|| "E".equals(billStatus)
				|| ("B".equals(billStatus) && isApproveNode)) {
			formView.setVisible(Boolean.TRUE, "dataapprovestatus", "approvedesc");
			// Taking the shown columns out of the hidden-column list keeps the list stored on the
			// show parameter in step with the setVisible call above.
			String entryFields="dataapprovestatus" + "," + "approvedesc";
			removeCustomParamHideenEntryField(formView,entryFields);
		}
		// 显示业务数据状态、错误信息、批量录入编码、通道状态
		else if ("C".equals(billStatus)) {
			formView.setVisible(Boolean.TRUE, "bizdatastatus", "errormsg", "submiterror", "bizdatacode",
					"enttranssalarystatus");
			String entryFields="bizdatastatus" + "," + "errormsg" + "," + "submiterror" + "," + "bizdatacode"
					+ "," + "enttranssalarystatus";
			removeCustomParamHideenEntryField(formView,entryFields);
		}
	}



	/**
	 * Only delegates to setExpiryDateVisible, which sets the expiry date column from the item
	 * group's first item.
	 */
	public static void setEntityFieldVisible(IFormView formView){
		// 根据数据规则设置失效日期显示
		setExpiryDateVisible(formView);
	}

	/**
	 * Handles the reply to the confirmation raised when a row's business item changes. The JSON
	 * custom value carries oldBizItemId, rowIndex and datatypeid.
	 */
	public static void modifyEntryByChangeBizItem(IFormView formView, MessageBoxClosedEvent event) {
		String customValue = event.getCustomVaule();
		Map<String, Object> customMap = JSON.parseObject(customValue, Map.class);
		Long oldBizItemId = (Long) customMap.computeIfAbsent("oldBizItemId", item -> {
			return Long.class;
		});
		Integer rowIndex = (Integer) customMap.computeIfAbsent("rowIndex", item -> {
			return Integer.class;
		});
		Long dataTypeId = MapUtils.getLong(customMap, "datatypeid");

		AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
		// The writes below run between beginInit and endInit, so they go into the model as
		// initialization. updateView then pushes the whole entry grid to the client once.
		model.beginInit();
		// Yes clears the row's value, currency, dates and remark, then re-derives the currency
		// from the data type. Any other reply puts the previous business item back on the row.
		if (MessageBoxResult.Yes.equals(event.getResult())) {
			model.setValue("value", null, rowIndex);
			model.setValue("currency", null, rowIndex);
			model.setValue("effectivedate", null, rowIndex);
			model.setValue("expirydate", null, rowIndex);
			model.setValue("remark", null, rowIndex);

			// 联动币别
			BizDataBillEntryHelper.setEntryCurrency(formView, dataTypeId, rowIndex);
		} else {
			model.setValue("bizitem", oldBizItemId, rowIndex);
		}
		model.endInit();
		formView.updateView("entryentity");
		// The row's business item may have changed, so edit state, must-input flags and the
		// quick-add switches are recomputed for the whole grid after the refresh.
		BizDataBillEntryHelper.setEntryFieldEnable(formView);
		BizDataBillEntryHelper.setEntryFieldMustInput(formView);
		BizDataBillEntryHelper.setFieldsNotQuickAddNew(formView);
	}



	/**
	 * 根据业务项目取到对应的币别，设置币别过滤条件
	 * 
	 * @param formView             单据视图
	 * @param beforeF7SelectEvent  f7事件
	 * @return 币别的过滤条件
	 */
	public static QFilter getCurrencyFilter(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent) {

		// The currency list comes either from the row's own item (vertical) or from every amount
		// item of the group (horizontal). It is turned into an id in-filter.
		DynamicObjectCollection entryEntities = formView.getModel().getEntryEntity("entryentity");

		int rowIndex = beforeF7SelectEvent.getRow();
		// 获取当前分页当前行索引
		int startRowIndex = getCurrentPageStartRowIndex(formView);
		// The event row counts across all pages, so the page start is subtracted to index the
		// model collection. Example: 20 rows per page on page 3 starts at 40, so event row 45
		// reads entry 5.
		int dataIndex = rowIndex - startRowIndex;

		DynamicObject entry = entryEntities.get(dataIndex);

		DynamicObjectCollection currencyColl = new DynamicObjectCollection();

		// In a horizontal group the filter is the union of the currencies of the group's amount
		// items. When the bill's mulbizitem selection is not empty, only the selected items are
		// used.
		if (isHorizontalTable(formView)) {
			Map<String, DynamicObject> bizItemMap = getHorizontalBizItemMap(
					formView.getModel().getDataEntity().getDynamicObject("bizitemgroup"));

			List<Long> mulBizItemIds = new ArrayList<>(10);
			MulBasedataDynamicObjectCollection mulBizItemColl = (MulBasedataDynamicObjectCollection) formView.getModel()
					.getDataEntity().get("mulbizitem");
			if (CollectionUtils.isNotEmpty(mulBizItemColl)) {
				mulBizItemIds = mulBizItemColl.stream()
						.map(item -> item.getLong("fbasedataid.id"))
						.collect(Collectors.toList());
			}

			for (Map.Entry<String, DynamicObject> mapEntry : bizItemMap.entrySet()) {
				if (CollectionUtils.isNotEmpty(mulBizItemIds)
						&& !mulBizItemIds.contains(mapEntry.getValue().getLong("id")))
					continue;
				// 只获取数据类型为金额型的业务项目币别
				if (!"1020_S".equals(mapEntry.getValue().getString("datatype.number"))) {
					continue;
				}
				DynamicObjectCollection subCurrencyColl = mapEntry.getValue().getDynamicObjectCollection("currency");

				// 金额型业务项目无币别时不设置过滤条件
				if (CollectionUtils.isEmpty(subCurrencyColl)) {
					// A single amount item without currencies makes the whole method return null,
					// so the F7 gets no currency restriction at all.
					return null;
				}
				currencyColl.addAll(subCurrencyColl);
			}
		} else {
			// In the vertical case a row without a business item shows a tip, cancels the F7 and
			// returns null.
			DynamicObject bizItemObj = entry.getDynamicObject("bizitem");
			if (SWCObjectUtils.isEmpty(bizItemObj)) {
				formView.showTipNotification(HPDIResMgrBusiness.getMsgOfEntryNoBizItem());
				beforeF7SelectEvent.setCancel(true);
				return null;
			}
			currencyColl = bizItemObj.getDynamicObjectCollection("currency");
		}

		Set<Long> currencyIdSet = new HashSet<>(16);
		for (DynamicObject currency : currencyColl) {
			// Currency rows here are multi-basedata links, so the currency id is read from
			// fbasedataid_id.
			currencyIdSet.add(currency.getLong("fbasedataid_id"));
		}

		QFilter qFilter = null;
		// With no currency ids collected (e.g. a horizontal group without amount items) the method
		// returns null rather than an empty in-filter.
		if (currencyIdSet.size() > 0) {
			qFilter = new QFilter("id", "in", currencyIdSet);
		}
		return qFilter;
	}

	/**
	 * 根据选择的任职经历设置新增分录的值
	 * 
	 * @param formView
	 * @param primaryKeyMapList
	 * @param setter
	 */
	public static void setAddTypeEntry(IFormView formView,
			List<Map<Object, Object>> primaryKeyMapList, TableValueSetter setter) {

		// Each selected map must carry empPosOrgRelId. These ids drive one query that loads all
		// the selected relations at once.
		List<Long> ids = primaryKeyMapList.stream()
				.map(item -> MapUtils.getLong(item, "empPosOrgRelId"))
				.collect(Collectors.toList());

		QFilter filter = new QFilter("id", "in", ids);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
		DynamicObject[] empposorgrels = helper.query(
				"id, company.id, position.id, job.id, postype.id, employee.id, employee.empnumber, employee.name, isprimary, startdate, enddate, adminorg.id,number,assignment.id",
				filter.toArray());

		// Relations are keyed by id. If an id occurred twice, the first object would be kept.
		Map<Long, DynamicObject> map = Arrays.stream(empposorgrels)
				.collect(Collectors.toMap(obj -> obj.getLong("id"),
						obj -> obj, (k1, k2) -> k1));

		// One code is generated per selected map and handed out in order through index, so row n
		// gets code n.
		List<String> bizDataCodes = HPDIServiceUtils.getBizDataCodes("Manual",
				primaryKeyMapList.size());

		IPageCache pageCache = getBizDataBillPageCache(formView);
		// The list of relation fields to copy is cached per item group id as a Base64-serialized
		// list. In the new-entry form it is read from the parent view's cache through
		// getBizDataBillPageCache.
		String cacheKey = String.format(Locale.ROOT, "bizItemGroupEmpposorgrelFields_%s",
				formView.getModel().getDataEntity().getLong("bizitemgroup.id"));

		List<String> empFields = (List<String>) SerializationUtils
				.deSerializeFromBase64(pageCache.get(cacheKey));

		int index = 0;
		List<Map<String, Object>> dataList = new ArrayList<>(ids.size());
		for (Map<Object, Object> pkMap : primaryKeyMapList) {
			Long empPosOrgRelId = MapUtils.getLong(pkMap, "empPosOrgRelId");

			DynamicObject empposorgrel = map.get(empPosOrgRelId);
			// If any selected id was not found, the method returns before the write loop, so no
			// row at all is written to the setter.
			if (null == empposorgrel) {
				return;
			}

			Map<String, Object> data = new HashMap<>(16);
			data.put("f7ReturnId", pkMap.get("f7ReturnId"));
			data.put("empposorgrel_id", empposorgrel.getPkValue());
			data.put("employee_id", empposorgrel.getLong("employee.id"));
			data.put("employee_empnumber", empposorgrel.getString("employee.empnumber"));
			data.put("entadminorg_id", empposorgrel.getLong("adminorg.id"));
			data.put("bizdatacode", bizDataCodes.get(index));
			data.put("assignment_id", empposorgrel.getLong("assignment.id"));
			data.put("empposorgrelnumber", empposorgrel.getString("number"));
			if (CollectionUtils.isNotEmpty(empFields)) {
				DataEntityPropertyCollection empProperties = empposorgrel.getDataEntityType()
						.getProperties();
				for (String key : empFields) {
					// A base-data key such as "company" stores the id, e.g. data["company_id"] =
					// relation.get("company.id").
					if (BASE_DATA_FIELD_SET.contains(key)) {
						data.put(getBaseDataIdField(key), empposorgrel.get(getBaseDataId(key)));
						continue;
					}
					// Other keys are copied when the relation has the property, or has the first
					// segment of a dotted key. getFieldName swaps ".number" for ".name", so
					// "adminorg.number" is read and stored as "adminorg.name".
					if (empProperties.containsKey(key)
							|| (null != key && key.contains(".")
									&& empProperties.containsKey(key.split("\\.")[0]))) {
						String dataKey = getFieldName(key);
						Object dataValue = empposorgrel.get(getFieldName(key));
						// 是否主任职转换为"1"/"0"
						if ("isprimary".equals(dataKey)) {
							if ("true".equals(dataValue) || "1".equals(dataValue)
									|| Boolean.TRUE.equals(dataValue)) {
								dataValue = "1";
							} else {
								dataValue = "0";
							}
						}
						data.put(dataKey, dataValue);
					}
				}
			}
			dataList.add(data);
			index++;
		}

		// The collected rows, the bill and the original selection maps go to the
		// IBizDataBillAddEntryFieldExtPlugin extension through the HR plugin proxy, with
		// BizDataBillAddEntryFieldExtPlugin as the default instance. The extension can change
		// dataList before anything is written.
		BizDataAddEntryFieldEventArgs fieldArgs = new BizDataAddEntryFieldEventArgs();
		fieldArgs.setDataList(dataList);
		fieldArgs.setBizDataBill(formView.getModel().getDataEntity());
		fieldArgs.setDepempMappingList(primaryKeyMapList);
		IBizDataBillAddEntryFieldExtPlugin extService = new BizDataBillAddEntryFieldExtPlugin();
		HRPluginProxy<IBizDataBillAddEntryFieldExtPlugin> hrPluginProxy = HRPlugInProxyFactory
				.create(extService, IBizDataBillAddEntryFieldExtPlugin.class,
						"kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillAddEntryFieldExtPlugin",
						null);

		hrPluginProxy.callReplaceIfPresent(plugin -> {
			plugin.onSetAddEntryFieldValue(fieldArgs);
			return null;
		});

		// Only keys that are properties of entryentity reach the setter, so helper keys such as
		// f7ReturnId are dropped unless the entry type defines them.
		Set<String> entryEntityFields = formView.getModel().getEntryEntity("entryentity")
				.getDynamicObjectType().getProperties().stream().map(prop -> prop.getName())
				.collect(Collectors.toSet());

		// Writing restarts at setter row 0 and follows the order of primaryKeyMapList.
		index = 0;
		for (Map<String, Object> data : dataList) {
			for (Map.Entry<String, Object> prop : data.entrySet()) {
				if (!entryEntityFields.contains(prop.getKey())) {
					continue;
				}

				setter.set(prop.getKey(), prop.getValue(), index);
			}
			// Each new row has its value, date, currency, frequency and remark cells locked in the
			// view at the same index.
			formView.setEnable(Boolean.FALSE, index, "calfrequency", "effectivedate", "expirydate",
					"remark", "value", "currency");
			index++;
		}
	}

	/**
	 * 根据id列表查询业务数据
	 * 
	 * @param ids 业务数据id列表
	 * @return DynamicObject[] 业务数据列表
	 */
	public static DynamicObject[] getBizDataById(Object[] ids) {
		// Loads business-data records by id with a fixed field list. The id array is used directly
		// in the in-filter.
		SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
		QFilter qFilter = new QFilter("id", "in", ids);
		return bizDataHelper.query(
				"empposorgrel,bizdate,payrollgrp,bizitem,value,currency,calfrequency,effectivedate,expirydate,description,bizdatastatus,bizdatacode,modifytime,createtime",
				new QFilter[] { qFilter });
	}

	/**
	 * 返回某个显示字段的标识，如部门名称，岗位名称
	 * 
	 * @param key
	 * @return
	 */
	public static String getFieldName(String key) {
		// Example: "position.number" becomes "position.name", while "employee.empnumber" and
		// "employee.number" are left unchanged. null passes through.
		if (null != key && !key.contains("employee.") && key.contains(".number")) {
			key = key.replace(".number", ".name");
		}
		return key;
	}

	/**
	 * Turns a dotted path into the underscore form, e.g. "adminorg.name" becomes "adminorg_name".
	 * null gives null.
	 */
	public static String getNewKey(String key) {
		if (null == key) {
			return null;
		}
		return key.replace('.', '_');
	}

	/**
	 * 按字段映射将分录数据写入批录单分录数据
	 * 
	 * @param bizDataBillId
	 * @param bizItemGroupId
	 * @param entry
	 * @param dbEntry
	 * @return
	 */
	public static DynamicObject dealEntry(Long bizDataBillId, Long bizItemGroupId, DynamicObject entry,
			DynamicObject dbEntry) {
		// Maps grid field names to stored-entry field names. Most names are the same, but
		// effectivedate and expirydate go to effectivedateent and expirydateent. Extension
		// mappings are added last and can override these.
		Map<String, String> fieldRlsMap = getFieldRelationMap(bizDataBillId, bizItemGroupId);
		if (dbEntry == null) {
			// Without an existing stored entry a new empty one is created; otherwise the given
			// object is updated in place and returned.
			dbEntry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject();
		}
		// 设置业务批录单ID
		dbEntry.set("bizdatabillid", bizDataBillId);
		for (Map.Entry<String, String> fieldRls : fieldRlsMap.entrySet()) {
			// A pair is skipped when either side lacks the property, so extension mappings naming
			// unknown fields are ignored. The entry's detail rows are left to dealDetail, which
			// takes this object as dbEntry.
			if (!dbEntry.containsProperty(fieldRls.getValue()) || !entry.containsProperty(fieldRls.getKey())) {
				continue;
			}
			dbEntry.set(fieldRls.getValue(), entry.get(fieldRls.getKey()));
		}
		return dbEntry;
	}

	/**
	 * 处理业务批录单明细
	 * @param entry 分录
	 * @param dbEntry hpdi_bizdatabillent
	 * @param bizItemGroup
	 *            业务项目组
	 */
	public static void dealDetail(DynamicObject entry, DynamicObject dbEntry, DynamicObject bizItemGroup) {
		// The detail map is used only in the vertical branch. The horizontal branch matches grid
		// columns named by lowercase item numbers against the group's items, reloaded by
		// getHorizontalBizItemMap.
		Map<String, String> detailFieldRlsMap = getDetailFieldRelationMap();
		DynamicObjectCollection bizDataDetails = dbEntry.getDynamicObjectCollection("entryentity");
		String showType = bizItemGroup.getString("modeltype");
		boolean detailsIsNull = CollectionUtils.isEmpty(bizDataDetails);
		Map<String, DynamicObject> bizItemMap = getHorizontalBizItemMap(bizItemGroup);
		DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
		// 横向表
		if ("2".equals(showType)) {
			// 已存的明细数据
			Map<Long, DynamicObject> dbDetailMap = bizDataDetails.stream().collect(Collectors.toMap(
					detail -> detail.getLong("bizitem.id"), detail -> detail, (k1, k2) -> k2));

			// Currency fill type "2" means the group supplies the currency. Its amtprecision then
			// sets the minimum number of decimals written for amount items.
			boolean sysFillCurrency = "2".equals(bizItemGroup.getString("currencyfilltype"));
			DynamicObject sysCurrency = bizItemGroup.getDynamicObject("sysfillcurrency");
			DecimalFormat decimalFormat = null;
			int amtPrecision = 0;
			if (sysFillCurrency) {
				amtPrecision = sysCurrency.getInt("amtprecision");
				decimalFormat = new DecimalFormat(new BigDecimal(INITPRECISION).setScale(amtPrecision).toPlainString());
			}

			boolean fillAmountItem = false;
			for (Map.Entry<String, DynamicObject> mapEntry : bizItemMap.entrySet()) {
				// Items of the group that have no column on this entry type are skipped and their
				// detail rows are left as they are.
				if (!properties.containsKey(mapEntry.getKey())) {
					continue;
				}
				Object value = entry.get(mapEntry.getKey());
				// Empty or whitespace-only strings count as no value.
				boolean isInvalidStr = false;
				if (value instanceof String) {
					String valueStr = (String) value;
					isInvalidStr = SWCStringUtils.isEmpty(valueStr) || valueStr.trim().length() == 0;
				}
				DynamicObject bizItem = mapEntry.getValue();
				Long bizItemId = bizItem.getLong("id");
				// 获取对应的明细
				DynamicObject bizItemDetail = dbDetailMap.get(bizItemId);

				// A present value creates or reuses the item's detail row. No value removes an
				// existing detail row, so clearing a cell deletes its detail on save.
				if (null != value && !isInvalidStr) {
					if (null == bizItemDetail) {
						bizItemDetail = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER
								.generateEmptyEntryDynamicObject(dbEntry, "entryentity");
						bizDataDetails.add(bizItemDetail);
					}
					bizItemDetail.set("bizitem", bizItem);
					bizItemDetail.set("value", value);
					// Date values are stored in the detail as "yyyy-MM-dd" text, replacing the
					// Date set just above.
					if (value instanceof java.util.Date) {
						bizItemDetail.set("value",
								SWCDateTimeUtils.format((java.util.Date) value, "yyyy-MM-dd"));
					}
					// 明细同步生效日期、失效日期
					bizItemDetail.set("effectivedate", entry.get("effectivedate"));
					bizItemDetail.set("expirydate", entry.get("expirydate"));
					// 数据类型为金额型
					if (1020L == (bizItem.getLong("datatype.id"))) {
						fillAmountItem = true;
						// 使用系统填充时，如果小数位不够，补齐
						if (sysFillCurrency && null != decimalFormat) {
							BigDecimal decimalValue = new BigDecimal(String.valueOf(value));
							int scale = decimalValue.scale();
							if (scale < amtPrecision) {
								value = decimalFormat.format(decimalValue);
								entry.set(mapEntry.getKey(), value);
								bizItemDetail.set("value", value);
							}
						}
					}
				} else {
					if (bizItemDetail != null) {
						bizDataDetails.remove(bizItemDetail);
					}
				}
			}
			// 使用系统填充且业务项目组多项目存在金额类型项目，需要设置默认币别
			if (sysFillCurrency) {
				if (fillAmountItem) {
					dbEntry.set("currency", sysCurrency);
					entry.set("currency", sysCurrency);
				} else {
					dbEntry.set("currency", null);
					entry.set("currency", null);
				}
			}
		} else {

			// 纵向表，只有一条数据
			DynamicObject bizItemDetail;
			// A vertical row has exactly one detail: the first existing one is reused, or one is
			// created when there is none.
			if (detailsIsNull) {
				bizItemDetail = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER
						.generateEmptyEntryDynamicObject(dbEntry, "entryentity");
				bizDataDetails.add(bizItemDetail);
			} else {
				bizItemDetail = bizDataDetails.get(0);
			}
			for (Map.Entry<String, String> fieldRls : detailFieldRlsMap.entrySet()) {
				//保存明细
				Object value = entry.get(fieldRls.getKey());
				// The row's item is replaced by the group's item with the same lowercase number,
				// so an item not in the group sets null. An empty item copies the empty value as
				// is.
				if ("bizitem".equals(fieldRls.getKey()) && !SWCObjectUtils.isEmpty(value)) {
					bizItemDetail.set(fieldRls.getValue(),
							bizItemMap.get(((DynamicObject) value).getString("number").toLowerCase()));
				}
				else {
					bizItemDetail.set(fieldRls.getValue(), value);
				}
			}
		}
	}

	/**
	 * 调用业务数据操作
	 *
	 * @param operationKey 操作编码
	 * @param data         操作数据
	 */
	public static void invokeOperation(String operationKey, DynamicObject[] data) {
		// Null or empty data returns without invoking anything. The options mark the call as
		// having rights and skip data-permission checks.
		if (data == null || data.length == 0) {
			return;
		}

		OperateOption opOption = OperateOption.create();
		opOption.setVariableValue("ishasright", "true");
		opOption.setVariableValue("skipCheckDataPermission", "true");
		opOption.setVariableValue("skipCheckSpecialDataPermission", "true");

		OperationServiceImpl operationService = new OperationServiceImpl();
		OperationResult tempOpResult = operationService.localInvokeOperation(operationKey, data, opOption);

		// On failure, the result message is thrown when there are no detail infos. Otherwise the
		// distinct detail messages are joined by line separators, so one message repeated for many
		// rows appears once.
		if (!tempOpResult.isSuccess()) {
			List<IOperateInfo> allErrorOrValidateInfo = tempOpResult.getAllErrorOrValidateInfo();
			if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
				throw new KDBizException(tempOpResult.getMessage());
			}
			throw new KDBizException(
					allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).distinct().collect(Collectors.joining(System.lineSeparator())));
		}
	}

	/**
	 * 调用业务数据操作
	 *
	 * @param operationKey 操作编码
	 * @param opOption     操作参数
	 * @param data         操作数据
	 */
	public static void invokeOperation(String operationKey, OperateOption opOption, DynamicObject[] data) {
		// Same as the two-argument overload, but the given options are modified in place by the
		// permission variables. A null option is replaced with a new one.
		if (data == null || data.length == 0) {
			return;
		}

		if (opOption == null) {
			opOption = OperateOption.create();
		}
		opOption.setVariableValue("ishasright", "true");
		opOption.setVariableValue("skipCheckDataPermission", "true");
		opOption.setVariableValue("skipCheckSpecialDataPermission", "true");

		OperationServiceImpl operationService = new OperationServiceImpl();
		OperationResult tempOpResult = operationService.localInvokeOperation(operationKey, data, opOption);

		if (!tempOpResult.isSuccess()) {
			List<IOperateInfo> allErrorOrValidateInfo = tempOpResult.getAllErrorOrValidateInfo();
			if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
				throw new KDBizException(tempOpResult.getMessage());
			}
			throw new KDBizException(
					allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).distinct().collect(Collectors.joining(System.lineSeparator())));
		}
	}

	/**
	 * 老数据刷新
	 */
	public static void bizDataBillDetailUpdateForOldData() {

		LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData begin...");
		// Selects stored entries that have no row in the detail table, so repeated runs touch only
		// entries still without details.
		String sql = "select fentryid, fbizitemid, fvalue, feffectivedate, fexpirydate from t_hpdi_bizdatabillent a where not exists(select d.fentryid from t_hpdi_bizdatabilldetail d where d.fentryid = a.fentryid ) ";
		Map<Long, List<DynamicObject>> dataMap = new HashMap<>(16);
		SWCDbUtil.query(new DBRoute("swc"), sql, new Object[] {}, (ResultSet rs) -> {
			while (rs.next()) {
				// A detail object is created for each result row only as a holder for the read
				// values; the real detail rows are created later on the loaded entries.
				DynamicObject bizDataEntry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER
						.generateEmptyEntryDynamicObject("entryentity");
				Long bizItemId = rs.getLong("fbizitemid");
				// ResultSet.getLong returns 0 for SQL NULL, so rows without a business item are
				// skipped by the zero check.
				if (bizItemId == null || bizItemId == 0L) {
					continue;
				}
				bizDataEntry.set("bizitem", bizItemId);
				bizDataEntry.set("value", rs.getString("fvalue"));
				bizDataEntry.set("effectivedate", rs.getDate("feffectivedate"));
				bizDataEntry.set("expirydate", rs.getDate("fexpirydate"));
				Long entryId = rs.getLong("fentryid");
				List<DynamicObject> detailDyList = dataMap.get(entryId);
				if (detailDyList == null) {
					detailDyList = new ArrayList<>(16);
					dataMap.put(entryId, detailDyList);
				}
				detailDyList.add(bizDataEntry);
			}
			return null;
		});
		if (dataMap.size() == 0) {
			LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData exec end...dataMap.size() == 0");
			return;
		}
		LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData execing...dataMap.size..."
				+ dataMap.size());
		QFilter qFilter = new QFilter("id", "in", dataMap.keySet());
		DynamicObject[] entDys = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER
				.query(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdatabillent"), new QFilter[] { qFilter });
		LOGGER.info(
				"BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData execing...entDys.length..." + entDys.length);
		// Each loaded entry gets one new detail row per collected row.
		for (DynamicObject entDy : entDys) {
			DynamicObjectCollection detailDys = entDy.getDynamicObjectCollection("entryentity");
			List<DynamicObject> detailDyNew = dataMap.get(entDy.get("id"));
			if (detailDyNew == null) {
				continue;
			}
			for (DynamicObject detailDy : detailDyNew) {
				// The header-level effectivedateent and expirydateent are overwritten on every
				// pass, so the last detail's dates remain.
				entDy.set("effectivedateent", detailDy.getDate("effectivedate"));
				entDy.set("expirydateent", detailDy.getDate("expirydate"));
				DynamicObject entry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER
						.generateEmptyEntryDynamicObject(entDy, "entryentity");
				entry.set("bizitem", detailDy.getLong("bizitem"));
				entry.set("value", detailDy.getString("value"));
				entry.set("effectivedate", detailDy.getDate("effectivedate"));
				entry.set("expirydate", detailDy.getDate("expirydate"));
				detailDys.add(entry);
			}
		}
		// All changed entries are saved in one call after the loop.
		HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.save(entDys);
		LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData end...entDys.length..." + entDys.length);
	}

	/**
	 * Builds the multi-select employee F7 over the position-relation query list. Filters come from
	 * the permitted admin orgs, the optional org's sub-orgs and, for non-super users, the data
	 * rule on empposorgrel, all joined with and.
	 */
	public static ListShowParameter constructEmpPosOrgRelF7(Long orgId, String appId) {
		// 人员F7使用查询列表界面和查询界面
		ListShowParameter listShowParameter = constructShowParameter("hsbs_employeorgquerlistf7", "hsbs_empposf7querylist");
		listShowParameter.setAppId("hsbs");
		listShowParameter.setCustomParam("numberKey", "employee.empnumber");
		listShowParameter.setCustomParam("nameKey", "employee.name");
		Long userId = RequestContext.get().getCurrUserId();
		// Filters on adminorgvid when hrcs_entityctrl holds a control entry for that property;
		// otherwise on adminorg.
		String adminOrgKey = checkEntryPermByAdminorgvid() ? "adminorgvid" : "adminorg";
		// The permitted org set is looked up with a fixed permission item id. When the service
		// returns null, no org filter is added.
		Set<Long> adminOrgQSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(userId, appId,
				"hpdi_bizdatabillent", "47156aff000000ac", "empposorgrel." + adminOrgKey);
		if (adminOrgQSet != null) {
			QFilter qFilter = new QFilter(adminOrgKey, "in", adminOrgQSet);
			listShowParameter.getListFilterParameter().setFilter(qFilter);
		}
		// Only a non-null, non-zero orgId adds the sub-org filter, joined with the filters before it.
		if (null != orgId && 0 != orgId) {
			QFilter subOrgFilter = new QFilter("adminorg.id", "in", BizDataHelper.querySubOrgIdList(orgId));
			QFilter filter = listShowParameter.getListFilterParameter().getFilter();
			listShowParameter.getListFilterParameter().setFilter(filter == null ? subOrgFilter : filter.and(subOrgFilter));
		}
		boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
		QFilter empposFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(userId, appId, "hpdi_bizdatabillent",
				"empposorgrel", "47150e89000000ac");
		if (!isSuperUser && null != empposFilter) {
			// 预先设置过滤条件及其嵌套条件的属性
			empposFilter.__setProperty(empposFilter.getProperty());
			for (QFilter.QFilterNest tmpFilter : empposFilter.getNests(true)) {
				tmpFilter.getFilter().__setProperty(tmpFilter.getFilter().getProperty());
			}
			QFilter filter = listShowParameter.getListFilterParameter().getFilter();
			listShowParameter.getListFilterParameter().setFilter(filter == null ? empposFilter : filter.and(empposFilter));
		}
		return listShowParameter;
	}

	/**
	 * Returns a modal 1000×600 lookup list with multi-select, approved and in-use data shown, no
	 * title, and hasRight set. Callers add filters and custom params afterwards.
	 */
	public static ListShowParameter constructShowParameter(String formId, String billFormId) {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId(formId);
		listShowParameter.setBillFormId(billFormId);

		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss inlineStyleCss = new StyleCss();
		inlineStyleCss.setHeight("600");
		inlineStyleCss.setWidth("1000");
		listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
		listShowParameter.setMultiSelect(true);
		listShowParameter.setLookUp(true);
		listShowParameter.setShowApproved(true);
		listShowParameter.setShowUsed(true);
		listShowParameter.setShowTitle(false);
		listShowParameter.setHasRight(true);

		return listShowParameter;
	}

	// 查询列表，一些字段需要隐藏
	public static void showEntryCol(IFormView formView) {

		// Hides the status, approval, code and sum columns and records them as hidden on the show
		// parameter.
		formView.setVisible(Boolean.FALSE,
				"dataapprovestatus,approvedesc,bizdatastatus,errormsg,submiterror,bizdatacode,sumcol,enttranssalarystatus".split(","));
		setCustomParamHideenEntryField(formView,"dataapprovestatus,approvedesc,bizdatastatus,errormsg,submiterror,bizdatacode,sumcol,enttranssalarystatus");
	}



	/**
	 * Appends ",name," to the stored list, so every name is followed by a comma. Example: "a,"
	 * plus "b" gives "a,,b,". removeCustomParamHideenEntryField relies on this when it deletes
	 * "name,". cacheFormShowParameter stores the changed parameter.
	 */
	public static void setCustomParamHideenEntryField(IFormView formView,String hideenEntryField){
		String hideenEntryFields = (String) formView.getFormShowParameter().getCustomParam("hideen_entry_fields");
		hideenEntryFields += "," + hideenEntryField+",";
		formView.getFormShowParameter().setCustomParam("hideen_entry_fields",hideenEntryFields);
		formView.cacheFormShowParameter();
	}

	/**
	 * When no hidden list has been stored, nothing is removed. The comma-separated input is
	 * handled one name at a time.
	 */
	private static void removeCustomParamHideenEntryField(IFormView formView,String showEntryField){
		String hideenEntryFields = (String) formView.getFormShowParameter().getCustomParam("hideen_entry_fields");
		if(hideenEntryFields == null){
			return;
		}

		String [] showEntryFieldArr = showEntryField.split(",");
		for(int i = 0;i< showEntryFieldArr.length;i++){
			String oneField = showEntryFieldArr[i] + ",";
			hideenEntryFields = hideenEntryFields.replace(oneField,"");
		}

		formView.getFormShowParameter().setCustomParam("hideen_entry_fields",hideenEntryFields);
		formView.cacheFormShowParameter();
	}

	/**
	 * 根据分录数据设置对应字段的可编辑状态
	 *
	 * @param view
	 */
	public static void setEntryFieldEnable(IFormView view) {

		// Row edit state depends on bill type, the horizontal mode, whether any selected item is
		// an amount type, and whether the group fills the currency itself.
		DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
		String billType = (String) view.getModel().getValue("billtype");
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);

		MulBasedataDynamicObjectCollection billBizItemColl = (MulBasedataDynamicObjectCollection) view.getModel()
				.getDataEntity().get("mulbizitem");
		List<Long> bizitemIds = billBizItemColl.stream()
				.map(biz -> biz.getLong("fbasedataid.id"))
				.collect(Collectors.toList());
		// An empty selection on a horizontal bill stands for all the group's items.
		if (bizitemIds.isEmpty() && isHorizontal) {
			bizitemIds = getHorizontalBizItemMap(view.getModel().getDataEntity().getDynamicObject("bizitemgroup"))
					.values().stream().map(biz -> biz.getLong("id")).collect(Collectors.toList());
		}
		// A single existence query decides whether any selected business item has the amount data
		// type 1020_S.
		boolean containAmountField = HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.isExists(new QFilter[] {
				new QFilter("id", "in", bizitemIds),
				new QFilter("datatype.number", "=", "1020_S") });
		boolean sysFillCurrency = "2"
				.equals(view.getModel().getDataEntity().getString("bizitemgroup.currencyfilltype"));

		// 获取当前分页当前行索引
		int index = getCurrentPageStartRowIndex(view);

		for (int dataIndex = 0; dataIndex < entryEntity.size(); dataIndex++) {

			// Only bill type "1" changes edit state; rows of other types are left as they are.
			switch (billType) {
				// 批量录入
				case "1":
					// 横向表
					if (isHorizontal) {
						// Horizontal rows enable all editable fields. Currency is editable only
						// when amount items exist and the user fills it, and the expiry date is
						// always locked.
						view.setEnable(true, index, BizDataBillEntryHelper.EDITABLE_FIELDS);
						if (containAmountField && !sysFillCurrency) {
							view.setEnable(true, index, "currency");
						} else {
							view.setEnable(false, index, "currency");
						}

						// 失效日期不允许编辑
						view.setEnable(false, index, "expirydate");
						break;
					}

					// 纵向表
					DynamicObject bizItemObj = entryEntity.get(dataIndex).getDynamicObject("bizitem");

					// A vertical row without a business item locks every editable field, the
					// expiry date and the currency.
					if (bizItemObj == null) {
						// 未选择业务项目，分录字段不允许编辑
						view.setEnable(false, index, BizDataBillEntryHelper.EDITABLE_FIELDS);
						view.setEnable(false, index, "expirydate");
						view.setEnable(false, index, "currency");
					} else {
						view.setEnable(true, index, BizDataBillEntryHelper.EDITABLE_FIELDS);
						long dataTypeId = bizItemObj.getLong("datatype.id");
						// Currency is editable only for data type 1020 items when the group does
						// not fill it.
						if (dataTypeId != 1020L || sysFillCurrency) {
							view.setEnable(false, index, "currency");
						} else {
							view.setEnable(true, index, "currency");
						}

						// 存在循环业务项目，失效日期允许编辑
						if ("1".equals(bizItemObj.getString("cycle"))) {
							view.setEnable(true, index, "expirydate");
						} else {
							view.setEnable(false, index, "expirydate");
						}
					}
					break;

				default:
					break;
			}
			index++;
		}

	}

	/**
	 * 批量录入设置必录字段
	 *
	 * @param view
	 */
	public static void setEntryFieldMustInput(IFormView view) {

		// Marks the item and value required for vertical bills of type "1" and the effective date
		// required for every type "1" bill. It never clears these flags.
		String billType = (String) view.getModel().getValue("billtype");

		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);

		if (SWCStringUtils.equals(billType, "1")) {

			if (!isHorizontal) {
				BasedataEdit bizItemEdit = view.getControl("bizitem");
				if (bizItemEdit != null) {
					bizItemEdit.setMustInput(true);
				}

				TextEdit valueEdit = view.getControl("value");
				if (valueEdit != null) {
					valueEdit.setMustInput(true);
				}
			}

			DateEdit effectiveDateEdit = view.getControl("effectivedate");
			if (effectiveDateEdit != null) {
				effectiveDateEdit.setMustInput(true);
			}

		}

	}

	/**
	 * 设置更新失效日期为必录
	 * @param view
	 */
	public static void setMustInputForUpdateExpiryDate(IFormView view){
		// For type "1" bills this only delegates to setEntryFieldMustInput; other types change
		// nothing.
		String billType = (String) view.getModel().getValue("billtype");
		switch (billType) {
			// 批量录入
			case "1":
				setEntryFieldMustInput(view);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the view row of the first entry on the current page, or 0 while rows are being added
	 * ("ADD").
	 */
	public static int getCurrentPageStartRowIndex(IFormView view) {
		IPageCache pageCache = view.getPageCache();
		// 为获取新增分录的添加类型
		String sourceType = pageCache.get("newentryoperation");
		if (null != sourceType && "ADD".equals(sourceType)) {
			return 0;
		}
		// 获取当前分页当前行索引
		String pageRowsStr = pageCache.get("pagerows");
		String pageIndexStr = pageCache.get("pageindex");

		// 初始默认为20行
		int pageRows = 20;
		int pageIndex = 1;
		// The page size is parsed only when a page index is cached. Without both values the
		// default 20 rows on page 1 gives start 0; 50 rows on page 2 gives 50.
		if (null != pageIndexStr) {
			pageRows = Integer.parseInt(pageRowsStr);
			pageIndex = Integer.parseInt(pageIndexStr);
		}

		return (pageIndex - 1) * pageRows;
	}

	/**
	 * Same-name mapping of the four fields copied into the single detail row of a vertical entry.
	 */
	private static Map<String, String> getDetailFieldRelationMap() {
		Map<String, String> detailFieldRlsMap = new HashMap<>(16);
		detailFieldRlsMap.put("bizitem", "bizitem");
		detailFieldRlsMap.put("value", "value");
		detailFieldRlsMap.put("effectivedate", "effectivedate");
		detailFieldRlsMap.put("expirydate", "expirydate");
		return detailFieldRlsMap;
	}

	/**
	 * The bill and item group ids are used only as custom params for the extension, which can add
	 * or override mappings.
	 */
	private static Map<String, String> getFieldRelationMap(Long bizDataBillId, Long bizItemGroupId) {
		Map<String, String> fieldRlsMap = new HashMap<>(16);
		fieldRlsMap.put("id", "id");
		fieldRlsMap.put("empposorgrel", "empposorgrel");
		fieldRlsMap.put("bizdate", "bizdate");
		fieldRlsMap.put("currency", "currency");
		fieldRlsMap.put("calfrequency", "calfrequency");
		fieldRlsMap.put("updateexpirydate", "updateexpirydate");
		fieldRlsMap.put("updateddesc", "updateddesc");
		fieldRlsMap.put("remark", "remark");
		fieldRlsMap.put("dataapprovestatus", "dataapprovestatus");
		fieldRlsMap.put("approvedesc", "approvedesc");
		fieldRlsMap.put("bizdatastatus", "bizdatastatus");
		fieldRlsMap.put("errormsg", "errormsg");
		fieldRlsMap.put("submiterror", "submiterror");
		fieldRlsMap.put("bizdatacode", "bizdatacode");
		fieldRlsMap.put("payrollgrp", "payrollgrp");
		fieldRlsMap.put("effectivedate", "effectivedateent");
		fieldRlsMap.put("expirydate", "expirydateent");

		// 调用扩展方法
		AfterAddFieldContainerEventArgs event = new AfterAddFieldContainerEventArgs();

		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("bizDataBillId", bizDataBillId);
		customParams.put("bizItemGroupId", bizItemGroupId);
		event.setCustomParams(customParams);

		Map<String, String> extRelationMap = BizDataBillEntryHelper.invokeAfterAddFieldContainer(event);
		if (extRelationMap != null) {
			fieldRlsMap.putAll(extRelationMap);
		}
		return fieldRlsMap;
	}

	// 生成并初始化关联关系后处理
	private static Map<String, String> invokeAfterAddFieldContainer(AfterAddFieldContainerEventArgs args) {
		// Returns whatever relation map the extension placed on the args. This can be null, which
		// getFieldRelationMap checks before merging.
		IBizDataBillAddEntryFieldExtPlugin extService = new BizDataBillAddEntryFieldExtPlugin();
		HRPluginProxy<IBizDataBillAddEntryFieldExtPlugin> hrPluginProxy = HRPlugInProxyFactory
				.create(extService, IBizDataBillAddEntryFieldExtPlugin.class,
						"kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillAddEntryFieldExtPlugin",
						null);

		hrPluginProxy.callReplaceIfPresent(plugin -> {
			plugin.afterAddFieldContainer(args);
			return null;
		});

		return args.getFieldRelationMap();
	}

	/**
	 * Example: "job" becomes "job_id", the entry-side id column; null gives null.
	 */
	public static String getBaseDataIdField(String baseDataKey) {

		if (null == baseDataKey) {
			return null;
		}

		StringBuilder sb = new StringBuilder(baseDataKey);
		sb.append("_id");

		return sb.toString();
	}

	/**
	 * Example: "job" becomes "job.id", the path read from the relation object; null gives null.
	 */
	public static String getBaseDataId(String baseDataKey) {

		if (null == baseDataKey) {
			return null;
		}

		StringBuilder sb = new StringBuilder(baseDataKey);
		sb.append(".id");
		return sb.toString();
	}

	/**
	 * The per-bill app cache holds a set of changed entry ids, one value per entry under its id
	 * string, and "changed_entry_map" from id string to row index, which getRealRowIndex reads.
	 * Nothing happens unless both the set and the map exist.
	 */
	public static void removeEntryDataCache(boolean removeAll, Long bizDataBillId, List<Long> entryIds) {
		ISWCAppCache appCache = SWCAppCache
				.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", bizDataBillId));
		Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);
		if (changedEntryIds == null) {
			return;
		}

		Map<String, Integer> changedEntryMap = appCache.get("changed_entry_map", HashMap.class);
		if (changedEntryMap == null) {
			return;
		}

		// removeAll drops every per-entry value, the id set and the map. Otherwise the given ids
		// are removed from all three, and the reduced set and map are written back with put.
		if (removeAll) {
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(changedEntryIds)) {
				changedEntryIds.forEach(id -> appCache.remove(String.valueOf(id)));
				appCache.remove("changed_entry_id_collection");
			}
			appCache.remove("changed_entry_map");
		} else {
			if (CollectionUtils.isEmpty(entryIds)) {
				return;
			}

			entryIds.forEach(entryId -> {
				appCache.remove(String.valueOf(entryId));
				changedEntryIds.remove(entryId);
				changedEntryMap.remove(String.valueOf(entryId));
			});
			appCache.put("changed_entry_id_collection", changedEntryIds);
			appCache.put("changed_entry_map", changedEntryMap);
		}

	}

	/**
	 * 保存map多种条件值
	 *
	 * @param bizDataBill
	 * @return
	 */
	public static Map<String, Object> getQueryMap(DynamicObject bizDataBill) {
		// Collects the header values the entry checks need into one map; the calculation period
		// fields are added only when a period is set.
		String billNo = bizDataBill.getString("billno");
		String billType = bizDataBill.getString("billtype");
		String handleType = bizDataBill.getString("handletype");
		DynamicObject bizItemGroup = bizDataBill.getDynamicObject("bizitemgroup");
		DynamicObject calPeriod = bizDataBill.getDynamicObject("calperiod");
		Long orgId = bizDataBill.getLong("org.id");

		Map<String, Object> queryMap = new HashMap<>(16);
		queryMap.put("billno", billNo);
		queryMap.put("billtype", billType);
		queryMap.put("handletype", handleType);
		queryMap.put("bizitemgroup", bizItemGroup);
		queryMap.put("org", orgId);

		if (!SWCObjectUtils.isEmpty(calPeriod)) {
			java.util.Date startDate = calPeriod.getDate("startdate");
			java.util.Date endDate = calPeriod.getDate("enddate");
			queryMap.put("periodStartDate", startDate);
			queryMap.put("periodEndDate", endDate);
			queryMap.put("calperiod", calPeriod);
			queryMap.put("calperiodtype", calPeriod.getLong("periodtypeid"));
		}

		// The business-date must-input flag comes from the first rule entry for bizdate, true when
		// its fillmode is "0". Properties whose fillmethod is "2" are collected into
		// mustInputPropSet.
		DynamicObject bizDataRuleObj = BizDataBillEntryHelper.getBizDataObjRuleByItemGroup(bizItemGroup);
		boolean bizDateMustInput = false;
		Set<String> mustInputPropSet = new HashSet<>(3);
		if (!SWCObjectUtils.isEmpty(bizDataRuleObj)) {
			DynamicObjectCollection bizDataRuleFields = bizDataRuleObj.getDynamicObjectCollection("entryentity");

			if (CollectionUtils.isNotEmpty(bizDataRuleFields)) {
				for (DynamicObject field : bizDataRuleFields) {
					if ("bizdate".equals(field.getString("bizobjruleconf.number"))) {
						bizDateMustInput = "0".equals(field.getString("fillmode"));
						break;
					}
				}
			}

			DynamicObjectCollection bizDataPropEnt = bizDataRuleObj.getDynamicObjectCollection("bizdatapropent");
			for (DynamicObject prop : bizDataPropEnt) {
				if ("2".equals(prop.getString("fillmethod"))) {
					mustInputPropSet.add(prop.getString("field"));
				}
			}

		}
		queryMap.put("bizDateMustInput", bizDateMustInput);
		queryMap.put("mustInputPropSet", mustInputPropSet);
		return queryMap;
	}

	public static Map<Long, List<ExtendedDataEntity>> convertExtendedDataEntityToMap(
			ExtendedDataEntity[] dataEntities, List<Long> billIds) {
		// Groups entities by bizdatabillid and adds one id per entity to billIds as a side effect.
		// Three entities of one bill give one map key but three list entries.
		return Arrays.stream(dataEntities).collect(Collectors.groupingBy(data -> {
			long billId = data.getDataEntity().getLong("bizdatabillid");
			billIds.add(billId);
			return billId;
		}));
	}

	public static Map<Long, DynamicObject> getBizDataBillInfoByBillIds(List<Long> billIds) {
		DynamicObject[] bizDataBills = getBizDataBillById(billIds);
		// Maps bills by id; if an id came back twice, the first object would be kept.
		return Arrays.stream(bizDataBills)
				.collect(Collectors.toMap(bizDataBill -> {
					return Long.valueOf(bizDataBill.getLong("id"));
				}, Function.identity(), (key1, key2) -> {
					return key1;
				}));
	}

	/**
	 * 根据id 查询业务数据批录单
	 *
	 * @param ids 业务数据批录单 ids
	 * @return DynamicObject[] 业务数据批录单数据
	 */
	public static DynamicObject[] getBizDataBillById(List<Long> ids) {
		SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
		QFilter qFilter = new QFilter("id", "in", ids);
		// This list query also loads org and the group items' maxinputtime, which the single-id
		// query below does not.
		return bizDataBillHelper.query(
				"id,bizitemgroup,billno,billtype,handletype,calperiod.startdate,calperiod.enddate,calperiod.periodtypeid, org, bizitemgroup.entryentity.bizitem.maxinputtime",
				new QFilter[] { qFilter });
	}

	/**
	 * 根据id 查询业务数据批录单
	 *
	 * @param id 业务数据批录单 id
	 * @return DynamicObject 业务数据批录单数据
	 */
	public static DynamicObject getBizDataBillById(Long id) {
		SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
		QFilter qFilter = new QFilter("id", "=", id);
		return bizDataBillHelper.queryOne(
				"id,bizitemgroup,billno,billtype,handletype,calperiod.startdate,calperiod.enddate,calperiod.periodtypeid",
				new QFilter[] { qFilter });
	}

	/**
	 * 设置字段内容左对齐或右对齐
	 *
	 * @param formView
	 */
	public static void setFieldsTextAlign(IFormView formView) {
		// Right-aligns numeric columns and horizontal item columns, and adds sums in horizontal
		// grids outside the new-entry form.
		EntryGrid entryGrid = (EntryGrid) formView.getControl("entryentity");
		List<Control> columns = entryGrid.getItems();

		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(formView);
		boolean isNewEntryForm = "hpdi_bizdatabillnewentry".equals(formView.getFormShowParameter().getFormId());

		List<String> numBizItemFields = new ArrayList<>(10);
		List<String> amountBizItemFields = new ArrayList<>(10);
		boolean existsNumOrAmountField = false;
		// 非新增分录形式的横向表，数值列增加合计数
		if (isHorizontal) {
			// Called for its side effect of filling the page-cache lists read below; its return
			// value is not used.
			getHorizontalBizItemFields(formView);
			String numBizItemFieldStr = formView.getPageCache().get("numBizItemFields");
			String amountBizItemFieldStr = formView.getPageCache().get("amountBizItemFields");
			if (SWCStringUtils.isNotEmpty(numBizItemFieldStr)) {
				numBizItemFields = SerializationUtils.fromJsonStringToList(numBizItemFieldStr, String.class);
				existsNumOrAmountField = true;
			}
			if (SWCStringUtils.isNotEmpty(amountBizItemFieldStr)) {
				amountBizItemFields = SerializationUtils.fromJsonStringToList(amountBizItemFieldStr, String.class);
				existsNumOrAmountField = true;
			}
		}

		for (Control column : columns) {
			String textAlign = "left";
			// Amount, integer and decimal controls are right-aligned. In a horizontal grid that is
			// not the new-entry form, and has numeric or amount items, they also get a column sum.
			if (column instanceof AmountEdit || column instanceof IntegerEdit || column instanceof DecimalEdit) {
				textAlign = "right";

				if (isHorizontal && !isNewEntryForm && existsNumOrAmountField) {

					entryGrid.setColumnProperty(column.getKey(), "sum", 1);
				}

			} else if (CollectionUtils.isNotEmpty(numBizItemFields) && numBizItemFields.contains(column.getKey())
					|| CollectionUtils.isNotEmpty(amountBizItemFields)
							&& amountBizItemFields.contains(column.getKey())) {
				textAlign = "right";
			} else {
				continue;
			}
			entryGrid.setColumnProperty(column.getKey(), "text-align", textAlign);
		}

	}

	/**
	 * 删除分录数据
	 *
	 * @param view
	 */
	public static void deleteEntryData(IFormView view) {
		// Clears the model rows, deletes every stored entry of the bill, resets the three counters
		// and drops the bill's changed-entry cache. Only then does it run the save (with
		// is_self_save) and refresh.
		IDataModel model = view.getModel();
		AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
		dataModel.deleteEntryData("entryentity");
		// 删除业务数据批录单分录
		QFilter filter = new QFilter("bizdatabillid", "=", model.getDataEntity().getPkValue());
		HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.deleteByFilter(filter.toArray());
		view.updateView("entryentity");
		model.setValue("personcount",null);
		model.setValue("bizitemcount",null);
		model.setValue("bizdatacount",null);
		// 主数据保存
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("is_self_save", "true");

		removeEntryDataCache(true, model.getDataEntity().getLong("id"), null);
		view.invokeOperation("save", operateOption);
		view.invokeOperation("refresh");
	}

	/**
	 * 设置指定列不显示快速新增按钮
	 *
	 * @param formView
	 */
	public static void setFieldsNotQuickAddNew(IFormView formView) {
		// Turns off the quick-add editor option ("qan") on currency and calfrequency, and on
		// bizitem as well for vertical grids where that column is edited.
		ClientViewProxy clientViewProxy = (ClientViewProxy) formView.getService(IClientViewProxy.class);
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(formView);

		if (!isHorizontal) {
			clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
					new Object[] { "bizitem","qan",false});
		}

		clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
				new Object[] { "currency","qan",false});
		clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
				new Object[] { "calfrequency","qan",false});
	}

	/**
	 * 判断是否为横向表
	 *
	 * @param view
	 */
	public static boolean isHorizontalTable(IFormView view) {
		// Requires bizitemgroup to be set on the bill; modeltype "2" means horizontal.
		String modelType = view.getModel().getDataEntity().getDynamicObject("bizitemgroup").getString("modeltype");
		return "2".equals(modelType);
	}

	/**
	 * 横向模式获取业务项目字段
	 *
	 * @param formView
	 * @return
	 */
	public static List<String> getHorizontalBizItemFields(IFormView formView) {
		// Returns the lowercase item numbers used as horizontal column keys, taken from the page
		// cache when present.
		List<String> bizItemFields = new ArrayList<>(10);
		String bizItemFieldsStr = formView.getPageCache().get("bizItemFields");
		// 页面缓存中没有业务项目字段时，查询业务项目组并写入缓存
		if (StringUtils.isEmpty(bizItemFieldsStr)) {

			// Only items in the bill's mulbizitem selection are kept, unless that selection is
			// empty.
			List<Long> mulBizItemIds = new ArrayList<>(10);
			MulBasedataDynamicObjectCollection mulBizItemColl = (MulBasedataDynamicObjectCollection) formView.getModel()
					.getDataEntity().get("mulbizitem");
			if (CollectionUtils.isNotEmpty(mulBizItemColl)) {
				mulBizItemIds = mulBizItemColl.stream()
						.map(item -> item.getLong("fbasedataid.id"))
						.collect(Collectors.toList());
			}

			SWCDataServiceHelper bigHelper = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER;
			DynamicObject bizItemGroup = bigHelper
					.queryOne(formView.getModel().getDataEntity().getLong("bizitemgroup.id"));

			DynamicObjectCollection bizItems = bizItemGroup.getDynamicObjectCollection("entryentity");
			// An empty group returns an empty list without caching, so the next call queries
			// again.
			if (CollectionUtils.isEmpty(bizItems)) {
				return bizItemFields;
			}

			boolean containAmountField = false;
			List<String> amountFields = new ArrayList<>(10);
			List<String> numFields = new ArrayList<>(10);
			for (DynamicObject bizItem : bizItems) {
				if (CollectionUtils.isNotEmpty(mulBizItemIds)
						&& !mulBizItemIds.contains(bizItem.getLong("bizitem.id")))
					continue;
				String field = bizItem.getString("bizitem.number").toLowerCase();
				bizItemFields.add(field);
				// Amount items (1020_S) and numeric items (1010_S) are also cached separately for
				// alignment and sums. containAmountBizItem is stored as "true" or "false".
				if ("1020_S".equals(bizItem.getString("bizitem.datatype.number"))) {
					containAmountField = true;
					amountFields.add(field);
				} else if ("1010_S".equals(bizItem.getString("bizitem.datatype.number"))) {
					numFields.add(field);
				}
			}

			bizItemFieldsStr = SerializationUtils.toJsonString(bizItemFields);
			String amountItemFieldsStr = SerializationUtils.toJsonString(amountFields);
			String numItemFieldsStr = SerializationUtils.toJsonString(numFields);
			// The four keys are written together, but only bizItemFields is checked on later
			// calls, so a cache hit does not rebuild the other three.
			formView.getPageCache().put("bizItemFields", bizItemFieldsStr);
			formView.getPageCache().put("amountBizItemFields", amountItemFieldsStr);
			formView.getPageCache().put("containAmountBizItem", String.valueOf(containAmountField));
			formView.getPageCache().put("numBizItemFields", numItemFieldsStr);

		} else {
			bizItemFields = SerializationUtils.fromJsonStringToList(bizItemFieldsStr, String.class);
		}
		return bizItemFields;
	}

	public static Map<String, DynamicObject> getHorizontalBizItemMap(DynamicObject bizItemGroup) {

		SWCDataServiceHelper bigHelper = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER;
		// The group is always reloaded by id, so the caller's object only needs its id.
		bizItemGroup = bigHelper.queryOne(bizItemGroup.getLong("id"));

		Map<String, DynamicObject> map = new HashMap<>(16);
		DynamicObjectCollection bizItems = bizItemGroup.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(bizItems)) {
			return map;
		}
		// Keys are lowercase item numbers, matching the horizontal column keys; if two items share
		// a number, the first wins.
		map = bizItems.stream().collect(Collectors.toMap(item -> {
			return item.getDynamicObject("bizitem").getString("number").toLowerCase();
		}, item -> {
			return item.getDynamicObject("bizitem");
		}, (k1, k2) -> {
			return k1;
		}));

		return map;
	}

	/**
	 * 当实体事件中的删除和移动操作时，界面缓存的的行号不是实际的行号，需要重新获取
	 * @param bizDataBillId 批录单id
	 * @param entryId hpdi_bizdatabillent id
	 * @param rowIndex 缓存的行号
	 * @return
	 */
	public static int getRealRowIndex(Long bizDataBillId, Long entryId, int rowIndex) {
		// Returns the row index stored for the entry in the bill's changed-entry map, or the given
		// index when none is stored.
		ISWCAppCache appCache = SWCAppCache
				.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", bizDataBillId));
		Map<String, Integer> changedEntryMap = appCache.get("changed_entry_map", HashMap.class);
		if (null != changedEntryMap && changedEntryMap.containsKey(String.valueOf(entryId))) {
			rowIndex = changedEntryMap.get(String.valueOf(entryId));
		}
		return rowIndex;
	}

	/**
	 * 为某一行分录数据设置币别
	 *
	 * @param view
	 * @param dataTypeId
	 *            数据类型id
	 * @param rowIndex
	 *            行索引
	 */
	public static void setEntryCurrency(IFormView view, Long dataTypeId, int rowIndex) {
		// A null data type clears the row currency. Non-amount types and user-filled currency
		// leave the row unchanged. Only system fill writes the group's sysfillcurrency.
		if (null == dataTypeId) {
			view.getModel().setValue("currency", null, rowIndex);
			return;
		}
		if (1020L != dataTypeId) {
			return;
		}
		boolean sysFillCurrency = "2"
				.equals(view.getModel().getDataEntity().getString("bizitemgroup.currencyfilltype"));
		if (!sysFillCurrency) {
			return;
		}
		view.getModel().setValue("currency",
				view.getModel().getDataEntity().getDynamicObject("bizitemgroup.sysfillcurrency"), rowIndex);

	}

	/**
	 * 获取动态表单或页面的缓存
	 *
	 * @param view
	 * @return
	 */
	public static IPageCache getBizDataBillPageCache(IFormView view) {

		// The new-entry form keeps no cache of its own here; it reads and writes the parent view's
		// page cache.
		IPageCache pageCache = view.getPageCache();
		if ("hpdi_bizdatabillnewentry".equals(view.getEntityId())) {
			pageCache = view.getParentView().getPageCache();
		}
		return pageCache;
	}

	/**
	 * 检查业务项目失效
	 *
	 * @param entryEntity
	 * @param rowIndex
	 * @param isHorizontal
	 * @param effectiveBizItemKeys
	 * @param currentBizItemKeys
	 * @return
	 */
	public static String checkBizItemInvalid(DynamicObject entryEntity, int rowIndex, boolean isHorizontal,
			Set<String> effectiveBizItemKeys, Set<String> currentBizItemKeys) {

		// Returns null when the items are still valid, otherwise the localized message, which
		// names the row only in the vertical case.
		String msg = null;
		String errorMsg;
		if (isHorizontal) {
			errorMsg = HPDIResMgrBusiness.getMsgOfBizItemHasChanged();
		} else {
			errorMsg = HPDIResMgrBusiness.getMsgOfSelectBizItemInvalid(rowIndex);
		}

		if (isHorizontal) {
			// Only the effective keys are lowercased; the current keys are compared as given, so
			// they must already be lowercase. The first missing key fails the check.
			Set<String> effectiveKeys = effectiveBizItemKeys.stream()
					.map(key -> key.toLowerCase())
					.collect(Collectors.toSet());
			for (String key : currentBizItemKeys) {
				if (!effectiveKeys.contains(key)) {
					msg = errorMsg;
					break;
				}

			}
		}
		// 纵向表
		else {
			// A vertical row without an item passes. Otherwise its lowercase item number must
			// appear in effectiveBizItemKeys as given.
			if (!SWCObjectUtils.isEmpty(entryEntity.getDynamicObject("bizitem"))) {
				if (!effectiveBizItemKeys.contains(entryEntity.getString("bizitem.number").toLowerCase())) {
					msg = errorMsg;
				}
			}
		}
		return msg;
	}

	public static DynamicObject getBizDataObjRuleByItemGroup(DynamicObject bizItemGroup) {

		// The group's rule is reloaded in full by primary key; when the group has none, the
		// default rule is used.
		DynamicObject bizDataRuleObj = bizItemGroup.getDynamicObject("bizdataobjrule");
		SWCDataServiceHelper bdroHelper = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER;

		if (SWCObjectUtils.isEmpty(bizDataRuleObj)) {
			bizDataRuleObj = BizDataHelper.queryDefaultBizDataObjRule();
		} else {
			bizDataRuleObj = bdroHelper.queryOne(bizDataRuleObj.getPkValue());
		}

		return bizDataRuleObj;
	}

	/**
	 * 根据业务项目组的首个业务项目是否循环设置失效日期的显示
	 *
	 * @param formView
	 */
	private static void setExpiryDateVisible(IFormView formView){
		DynamicObject bizItemGroup = formView.getModel().getDataEntity().getDynamicObject("bizitemgroup");
		if (SWCObjectUtils.isEmpty(bizItemGroup)) {
			return;
		}
		Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(bizItemGroup);
		// Visible by default; only a successful lookup with at least one group and item uses the
		// first item's cycle flag.
		boolean isVisible = true;
		if(bizItemGroupMap != null && MapUtils.getBoolean(bizItemGroupMap, "success")){
			List<Map<String,Object>> resultList = (List)bizItemGroupMap.get("result");
			if(CollectionUtils.isNotEmpty(resultList)){
				List<Map<String,Object>> itemList = (List<Map<String, Object>>) resultList.get(0).get("bizitem");
				if(CollectionUtils.isNotEmpty(itemList)){
					isVisible = MapUtils.getBoolean(itemList.get(0),"cycle");
				}
			}
		}
		// The hidden-column list is updated before setVisible so both agree.
		if(isVisible){
			removeCustomParamHideenEntryField(formView,"expirydate");
		}else{
			setCustomParamHideenEntryField(formView,"expirydate");
		}
		formView.setVisible( isVisible, "expirydate");
	}

	public static void updateTransSalaryStatus(Table<String, String, DynamicObject> statusTable) {
		// 行键为批录编码 bizdatacode，列键为批录单号 billno
		if(statusTable.isEmpty()) {
			return;
		}
		Set<String> bizDataCodes = statusTable.rowKeySet();
		Set<String> billNoSet = statusTable.columnKeySet();
		QFilter filter1 = new QFilter("billno", "in", billNoSet);
		// Bills are loaded by number and marked ischange "1"; entries are then matched by code and
		// bill id.
		DynamicObject[] bizDataBillArr = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, billno, ischange", new QFilter[] {filter1});
		List<Long> bizDataBillIds = new ArrayList<>(bizDataBillArr.length);
		Map<Long, String> billMap = new HashMap<>(bizDataBillArr.length);
		for(DynamicObject bizDataBill : bizDataBillArr) {
			bizDataBillIds.add(bizDataBill.getLong("id"));
			billMap.put(bizDataBill.getLong("id"), bizDataBill.getString("billno"));
			bizDataBill.set("ischange", "1");
		}
		QFilter filter2 = new QFilter("bizdatacode", "in", bizDataCodes);
		filter2.and("bizdatabillid", "in", bizDataBillIds);
		DynamicObject[] bizDataBillEntArr = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("bizdatabillid, bizdatacode, enttranssalarystatus, errormsg", new QFilter[] {filter2});
		for(DynamicObject ent : bizDataBillEntArr) {
			// The cell is looked up by the entry's code and its bill's number. Entries without a
			// cell keep their values but are still updated.
			DynamicObject bizdataDy = statusTable.get(ent.getString("bizdatacode"), billMap.get(ent.getLong("bizdatabillid")));
			if(bizdataDy != null) {
				ent.set("enttranssalarystatus", bizdataDy.get("bizdatastatus"));
				ent.set("errormsg",bizdataDy.get("errormsg"));
			}
		}
		// Entries are written before the bills.
		HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.update(bizDataBillEntArr);
		HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(bizDataBillArr);

	}

	/**
	 * 检查批录单分录的人员是否按行政组织版本(adminorgvid)管控
	 *
	 * @return true为按adminorgvid管控；false为按adminorg管控
	 */
	public static boolean checkEntryPermByAdminorgvid() {
		// True when hrcs_entityctrl holds a control entry for empposorgrel.adminorgvid on the bill
		// entry entity.
		return checkEntityCtrl("hpdi_bizdatabillent", "empposorgrel.adminorgvid");
	}

	/**
	 * 检查实体是否配置了指定属性的管控
	 *
	 * @param entityNumber 实体标识
	 * @param propkey 属性标识
	 * @return 存在管控配置返回true
	 */
	private static boolean checkEntityCtrl(String entityNumber, String propkey) {
		// Both filters go to one existence query: the entity type must match and one of its
		// control entries must name the property.
		SWCDataServiceHelper ctrlOrm = new SWCDataServiceHelper("hrcs_entityctrl");
		// 实体类型
		QFilter dimFilter = new QFilter("entitytype", "=", entityNumber);
		// 管控属性
		QFilter propkeyFilter = new QFilter("entryentity.propkey", "=", propkey);
		return ctrlOrm.isExists(new QFilter[] { dimFilter, propkeyFilter });
	}
}
