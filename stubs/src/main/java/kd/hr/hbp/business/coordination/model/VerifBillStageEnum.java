// Stand-in for the HR base's coordination stages at which verification bills are handed to the scene's service before a save.
package kd.hr.hbp.business.coordination.model;

public enum VerifBillStageEnum {
    AFTER_CREATE,
    AFTER_STRATEGY_EXECUTE
}
