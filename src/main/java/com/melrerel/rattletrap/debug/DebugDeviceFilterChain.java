/*
 * Composite filter: add appends filters, and doFilter runs them in insertion order, returning
 * PROCESSED at the first filter that answers false and CONTINUE once all have passed, including
 * when the chain is empty.
 */
package com.melrerel.rattletrap.debug;

import com.melrerel.common.task.enums.FilterProcessingStatusEnum;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DebugDeviceFilterChain implements DebugDeviceFilter {

    private List<DebugDeviceFilter> filters = new ArrayList<>();

    /**
     * Returns this so several add calls can be chained when the order of filters is built up.
     */
    public DebugDeviceFilterChain add(DebugDeviceFilter filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public boolean doFilter(String type, String name) throws Exception {
        for (DebugDeviceFilter filter : filters) {
            if (!filter.doFilter(type, name)) {
                return FilterProcessingStatusEnum.PROCESSED.getStatus();
            }
        }

        return FilterProcessingStatusEnum.CONTINUE.getStatus();
    }
}
