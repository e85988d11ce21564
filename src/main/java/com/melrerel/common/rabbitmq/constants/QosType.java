package com.melrerel.common.rabbitmq.constants;

/**
 * MQTT 消息服务质量等级
 */
public enum QosType {
    /**
     * 至多一次
     */
    MOST_ONCE(0);

    /**
     * The numeric level: 0 for MOST_ONCE.
     */
    private int type;

    QosType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
