// Stand-in for the platform's MessageAcker: acknowledges a delivered message (the stand-in queue needs no ack).
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
