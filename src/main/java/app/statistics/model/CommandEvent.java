package app.statistics.model;

/**
 * What ObserverHub hands to its observers: the event type (a Constants value such as
 * DIRECTLINK_FORE) and an optional payload.
 */
public class CommandEvent {
    private String eventType;
    /**
     * No setter here, so a CommandEvent built in code leaves payload null.
     */
    private String payload;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getPayload() {
        return payload;
    }
}
