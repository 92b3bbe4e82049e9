/*
 * Transfer-to-salary statuses of a bill (hpdi_bizdatabill.transsalarystatus): "ALL_" when every
 * entry has the same status, "SUB_" for a mix, and three intermediate statuses while an operation
 * runs.
 */
package kd.swc.hpdi.common.constants;

/**
 * 业务数据单推送算薪状态
 */
public enum BizDataTransSalaryStatusEnum {
    ALL_TO_BE_PUSH("1"),
    ALL_PUSHED("2"),
    ALL_PUSHED_FAIL("3"),
    ALL_ABANDON("4"),
    ALL_HSAS_REJECT("5"),
    ALL_ROLLBACK("6"),
    ALL_HSAS_ABANDON("7"),
    SUB_TO_BE_PUSH("8"),
    SUB_PUSHED_FAIL("9"),
    SUB_HSAS_REJECT("10"),
    SUB_ROLLBACK("11"),
    SUB_ABANDON("12"),
    SUB_HSAS_ABANDON("13"),
    /** 推送算薪中 */
    PUSHING_SALARY("14"),
    /** 撤回中 */
    ROLLING_BACK("15"),
    /** 作废中 */
    ABANDONING("16");

    private final String code;

    BizDataTransSalaryStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
