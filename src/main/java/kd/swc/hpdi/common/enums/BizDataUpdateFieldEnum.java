/*
 * Fields that a business-data operation log records as updated, each constant carrying the field
 * key returned by getCode.
 */
package kd.swc.hpdi.common.enums;

/**
 * 业务数据操作日志：更新字段
 */
public enum BizDataUpdateFieldEnum {
    /**
     * 业务数据状态
     */
    FIELD_BIZDATASTATUS("bizdatastatus"),
    /**
     * 失效日期
     */
    FIELD_EXPIRYDATE("expirydate");

    private final String code;

    BizDataUpdateFieldEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
