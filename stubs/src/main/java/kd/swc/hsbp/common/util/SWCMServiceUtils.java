// Stand-in for the payroll base's SWCMServiceUtils: remote calls to other apps' services, run through standin.Remote.
package kd.swc.hsbp.common.util;

import standin.Remote;

public class SWCMServiceUtils {

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return Remote.invoke(app, service, method, args);
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return Remote.invoke(app, service, method, args);
    }
}
