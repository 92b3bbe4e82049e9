// Stand-in for the platform's KDBizEvent: a raised business event (its id).
package kd.bos.bec.model;

public class KDBizEvent {
    private final long eventId;

    public KDBizEvent(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }
}
