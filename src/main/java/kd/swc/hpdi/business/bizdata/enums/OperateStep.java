/*
 * Operation steps, stored as hpdi_bizdataerrorlog.operatestage and passed to transSalary as the
 * operate type.
 */
package kd.swc.hpdi.business.bizdata.enums;

/**
 * 操作环节
 */
public enum OperateStep {
    /**
     * 提交
     */
    SUBMIT("1"),
    /**
     * 手工推送算薪
     */
    HAND_TRANS_SALARYA("2"),
    /**
     * 自动推送算薪
     */
    AUTO_TRANS_SALARY("3");

    private final String code;

    OperateStep(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
