/*
 * Bill data statuses (hpdi_bizdatabill.datastatus) written when a bill's submission ends. The bill
 * is "1" while ready for submission and "5" while submitting; the codes here follow those.
 */
package kd.swc.hpdi.business.bizdata.enums;

/**
 * 业务数据单提交结果状态
 */
public enum BizDataStatusEnum {
    /**
     * 全部呈现
     */
    ALL_PRESENT("2"),
    /**
     * 部分呈现
     */
    PART_PRESENT("3"),
    /**
     * 全部呈现失败
     */
    ALL_FAILED_PRESENT("4");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
