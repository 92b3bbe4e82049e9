// Stand-in for the platform's KDBizEvent: a raised business event (id, event number, JSON payload).
package kd.bos.bec.model;

public class KDBizEvent {
    private final long eventId;
    private final String eventNumber;
    private final String source;

    public KDBizEvent(long eventId, String eventNumber, String source) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    /** The payload the event was raised with, as JSON text (or null). */
    public String getSource() {
        return source;
    }
}
