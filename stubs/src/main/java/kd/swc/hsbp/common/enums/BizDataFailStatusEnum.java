// Stand-in for the payroll base's BizDataFailStatusEnum: error codes answered by the payroll app; the texts
// are the stand-in's own, after the module's uses of each code.
package kd.swc.hsbp.common.enums;

public enum BizDataFailStatusEnum {
    FAILSTATUS_0("0", "参数错误。"),
    FAILSTATUS_4004("4004", "业务项目不能为空。"),
    FAILSTATUS_4007("4007", "业务数据识别号不能为空。"),
    FAILSTATUS_1032("1032", "未匹配到薪资档案。"),
    FAILSTATUS_1033("1033", "匹配到多个薪资档案。"),
    FAILSTATUS_1039("1039", "业务数据校验失败。"),
    FAILSTATUS_2021("2021", "业务数据更新失败。");

    private final String code;
    private final String desc;

    BizDataFailStatusEnum(String code, String desc) {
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
        for (BizDataFailStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e.desc;
            }
        }
        return null;
    }
}
