/*
 * A value object pairing an app name with an event type. It has a no-argument form of an empty
 * name with EventType.None and a toString for log output. It does not override equals or hashCode,
 * so two objects with the same fields are still distinct.
 */
package com.evririo.lockscreen.controller;

import com.evririo.lockscreen.controller.IMissedEventsIndicator.EventType;

public class MissedEvent {

    private EventType eventType;
    private String appName;

    public MissedEvent(String appName, EventType eventType) {
        this.appName = appName;
        this.eventType = eventType;
    }

    public MissedEvent() {
        appName = "";
        eventType = EventType.None;
    }

    @Override
    public String toString() {
        return MissedEvent.class.getSimpleName()+ " app: [ " + appName + " ] event: [ " + eventType + " ]";
    }
}
