// Stand-in for the platform's remote service dispatch: a call to (app, service, method) runs the method of the
// one stand-in class of that service in package standin.remote, in this process, on the stand-in data.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.remote.CoordObjectService;
import standin.remote.HrpiDepempService;
import standin.remote.HrpiPersonSyncService;
import standin.remote.HsasBizDataService;
import standin.remote.HsasService;
import standin.remote.HsbsBizDataCodeService;
import standin.remote.HsbsEmployeeService;
import standin.remote.HsbsService;
import standin.remote.InteService;
import standin.remote.PcsCostCfgService;

public final class Remote {

    private static final Map<String, Class<?>> SERVICES = Map.of(
            "hsas/IBizDataService", HsasBizDataService.class,
            "hsas/IHSASService", HsasService.class,
            "hsbs/IHSBSService", HsbsService.class,
            "hsbs/IHSBSBizDataCodeService", HsbsBizDataCodeService.class,
            "hsbs/IEmployeeService", HsbsEmployeeService.class,
            "pcs/IPCSCostCfgService", PcsCostCfgService.class,
            "hrpi/IHRPIPersonSyncService", HrpiPersonSyncService.class,
            "hrpi/IHRPIDepempService", HrpiDepempService.class,
            "inte/IInteService", InteService.class);

    private Remote() {
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        Object target = target(app, service);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(target, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("No method " + method + " on remote service " + app + "/" + service);
    }

    /** A registered service, else the coordination service a coordinated object of that app names. */
    private static Object target(String app, String service) {
        Class<?> cls = SERVICES.get(app + "/" + service);
        try {
            if (cls != null) {
                return cls.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
        DynamicObject[] objects = new SWCDataServiceHelper("hrcs_coordbizobject").query("id, number, bizapp, coordservice",
                new QFilter[]{new QFilter("coordservice", "=", service)});
        for (DynamicObject object : objects) {
            if (app.equalsIgnoreCase(object.getString("bizapp.number"))) {
                return new CoordObjectService(object);
            }
        }
        throw new KDBizException("No remote service " + app + "/" + service);
    }
}
