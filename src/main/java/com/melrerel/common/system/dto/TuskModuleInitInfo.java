package com.melrerel.common.system.dto;

import com.melrerel.common.middleware.googledapper.annotation.TuskLog;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模块初始化信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@TuskLog("[TUSK_MODULE_INIT_INFO]:")
public class TuskModuleInitInfo {
    /**
     * tusk服务id
     */
    @TuskLog("tuskServiceId")
    private Integer tuskServiceId;

    /**
     * 模块名称
     */
    @TuskLog("name")
    private String name;

    /**
     * 初始化结果码
     */
    @TuskLog("code")
    private Integer code;

    /**
     * 初始化结果信息
     */
    @TuskLog("msg")
    private String msg;

    /**
     * 时间
     */
    @TuskLog("time")
    private String time;
}
