// Stand-in for the payroll base's BizDataOperateEnum: operation types written to the operate log.
package kd.swc.hsbp.common.enums;

public enum BizDataOperateEnum {
    OPERATE_ROLLBACK_ADD("rollback_add"),
    OPERATE_ROLLBACK_UPDATE("rollback_update");

    private final String code;

    BizDataOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
