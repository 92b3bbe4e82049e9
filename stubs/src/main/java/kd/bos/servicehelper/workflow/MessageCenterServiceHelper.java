// Stand-in for the platform's MessageCenterServiceHelper: sent notices are kept in memory and can be read back;
// cleared by standin.Host.reset().
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final List<MessageInfo> SENT = new ArrayList<>();

    private MessageCenterServiceHelper() {
    }

    /** Sends the notice; returns its number in the sent list (1-based). */
    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        LOGGER.info("message to users {}: {} / {}", message.getUserIds(), message.getTitle(), message.getContent());
        return (long) SENT.size();
    }

    /** Stand-in plumbing: the notices sent since the last reset. */
    public static synchronized List<MessageInfo> sent() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }
}
