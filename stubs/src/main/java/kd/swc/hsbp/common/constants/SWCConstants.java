// Stand-in for the payroll base's SWCConstants: the payroll database route.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public final class SWCConstants {
    public static final DBRoute SWC_ROUETE = new DBRoute("swc");

    private SWCConstants() {
    }
}
