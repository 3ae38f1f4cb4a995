/*
 * Stand-in for the gateway toolkit's ItemMapperEvent: an item that a mapper made.
 */
package com.mks.gateway.mapper;

public class ItemMapperEvent {

    public enum EventType { CREATED }

    private final String id;
    private final EventType eventType;

    public ItemMapperEvent(String id, EventType eventType) {
        this.id = id;
        this.eventType = eventType;
    }

    public String getId() {
        return id;
    }

    public EventType getEventType() {
        return eventType;
    }
}
