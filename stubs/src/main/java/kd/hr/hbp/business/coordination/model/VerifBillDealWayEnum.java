// Stand-in for the HR base's deal ways of a coordination verification bill (its dealway values).
package kd.hr.hbp.business.coordination.model;

public enum VerifBillDealWayEnum {
    AUTO_DEAL("1"),
    MANUAL_DEAL("2"),
    NO_NEED("9");

    private final String value;

    VerifBillDealWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
