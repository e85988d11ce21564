package com.melrerel.rattletrap.protocol.ws;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * WebSocket响应: 原请求及查询到的设备状态
 */
@Data
@NoArgsConstructor
public class WebSocketVo {

    private String request;

    /**
     * Sent back with the request text so each reply can be matched to its query.
     */
    private Map map;

    public WebSocketVo(String request) {
        this.request = request;
    }
}
