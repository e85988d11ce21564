package com.melrerel.common.task.event;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class Event {
    private final String message;
    private final Object data;

    /**
     * The one-argument form leaves data null, so listeners must accept a null payload.
     */
    public Event(String message) {
        this(message, null);
    }

    public Event(String message, Object data) {
        this.message = message;
        this.data = data;
    }
}
