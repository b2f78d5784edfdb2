package com.evririo.lockscreen.controller;

/**
 * Indicator of missed events, such as missed calls and unread messages.
 */
public interface IMissedEventsIndicator {

    /**
     * The kind of a missed event.
     */
    enum EventType {
        None,
        Call,
        Sms
    }
}
