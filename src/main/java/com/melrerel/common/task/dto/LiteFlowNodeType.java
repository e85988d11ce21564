package com.melrerel.common.task.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 流程节点类型
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LiteFlowNodeType {
    /**
     * Plain holder; key, i18n and shape are unvalidated and may be null.
     */
    private String key;
    private String i18n;
    private String shape;
}
