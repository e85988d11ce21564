package com.melrerel.common.middleware.googledapper.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * dapper 注解: 事件名称 + 时间戳(毫秒)
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TuskDapperAnnotation {
    private String name;
    private Long time;
}
