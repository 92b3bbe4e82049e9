// Stand-in for the HR base's deal results of a coordination verification bill (its dealresult values; a coordinated
// object's beforeGenerate answers one per change record).
package kd.hr.hbp.business.coordination.model;

public enum VerifBillDealResultEnum {
    PENDING("0"),
    NO_NEED("9");

    private final String value;

    VerifBillDealResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
