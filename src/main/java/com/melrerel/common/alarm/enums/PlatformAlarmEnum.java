/*
 * Defines backend alarm codes, each with a grade, a Chinese detail and the server module that
 * raises it, grouped in source under common, lothar, rattletrap and paladin. A static block runs
 * once, after every constant exists, and indexes all of them by code into two maps. Callers can
 * then get a grade or detail from a code string alone. Grades used here are 1, 2 and 3.
 */
package com.melrerel.common.alarm.enums;

import lombok.Getter;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 后端报警码定义
 */

public enum PlatformAlarmEnum {
    // 通用模块
    LS0001("LS0001", 3, "服务未注册", "common"),

    LS0002("LS0002", 3, "同步区域信息失败", "common"),

    LS0003("LS0003", 3, "同步配置参数失败", "common"),

    LS0004("LS0004", 3, "同步载具信息失败", "common"),

    LS0005("LS0005", 3, "同步地图点位信息失败", "common"),

    LS0006("LS0006", 3, "同步地图信息失败", "common"),

    LS0007("LS0007", 3, "获取机器人配置信息失败", "common"),

    LS0008("LS0008", 3, "同步mapCooZ失败", "common"),

    LS0009("LS0009", 3, "同步设备配置信息失败", "common"),

    LS0010("LS0010", 3, "influxdb连接失败", "common"),

    LS0011("LS0011", 3, "同步paladin信息失败", "common"),

    LS0012("LS0012", 3, "MQTT连接丢失", "common"),

    // lothar模块;
   PA0031("PA0031",3,"托盘码不匹配","lothar"),
   /**
    * PA0031 to PA0033 carry a PA code but server lothar, and PA0030 below has server rattletrap,
    * so the code prefix does not tell the server; read getServer().
    */
   PA0032("PA0032",3,"申请进入超时","lothar"),
   PA0033("PA0033",3,"回传上层系统超时","lothar"),

    // rattletrap模块
    PA0030("PA0030", 3, "设备离线", "rattletrap"),

    RD0001("RD0001", 3, "设备活动回传lothar失败", "rattletrap"),

    RD0002("RD0002", 3, "设备指令长时间未响应", "rattletrap"),

    RD0003("RD0003", 3, "设备活动推送mqtt失败", "rattletrap"),

    RD0004("RD0004", 3, "未接收到设备状态", "rattletrap"),

    /**
     * RD0005 is the only constant with grade 1.
     */
    RD0005("RD0005", 1, "设备注册失败", "rattletrap"),

    RD0006("RD0006", 2, "无效的设备活动类型", "rattletrap"),

    RD0007("RD0007", 3, "应答设备活动异常", "rattletrap"),

    RD0008("RD0008", 3, "接收设备活动异常", "rattletrap"),

    RD0009("RD0009", 3, "接收设备状态异常", "rattletrap"),

    RD0010("RD0010", 3, "设备配置不存在", "rattletrap"),

    RD0011("RD0011", 3, "读取设备状态失败", "rattletrap"),

    RD0012("RD0012", 3, "取货时间异常过短", "rattletrap"),

    RD0013("RD0013", 3, "放货时间异常过短", "rattletrap"),

    RD0014("RD0014", 3, "取货超时", "rattletrap"),

    RD0015("RD0015", 3, "放货超时", "rattletrap"),

    RD0016("RD0016", 3, "扫托盘码超时", "rattletrap"),

    RD0017("RD0017", 3, "设备活动执行超时", "rattletrap"),

    RD0018("RD0018", 3, "执行设备流程异常", "rattletrap"),

    /**
     * Codes jump from RD0018 to RD0100, so they are not contiguous and cannot be produced by
     * counting.
     */
    RD0100("RD0100", 3, "处理设备流程异常", "rattletrap"),

    RD0101("RD0101", 3, "处理设备活动异常", "rattletrap"),

    RD0102("RD0102", 3, "处理处于回传状态的设备活动异常", "rattletrap"),

    RD0103("RD0103", 3, "更新通信角色为客户端的设备状态异常", "rattletrap"),

    RD0104("RD0104", 3, "监控推送设备状态异常", "rattletrap"),

    RD0105("RD0105", 3, "推送设备状态到influxdb异常", "rattletrap"),

    // rattletrap通信模块
    RA0001("RA0001", 3, "UDP服务启动失败", "rattletrap"),

    RA0002("RA0002", 3, "监控服务启动失败", "rattletrap"),

    RA0003("RA0003", 3, "TCP服务启动失败", "rattletrap"),

    RA0004("RA0004", 2, "未知通信角色类型", "rattletrap"),

    RA0005("RA0005", 2, "未知通信协议类型", "rattletrap"),

    RA0006("RA0006", 2, "未知数据格式转换类型", "rattletrap"),

    RA0007("RA0007", 2, "paladin信息为空", "rattletrap"),

    RA0008("RA0008", 2, "UDP服务数据接收异常", "rattletrap"),

    RA0009("RA0009", 3, "初始化客户端失败", "rattletrap"),

    RA0010("RA0010", 3, "初始化rabbitmq消息队列失败", "rattletrap"),

    RA0011("RA0011", 2, "未知的http请求方法", "rattletrap"),

    RA0012("RA0012", 2, "关闭客户端异常", "rattletrap"),

    // Paladin paladin start
    PA0001("PA0001", 3, "区域参数缺失", "paladin"),

    PA0002("PA0002", 3, "创建slammap文件夹失败", "paladin"),

    PA0003("PA0003", 3, "获取新任务失败", "paladin"),

    PA0004("PA0004", 3, "获取正在执行的任务失败", "paladin"),

    PA0005("PA0005", 3, "回传任务失败", "paladin"),

    PA0006("PA0006", 2, "设备活动异步确认超时", "paladin"),

    PA0007("PA0007", 3, "等待上层继续任务超时", "paladin"),

    PA0008("PA0008", 3, "merlin初始化失败", "paladin"),

    PA0009("PA0009", 3, "merlin更新参数失败", "paladin"),

    PA0010("PA0010", 3, "区域模式为空", "paladin"),

    PA0011("PA0011", 3, "处理merlin指令异常", "paladin"),

    /**
     * This semicolon ends the constant list; new codes go above it so the static block indexes
     * them.
     */
    PA0012("PA0012", 3, "创建设备活动异常", "paladin");
    // Paladin paladin end

    @Getter
    private String code;
    /**
     * Boxed Integer. For an unknown code CODE_AND_GRADE_MAP returns null, and unboxing that into
     * an int throws NullPointerException.
     */
    @Getter
    private Integer grade;
    @Getter
    private String detail;
    /**
     * Module name; the constants here use common, lothar, rattletrap or paladin.
     */
    @Getter
    private String server;
    /**
     * Keyed by code. Each code here equals its constant's name and all 64 are distinct, so each
     * map holds 64 entries; a repeated code would keep only the later constant's value.
     */
    public static final Map<String, Integer> CODE_AND_GRADE_MAP = new HashMap<>();
    public static final Map<String, String> CODE_AND_DETAIL_MAP = new HashMap<>();

    /**
     * No constant uses this constructor; it would leave code, grade, detail and server null.
     */
    PlatformAlarmEnum() {}

    /**
     * Arguments go in the order code, grade, detail, server.
     */
    PlatformAlarmEnum(String code, Integer grade, String detail, String server) {
        this.code = code;
        this.grade = grade;
        this.detail = detail;
        this.server = server;
    }

    static {
        // Enum static blocks run after all constants are constructed, so values() here returns
        // every constant with its fields already set.
        for (PlatformAlarmEnum platformAlarmEnum : PlatformAlarmEnum.values()) {
            // For example, "RD0006" maps to grade 2 and "LS0001" to grade 3.
            CODE_AND_GRADE_MAP.put(platformAlarmEnum.getCode(), platformAlarmEnum.getGrade());
        }

        for (PlatformAlarmEnum platformAlarmEnum : PlatformAlarmEnum.values()) {
            // For example, "LS0012" maps to "MQTT连接丢失".
            CODE_AND_DETAIL_MAP.put(platformAlarmEnum.getCode(), platformAlarmEnum.getDetail());
        }
    }
}
