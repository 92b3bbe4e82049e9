// Stand-in for the HR base's HRMessageConsumer: a queue consumer; standin.Host delivers each message of the bound
// queue to a new instance.
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;

public abstract class HRMessageConsumer {
    public abstract void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
