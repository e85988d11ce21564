package com.melrerel.common.map.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 地图锚点字段描述
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MapAnchorField {
    /**
     * 字段key
     */
    private String key;

    /**
     * 备注
     */
    private String remark;

    /**
     * 范围 node - 点位字段 line - 边线字段 area - 区域字段
     */
    private String scope;

    /**
     * 字段类型
     */
    private String type;

    /**
     * 多语言字符串
     */
    private String i18n;

    /**
     * 默认值
     */
    private Object defValue;

    /**
     * 枚举模块
     */
    private String module;
}
