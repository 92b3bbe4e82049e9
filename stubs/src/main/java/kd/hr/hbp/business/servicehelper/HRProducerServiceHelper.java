// Stand-in for the HR base's HRProducerServiceHelper: publish queues the message in standin.Host, which delivers
// it to the consumer bound to the queue after the current call returns (Host.drain).
package kd.hr.hbp.business.servicehelper;

import standin.Host;

public final class HRProducerServiceHelper {
    private HRProducerServiceHelper() {
    }

    public static void publish(String region, String queue, Object message) {
        Host.publish(queue, message);
    }
}
