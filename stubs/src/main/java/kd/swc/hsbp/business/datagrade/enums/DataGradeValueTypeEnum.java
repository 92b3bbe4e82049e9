// Stand-in for the payroll base's DataGradeValueTypeEnum: data-type numbers (hsbs_datatype.number); the
// integer code is the stand-in's own choice.
package kd.swc.hsbp.business.datagrade.enums;

public enum DataGradeValueTypeEnum {
    DECIMAL("1010_S"), AMOUNT("1020_S"), TEXT("1030_S"), INTEGER("1040_S"), DATE("1050_S");

    private final String code;

    DataGradeValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
