// Stand-in for the payroll base's BizDataStatusEnum: the status codes of stored business data (bizdatastatus),
// as the module's code compares them ("1" to be pushed ... "9" rolling back, "10" abandoning); the texts are
// the stand-in's own.
package kd.swc.hsbp.common.enums;

public enum BizDataStatusEnum {
    TO_BE_PUSH_SALARY("1", "待推送算薪"),
    PUSHING_SALARY("2", "推送算薪中"),
    PUSHED_SALARY("3", "已推送算薪"),
    PUSHED_SALARY_FAIL("4", "推送算薪失败"),
    DISABLED("5", "已废弃"),
    SALARY_REJECT("6", "算薪驳回"),
    WITHDRAWN("7", "已撤回"),
    HSAS_DISABLED("8", "算薪废弃"),
    ROLLING_BACK("9", "撤回中"),
    ABANDONING("10", "废弃中");

    private final String code;
    private final String desc;

    BizDataStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The description of that code, or null. */
    public static String getDesc(String code) {
        for (BizDataStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e.desc;
            }
        }
        return null;
    }
}
