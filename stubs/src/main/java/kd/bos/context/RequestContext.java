// Stand-in for the platform's RequestContext: one current context (user id, trace id); the user can be set.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    /** Stand-in plumbing: a fresh context (user 0), used by standin.Host.reset(). */
    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
