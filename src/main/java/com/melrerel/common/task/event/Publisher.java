package com.melrerel.common.task.event;

import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件发布者, 按注册顺序通知监听器
 */
public class Publisher {
    private static final Logger log = LoggerFactory.getLogger(Publisher.class);

    /**
     * Copy-on-write lets listeners be added while a notification is iterating, without affecting
     * that pass.
     */
    private static final CopyOnWriteArrayList<EventListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener(EventListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void notifyListeners(Event event) {
        for (EventListener listener : LISTENERS) {
            // A failing listener is logged and skipped so the listeners after it still run.
            try {
                listener.handleEvent(event);
            } catch (Exception e) {
                log.error("[notifyListeners]: listener={} event={}", listener.getClass().getName(), event.getMessage(), e);
            }
        }
    }
}
