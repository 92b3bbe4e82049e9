// Stand-in for the HR base's HRMServiceHelper: a business-service call to another app, run through standin.Remote.
package kd.hr.hbp.business.servicehelper;

import standin.Remote;

public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Remote.invoke(appId, serviceName, methodName, params);
    }
}
