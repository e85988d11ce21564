/*
 * Tells a filter chain whether to go on: CONTINUE carries true and PROCESSED carries false, read
 * through getStatus.
 */
package com.melrerel.common.task.enums;

/**
 * @Description: 过滤器之间消息流转状态枚举
 */
public enum FilterProcessingStatusEnum {
    CONTINUE(true),
    PROCESSED(false);

    private Boolean status;

    public Boolean getStatus() {
        return status;
    }

    FilterProcessingStatusEnum() {
    }

    FilterProcessingStatusEnum(Boolean status) {
        this.status = status;
    }
}
