// Stand-in for the platform's internationalisation service (IInteService): the system time zone, a stand-in row of
// inte_timezone when one is seeded, else the JVM's zone.
package standin.remote;

import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class InteService implements IInteService {

    @Override
    public DynamicObject getSysTimezone() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("inte_timezone");
        DynamicObject zone = helper.queryOne("id, number, name", new QFilter[0]);
        if (zone == null) {
            zone = helper.generateEmptyDynamicObject();
            zone.set("number", TimeZone.getDefault().getID());
            zone.set("name", TimeZone.getDefault().getDisplayName());
        }
        return zone;
    }
}
