// Stand-in for the payroll base's SWCShowType: data-type storage types (hsbs_datatype.storagetype).
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"), NUM("num"), DATE("date"), AMOUNT("amount");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
