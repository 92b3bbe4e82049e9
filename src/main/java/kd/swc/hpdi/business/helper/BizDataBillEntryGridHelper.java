/*
 * Builds the column descriptors for the bill's entry grid and helps walk its control tree.
 * createContainer picks a per-type builder from a data-type code after writing a text alignment
 * into the caller's parameter map. Each builder reads the same keys (key, name, lock, width,
 * textAlign, mustInput) from that map, plus a few keys of its own. findControl and setControlView
 * recurse into Container items, while findControlIndex looks only at the top level of the list it
 * is given.
 */
package kd.swc.hpdi.business.helper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.entity.Features;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.xdb.util.Pair;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hsbp.common.dynamic.grid.AmountFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.BasedataFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.BooleanParamContainer;
import kd.swc.hsbp.common.dynamic.grid.ComboFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务数据单-分录表格相关帮助类
 **/
public class BizDataBillEntryGridHelper implements BizDataBillConstants {

	/**
	 * Returns the position of the first control whose key equals the given key, or -1 when none
	 * matches. Unlike findControl, nested containers are not searched. StringUtils.equals treats
	 * two nulls as equal, so a null key matches a control whose key is null.
	 */
	public static int findControlIndex(List<Control> controls, String key) {
		int index = -1;
		for (int i = 0; i < controls.size(); i++) {
			String target = controls.get(i).getKey();
			if (StringUtils.equals(target, key)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * 查找指定的control
	 *
	 * @param controls 大分组控件
	 * @param key 要查找的key
	 * @return 查找到的控件
	 */
	public static Control findControl(List<Control> controls, String key) {
		// Depth-first search: each control is tested before its own children, and the first hit in
		// list order wins, so a matching container is returned ahead of a matching child inside
		// it.
		for (Control control : controls) {
			String target = control.getKey();
			if (org.apache.commons.lang.StringUtils.equals(target, key)) {
				return control;
			}

			if (control instanceof Container) {
				// Only a non-null result ends the search; otherwise the loop goes on to the next
				// sibling.
				Control subResult = findControl(((Container) control).getItems(), key);
				if (subResult != null) {
					return subResult;
				}
			}
		}

		// Null means no control matched at any depth.
		return null;
	}

	/**
	 * 设置View
	 */
	public static void setControlView(List<Control> controls, IFormView view) {
		// A null or empty list ends the recursion, which also covers containers that have no
		// items.
		if (CollectionUtils.isEmpty(controls)) {
			return;
		}

		for (Control control : controls) {
			control.setView(view);
			// The recursion gives every nested control the same view, not only the top-level ones.
			if (control instanceof Container) {
				setControlView(((Container) control).getItems(), view);
			}
		}

	}

	/**
	 * 根据动态属性类型创建相应的字段列对象
	 *
	 * @param dataType 数据项类型
	 * @param entityMetadata 实体对象
	 * @return 字段列对象
	 */
	public static FieldParamContainer createContainer(String dataType, EntityMetadata entityMetadata,
			Map<String, Object> map) {
		// Held as Object and cast once at the end; an unknown dataType leaves it null, so the
		// method returns null rather than throwing.
		Object container = null;
		String textAlign = "left";
		// The caller's map is changed in place: every call leaves textAlign set, to "left" unless
		// the type is one of the two right-aligned cases, and the builders read it back from the
		// map rather than from this local.
		map.put("textAlign", textAlign);
		// A null dataType throws NullPointerException here, because a switch on a String
		// dereferences it.
		switch (dataType) {
			case "1030_S":
				container = createTextContainer(entityMetadata, map);
				break;
			case "1010_S":
				// 1010_S and 1020_S overwrite the alignment to right before their builders run;
				// e.g. dataType "1020_S" ends with textAlign = "right" in the map and returns an
				// AmountFieldParamContainer.
				textAlign = "right";
				map.put("textAlign", textAlign);
				container = createDecimalContainer(entityMetadata, map);
				break;
			case "1050_S":
				container = createDateContainer(entityMetadata, map);
				break;
			case "1020_S":
				textAlign = "right";
				map.put("textAlign", textAlign);
				container = createAmountContainer(entityMetadata, map);
				break;
			case "BASEDATA":
				container = createBaseDataContainer(entityMetadata, map);
				break;
			case "COMBO":
				container = createComboContainer(entityMetadata, map);
				break;
			case "BOOLEAN":
				container = createBooleanContainer(entityMetadata, map);
				break;
			default:
				break;
		}
		return (FieldParamContainer) container;
	}

	/**
	 * 创建文本输入类容器
	 */
	public static TextFieldParamContainer createTextContainer(EntityMetadata entityMetadata,
			Map<String, Object> map) {
		// Every builder follows this pattern: key, name, lock and width are copied from the map
		// with unchecked String casts, so a value of another type throws ClassCastException;
		// hyperlink is turned off, back colour is empty, and a fresh Features and the given
		// metadata are set.
		TextFieldParamContainer textFieldParamContainer = new TextFieldParamContainer();
		textFieldParamContainer.setKey((String) map.get("key"));
		textFieldParamContainer.setName((String) map.get("name"));
		textFieldParamContainer.setHyperlink(false);
		textFieldParamContainer.setBackColor("");
		textFieldParamContainer.setLock((String) map.get("lock"));
		textFieldParamContainer.setEntityMetadata(entityMetadata);
		textFieldParamContainer.setWidth((String) map.get("width"));
		textFieldParamContainer.setFeatures(new Features());
		textFieldParamContainer.setTextAlign((String) map.get("textAlign"));
		// mustInput is applied only when present, so an absent key leaves the container's own
		// default; a non-Boolean value fails the cast.
		if (null != map.get("mustInput")) {
			textFieldParamContainer.setMustInput((Boolean) map.get("mustInput"));
		}
		// maxLength defaults to 50 when it is absent or cannot be read as a number; a Number is
		// truncated by intValue, e.g. 80.9 becomes 80.
		textFieldParamContainer.setMaxLength(MapUtils.getIntValue(map, "maxLength", 50));
		return textFieldParamContainer;
	}

	/**
	 * 创建小数类容器
	 */
	public static DecimalFieldParamContainer createDecimalContainer(EntityMetadata entityMetadata,
			Map<String, Object> map) {
		DecimalFieldParamContainer decimalFieldParamContainer = new DecimalFieldParamContainer();
		decimalFieldParamContainer.setKey((String) map.get("key"));
		decimalFieldParamContainer.setName((String) map.get("name"));
		decimalFieldParamContainer.setHyperlink(false);
		decimalFieldParamContainer.setBackColor("");
		decimalFieldParamContainer.setLock((String) map.get("lock"));
		decimalFieldParamContainer.setEntityMetadata(entityMetadata);
		decimalFieldParamContainer.setWidth((String) map.get("width"));
		decimalFieldParamContainer.setFeatures(new Features());
		decimalFieldParamContainer.setTextAlign((String) map.get("textAlign"));
		if (null != map.get("mustInput")) {
			decimalFieldParamContainer.setMustInput((Boolean) map.get("mustInput"));
		}
		// scaleLimit must be an Integer when present; unlike the amount builder, a value of
		// another type throws here instead of being skipped.
		if (null != map.get("scaleLimit")) {
			decimalFieldParamContainer.setScale((Integer) map.get("scaleLimit"));
		}
		return decimalFieldParamContainer;
	}

	/**
	 * 创建日期类容器
	 */
	public static DateParamContainer createDateContainer(EntityMetadata entityMetadata, Map<String, Object> map) {
		DateParamContainer dateParamContainer = new DateParamContainer();
		dateParamContainer.setKey((String) map.get("key"));
		dateParamContainer.setName((String) map.get("name"));
		dateParamContainer.setHyperlink(false);
		dateParamContainer.setBackColor("");
		dateParamContainer.setLock((String) map.get("lock"));
		dateParamContainer.setEntityMetadata(entityMetadata);
		dateParamContainer.setWidth((String) map.get("width"));
		dateParamContainer.setFeatures(new Features());
		dateParamContainer.setTextAlign((String) map.get("textAlign"));
		if (null != map.get("mustInput")) {
			dateParamContainer.setMustInput((Boolean) map.get("mustInput"));
		}
		// minDate, maxDate and mask are passed through as they are, even when null.
		dateParamContainer.setMinDate((String) map.get("minDate"));
		dateParamContainer.setMaxDate((String) map.get("maxDate"));
		dateParamContainer.setMask((String) map.get("mask"));
		// The pattern is turned into a string with String.valueOf, so any non-null object is
		// accepted; an invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
		Object dateFormatFmtStr = map.get("dateFormatFmt");
		if (dateFormatFmtStr != null) {
			dateParamContainer.setDateFormat(new SimpleDateFormat(String.valueOf(dateFormatFmtStr)));
		}
		return dateParamContainer;
	}

	/**
	 * 创建金额类容器
	 */
	public static AmountFieldParamContainer createAmountContainer(EntityMetadata entityMetadata,
			Map<String, Object> map) {
		AmountFieldParamContainer amountFieldParamContainer = new AmountFieldParamContainer();
		amountFieldParamContainer.setKey((String) map.get("key"));
		amountFieldParamContainer.setName((String) map.get("name"));
		amountFieldParamContainer.setHyperlink(false);
		amountFieldParamContainer.setBackColor("");
		amountFieldParamContainer.setLock((String) map.get("lock"));
		amountFieldParamContainer.setEntityMetadata(entityMetadata);
		amountFieldParamContainer.setWidth((String) map.get("width"));
		amountFieldParamContainer.setFeatures(new Features());
		amountFieldParamContainer.setTextAlign((String) map.get("textAlign"));
		if (null != map.get("mustInput")) {
			amountFieldParamContainer.setMustInput((Boolean) map.get("mustInput"));
		}
		// The currency field id is fixed here rather than read from the map.
		amountFieldParamContainer.setCurrencyFieldId("0");
		Object scaleObj = map.get("scaleLimit");
		// The instanceof check silently skips null and non-Integer values; e.g. a Long scale of 2
		// is ignored.
		if (scaleObj instanceof Integer) {
			amountFieldParamContainer.setScale((Integer) scaleObj);
		}
		return amountFieldParamContainer;
	}

	/**
	 * 创建基础数据类容器
	 */
	public static BasedataFieldParamContainer createBaseDataContainer(EntityMetadata entityMetadata,
			Map<String, Object> map) {
		BasedataFieldParamContainer basedataFieldParamContainer = new BasedataFieldParamContainer();
		basedataFieldParamContainer.setKey((String) map.get("key"));
		basedataFieldParamContainer.setName((String) map.get("name"));
		basedataFieldParamContainer.setHyperlink(false);
		basedataFieldParamContainer.setBackColor("");
		basedataFieldParamContainer.setLock((String) map.get("lock"));
		basedataFieldParamContainer.setEntityMetadata(entityMetadata);
		basedataFieldParamContainer.setWidth((String) map.get("width"));
		basedataFieldParamContainer.setFeatures(new Features());
		basedataFieldParamContainer.setTextAlign((String) map.get("textAlign"));
		if (null != map.get("mustInput")) {
			basedataFieldParamContainer.setMustInput((Boolean) map.get("mustInput"));
		}
		// baseEntityId is set even when it is missing from the map.
		basedataFieldParamContainer.setBaseEntityId((String) map.get("baseEntityId"));
		Object viewDetailObj = map.get("viewDetail");
		if (viewDetailObj != null) {
			basedataFieldParamContainer.setViewDetail((Boolean) viewDetailObj);
		}
		String displayProp = (String) map.get("displayProp");
		// An absent or empty displayProp falls back to "name", so the container is never given an
		// empty display property.
		if (SWCStringUtils.isEmpty(displayProp)) {
			displayProp = "name";
		}
		basedataFieldParamContainer.setDisplayProp(displayProp);
		return basedataFieldParamContainer;
	}

	/**
	 * 创建枚举类容器
	 */
	public static ComboFieldParamContainer createComboContainer(EntityMetadata entityMetadata,
			Map<String, Object> map) {
		ComboFieldParamContainer comboFieldParamContainer = new ComboFieldParamContainer();
		comboFieldParamContainer.setKey((String) map.get("key"));
		comboFieldParamContainer.setName((String) map.get("name"));
		comboFieldParamContainer.setHyperlink(false);
		comboFieldParamContainer.setBackColor("");
		comboFieldParamContainer.setLock((String) map.get("lock"));
		comboFieldParamContainer.setEntityMetadata(entityMetadata);
		comboFieldParamContainer.setWidth((String) map.get("width"));
		comboFieldParamContainer.setFeatures(new Features());
		comboFieldParamContainer.setTextAlign((String) map.get("textAlign"));
		if (null != map.get("mustInput")) {
			comboFieldParamContainer.setMustInput((Boolean) map.get("mustInput"));
		}
		// pairs is cast to a Pair array; a list or any other type throws ClassCastException.
		comboFieldParamContainer.addItems((Pair[]) map.get("pairs"));
		return comboFieldParamContainer;
	}

	/**
	 * 创建布尔类容器
	 */
	public static BooleanParamContainer createBooleanContainer(EntityMetadata entityMetadata,
			Map<String, Object> map) {
		// Booleans take only the common settings; they read no type-specific keys.
		BooleanParamContainer booleanParamContainer = new BooleanParamContainer();
		booleanParamContainer.setKey((String) map.get("key"));
		booleanParamContainer.setName((String) map.get("name"));
		booleanParamContainer.setHyperlink(false);
		booleanParamContainer.setBackColor("");
		booleanParamContainer.setLock((String) map.get("lock"));
		booleanParamContainer.setEntityMetadata(entityMetadata);
		booleanParamContainer.setWidth((String) map.get("width"));
		booleanParamContainer.setFeatures(new Features());
		booleanParamContainer.setTextAlign((String) map.get("textAlign"));
		if (null != map.get("mustInput")) {
			booleanParamContainer.setMustInput((Boolean) map.get("mustInput"));
		}
		return booleanParamContainer;
	}
}
