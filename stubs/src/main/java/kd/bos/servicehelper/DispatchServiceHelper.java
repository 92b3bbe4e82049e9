// Stand-in for the platform's DispatchServiceHelper: a business-service call to another app, run through standin.Remote.
package kd.bos.servicehelper;

import standin.Remote;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Remote.invoke(appId, serviceName, methodName, params);
    }
}
