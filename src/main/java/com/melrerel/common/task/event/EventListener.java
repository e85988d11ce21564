/*
 * Declares a single-method callback that receives an Event to handle.
 */
package com.melrerel.common.task.event;

public interface EventListener {
    void handleEvent(Event event);
}
