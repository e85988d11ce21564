/*
 * Runs the registered filters in the order they were added and stops at the first one that returns
 * false, reporting the processed status. If every filter returns true, including when none were
 * added, it reports continue. Because the chain is itself a filter, it can sit inside another
 * chain.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AcceptDeviceInfoFilterChain implements AcceptDeviceInfoFilter {
    private List<AcceptDeviceInfoFilter> filters = new ArrayList<>();

    /**
     * Returns the chain itself so registrations can be written as one chained expression. The
     * order of add calls is the order of evaluation.
     */
    public AcceptDeviceInfoFilterChain add(AcceptDeviceInfoFilter filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        for (AcceptDeviceInfoFilter filter : filters) {
            if (!filter.doFilter(ctx, jsonObject, sender)) {
                return FilterProcessingStatusEnum.PROCESSED.getStatus();
            }
        }
        return FilterProcessingStatusEnum.CONTINUE.getStatus();
    }
}
