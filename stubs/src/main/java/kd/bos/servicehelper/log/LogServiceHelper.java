// Stand-in for the platform's LogServiceHelper: operation logs are kept in memory and can be read back;
// cleared by standin.Host.reset().
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public final class LogServiceHelper {
    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    private LogServiceHelper() {
    }

    public static synchronized void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }

    /** Stand-in plumbing: the logs added since the last reset. */
    public static synchronized List<AppLogInfo> logs() {
        return new ArrayList<>(LOGS);
    }

    public static synchronized void clear() {
        LOGS.clear();
    }
}
