/*
 * Defines the presentation error codes that the filters write under the response key
 * key_present_error_msg. Each constant carries a fixed numeric string from "1" to "9".
 */
package kd.swc.hpdi.business.bizdata.enums;

/**
 * 呈现的错误类型枚举
 */
public enum PresentErrorEnum {
    /**
     * 超出数据填报时间
     */
    OUT_INPUT_TIME("1"),
    /**
     * 不在任何薪资期间内
     */
    NOT_IN_PERIOD("2"),
    /**
     * 未通过
     */
    NOT_PASS("3"),
    /**
     * 未匹配到薪酬核算结果
     */
    NOT_MATCH_SALARY("4"),
    /**
     * 匹配到多个薪酬核算结果
     */
    MATCH_MORE_SALARY("5"),
    /**
     * 其他错误
     */
    OTHER("6"),

    /**
     * 薪酬核算结果匹配失败
     */
    MATCH_SALARY_FAIL("7"),

    /**
     * 不在薪资期间内（时间窗口内）
     */
    TRANSALARY_NOT_IN_PERIOD("8"),

    /**
     * 分组匹配失败
     */
    MATCH_GRP_FAIL("9");

    public String getCode() {
        return this.code;
    }

    /**
     * Set once by the constructor. The empty-string initializer is always replaced.
     */
    private String code = "";

    PresentErrorEnum(String code) {
        this.code = code;
    }

}
