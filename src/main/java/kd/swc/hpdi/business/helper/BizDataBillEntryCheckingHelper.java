/*
 * Field checks of the business data grid, run on a field change: the updated expiry date of a row
 * and an item value. A failed check shows an error notification on the view and returns false.
 * The value rules are those the bill-entry item filter applies on submit: numbers must parse, stay
 * within the item's (and the group's submit) minimum and maximum and keep the item's decimal places
 * (amounts: the currency's precision; integers: none); dates must parse and stay within the earliest and latest
 * dates; texts must fit the item's data length.
 */
package kd.swc.hpdi.business.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据分录字段校验
 */
public class BizDataBillEntryCheckingHelper {

    /**
     * 校验更新后的失效日期：需有变化，且晚于生效日期
     */
    public static boolean checkExpiryDate(IFormView formView, ChangeData changeData, Date expiryDate) {
        // The changed row gives both the dataid used to find the stored expiry date and the
        // effective date checked below.
        DynamicObject row = changeData.getDataEntity();
        // The row's original expiry date is the stored business data's one.
        Date oldExpiryDate = null;
        // An empty dataid means the row has no stored business data, so the old expiry date stays
        // null.
        String dataId = row.getString("dataid");
        if (SWCStringUtils.isNotEmpty(dataId)) {
            DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne("expirydate",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(dataId))});
            oldExpiryDate = bizData == null ? null : bizData.getDate("expirydate");
        }
        // Clearing an expiry date that was already null counts as unchanged. Otherwise dates
        // compare by day, so 10:00 and 18:00 on the same day are unchanged and fail.
        if (expiryDate == null ? oldExpiryDate == null
                : oldExpiryDate != null && SWCDateTimeUtils.truncateDate(expiryDate)
                        .equals(SWCDateTimeUtils.truncateDate(oldExpiryDate))) {
            formView.showErrorNotification(HPDIResMgrBusiness.getMsgOfExpiryDateUnchanged());
            return false;
        }
        Date effectiveDate = row.getDate("effectivedate");
        // The expiry date must fall on a later day than the effective date, so equal days fail. If
        // either date is missing, this check is skipped.
        if (expiryDate != null && effectiveDate != null
                && !SWCDateTimeUtils.truncateDate(expiryDate).after(SWCDateTimeUtils.truncateDate(effectiveDate))) {
            formView.showErrorNotification(HPDIResMgrBusiness.getMsgOfNeedLaterThanEffectiveDate());
            return false;
        }
        return true;
    }

    /**
     * 校验业务项目值。fieldKey 为 value（竖排，项目取自行）或业务项目编码（横排）
     */
    public static boolean checkValue(IFormView formView, ChangeData changeData, String value, String fieldKey) {
        // An empty value has nothing to check and passes.
        if (SWCStringUtils.isEmpty(value)) {
            return true;
        }
        DynamicObject row = changeData.getDataEntity();
        // The row's own item group comes first. An id of 0 means the row has none, and the bill
        // header's group is used.
        long groupId = row.getLong("bizitemgroup.id");
        if (groupId == 0L) {
            groupId = formView.getModel().getDataEntity().getLong("bizitemgroup.id");
        }
        DynamicObject bizItemGroup = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(groupId);
        // When the group, the matching group item or the item record cannot be found, the value
        // passes with no message.
        if (bizItemGroup == null) {
            return true;
        }
        long rowItemId = row.getLong("bizitem.id");
        DynamicObject groupItem = null;
        DynamicObjectCollection groupItems = bizItemGroup.getDynamicObjectCollection("entryentity");
        // In the vertical layout the row's item id picks the group item; in the horizontal layout
        // the column key matches the item number, ignoring case. The first match wins.
        for (DynamicObject item : groupItems) {
            if ("value".equals(fieldKey) ? item.getLong("bizitem.id") == rowItemId
                    : fieldKey.equalsIgnoreCase(item.getString("bizitem.number"))) {
                groupItem = item;
                break;
            }
        }
        if (groupItem == null) {
            return true;
        }
        DynamicObject bizItem = HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.queryOne(
                "id,datatype,scalelimit,isminvalnull,ismaxvalnull,minvalue,maxvalue,earliestdate,lastdate",
                new QFilter[]{new QFilter("id", "=", groupItem.getLong("bizitem.id"))});
        if (bizItem == null) {
            return true;
        }
        // The row's currency is passed for the amount precision check; it may be null.
        String errorMsg = validateValue(value, bizItem, groupItem, row.getDynamicObject("currency"));
        if (errorMsg != null) {
            formView.showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 按数据类型校验值，返回错误信息，通过时返回 null
     */
    private static String validateValue(String value, DynamicObject bizItem, DynamicObject groupItem,
            DynamicObject currency) {
        String dataType = bizItem.getString("datatype.number");
        List<String> notMoneyTypes = Arrays.asList(DataGradeValueTypeEnum.DECIMAL.getCode(),
                DataGradeValueTypeEnum.INTEGER.getCode());
        // Amounts, decimals and integers all parse as BigDecimal, and text that does not parse
        // fails with the data type message.
        if (DataGradeValueTypeEnum.AMOUNT.getCode().equals(dataType) || notMoneyTypes.contains(dataType)) {
            BigDecimal number;
            try {
                number = new BigDecimal(value);
            } catch (NumberFormatException exception) {
                return ResManager.loadKDString("数据不符合业务项目“数据类型”要求。", "BizItemFilter_4", "swc-hpdi-business");
            }
            // 金额类不校验最大、最小值
            if (notMoneyTypes.contains(dataType)) {
                // The item bounds count only when their null flags are off. A group submit bound
                // narrows them: with item min 0 and submit min 5, the min is 5; with item max 100
                // and submit max 80, the max is 80, so 90 fails.
                BigDecimal minVal = bizItem.getBoolean("isminvalnull") ? null : bizItem.getBigDecimal("minvalue");
                BigDecimal maxVal = bizItem.getBoolean("ismaxvalnull") ? null : bizItem.getBigDecimal("maxvalue");
                BigDecimal submitMinValue = groupItem.getBigDecimal("submitminvalue");
                BigDecimal submitMaxValue = groupItem.getBigDecimal("submitmaxvalue");
                if (submitMinValue != null) {
                    minVal = minVal == null ? submitMinValue : submitMinValue.max(minVal);
                }
                if (submitMaxValue != null) {
                    maxVal = maxVal == null ? submitMaxValue : submitMaxValue.min(maxVal);
                }
                if ((minVal != null && number.compareTo(minVal) < 0) || (maxVal != null && number.compareTo(maxVal) > 0)) {
                    return ResManager.loadKDString("项目值应符合最小最大输入值要求。", "BizItemFilter_2", "swc-hpdi-business");
                }
            }
            // Trailing zeros are stripped first, so "50.2500" counts as 2 places and "100" as
            // scale -2.
            int valueScale = number.stripTrailingZeros().scale();
            if (DataGradeValueTypeEnum.DECIMAL.getCode().equals(dataType)) {
                String scaleLimit = bizItem.getString("scalelimit");
                // A decimal item with no scalelimit allows 10 places.
                int scale = SWCStringUtils.isEmpty(scaleLimit) ? 10 : Integer.parseInt(scaleLimit);
                if (valueScale > scale) {
                    return MessageFormat.format(ResManager.loadKDString("项目值小数位数需控制在“{0}”内。",
                            "BizItemFilter_9", "swc-hpdi-business"), scale);
                }
            } else if (DataGradeValueTypeEnum.AMOUNT.getCode().equals(dataType) && currency != null
                    && valueScale > currency.getInt("amtprecision")) {
                // Reached when an amount has more places than the row currency's amtprecision.
                // With no currency on the row, amounts pass this check.
                return MessageFormat.format(ResManager.loadKDString("项目值需控制在对应币种的币种精度范围内（{0}）。",
                        "BizItemFilter_15", "swc-hpdi-business"), currency.getInt("amtprecision"));
            } else if (DataGradeValueTypeEnum.INTEGER.getCode().equals(dataType) && valueScale > 0) {
                // "50.0" strips to scale 0 and passes as an integer; "50.5" has scale 1 and fails.
                return ResManager.loadKDString("数据不符合业务项目“数据类型”要求。", "BizItemFilter_4", "swc-hpdi-business");
            }
        } else if (DataGradeValueTypeEnum.DATE.getCode().equals(dataType)) {
            // A date that matches neither accepted pattern fails with the data type message.
            Date valueDate = parseDate(value);
            if (valueDate == null) {
                return ResManager.loadKDString("数据不符合业务项目“数据类型”要求。", "BizItemFilter_4", "swc-hpdi-business");
            }
            // 最早日期取两者中更大者，最晚日期取两者中更小者
            Date minDate = BizDataHelper.getMaxDate(bizItem.getDate("earliestdate"), groupItem.getDate("submitstartdate"));
            Date maxDate = BizDataHelper.getMinDate(bizItem.getDate("lastdate"), groupItem.getDate("submitenddate"));
            // A null bound leaves that side open.
            if ((minDate != null && valueDate.before(minDate)) || (maxDate != null && valueDate.after(maxDate))) {
                return ResManager.loadKDString("项目值应符合最早最晚日期要求。", "BizItemFilter_3", "swc-hpdi-business");
            }
        } else if (DataGradeValueTypeEnum.TEXT.getCode().equals(dataType)
                && value.length() > groupItem.getInt("bizitem.datalength")) {
            // Text length is counted in Java chars and checked against the data length of the
            // group item's item.
            return ResManager.loadKDString("项目超过数据长度。", "BizItemFilter_5", "swc-hpdi-business");
        }
        // Values that pass, and data types not handled above, return null, which checkValue treats
        // as valid.
        return null;
    }

    private static Date parseDate(String value) {
        // The dash pattern is tried before the slash pattern. Any parse exception moves on to the
        // next pattern, and when both fail the result is null.
        for (String pattern : new String[]{"yyyy-MM-dd", "yyyy/MM/dd"}) {
            try {
                return SWCDateTimeUtils.parseDate(value, pattern);
            } catch (Exception exception) {
                // try the next pattern
            }
        }
        return null;
    }
}
