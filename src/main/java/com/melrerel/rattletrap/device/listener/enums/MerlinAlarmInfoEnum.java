/*
 * Catalogues vehicle alarm codes, each with a Chinese and an English description, and builds a
 * static lookup from code to English text. Every constant passes its own name as its code, so the
 * code string and the constant name match. The map is filled once, in the static block. Java
 * builds all enum constants first and then runs static initialisers in textual order, so the empty
 * map exists and every constant is ready before the loop runs.
 */
package com.melrerel.rattletrap.device.listener.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Merlin车辆告警信息
 */
public enum MerlinAlarmInfoEnum {

    PM0001("PM0001", "空间被挡住", "Space blocked"),
    PM0002("PM0002", "等待区域可行", "Regional feasibility waiting for platform reply"),
    PM0003("PM0003", "机器人出界", "Not on the code, out of bounds"),
    PM0004("PM0004", "规划路径失败：无路径", "No path"),
    PM0005("PM0005", "不在路径上", "Not on path"),
    PM0006("PM0006", "等待区域准入", "Waiting area access"),
    PM0007("PM0007", "不在规划路径上", "Not on the planned path"),
    PM0009("PM0009", "等待其他车做掏箱任务", "Waiting for other vehicles to unload"),
    PM0010("PM0010", "前方有托盘，无法通行", "Pallet ahead, impassable"),
    PM0050("PM0050", "无任务托盘传感器被触发", "No task tray sensor triggered"),
    PM0060("PM0060", "离线/异常/急停，等待恢复", "Offline/abnormal/emergency stop, waiting for recovery"),
    PM0061("PM0061", "原地暂停中，等待恢复", "Stationary pause, waiting for recovery"),
    PM0101("PM0101", "实时避让中", "Real-time obstacle avoidance in progress"),
    PM0200("PM0200", "有任务避让中", "Task-related obstacle avoidance in progress"),
    PM0204("PM0204", "无任务避让中", "No-task obstacle avoidance in progress"),
    PM0205("PM0205", "关联点空间不可行", "Infeasible associated point space"),
    PM0206("PM0206", "起点在储位，无法下发指令", "Starting point inside storage, unable to send command"),
    PM0300("PM0300", "指令斜线", "Diagonal road command"),
    PM0301("PM0301", "动作序列不合理", "Action sequence is unreasonable"),
    PM4000002("PM4000002", "规划失败：机器人需转至规范角度", "The angle is askew, and you need to become a regular"),
    PM4000003("PM4000003", "规划失败：机器人需转至水平角度", "The angle direction is unreasonable and needs to be turned to horizontal"),
    PM4000004("PM4000004", "规划失败：机器人需转至竖直角度", "The angle direction is unreasonable and needs to be turned to vertical"),
    PM4000005("PM4000005", "规划失败：机器人需推至合理点位", "The robot position is incorrect. It is necessary to move the robot to a safe position (located in the tray area and charging area)"),
    PM4000006("PM4000006", "规划失败：机器人需推至道路区", "Need to move the robot to the road area in the map"),
    PM4000007("PM4000007", "规划失败：任务终点位姿不合理", "Need to check the map endpoint location and task Angle"),
    PM1001101("PM1001101", "机器人位置跳变", "Robot position jump"),
    PM1001301("PM1001301", "机器人指令回退", "Robot command rollback");

    private String code;
    private String ch;
    private String en;

    public String getCode() {
        return code;
    }

    public String getCh() {
        return ch;
    }

    public String getEn() {
        return en;
    }

    MerlinAlarmInfoEnum(String code, String ch, String en) {
        this.code = code;
        this.ch = ch;
        this.en = en;
    }

    /**
     * The no-argument constructor leaves code, ch and en null, and no constant uses it.
     */
    MerlinAlarmInfoEnum() {
    }

    /**
     * Keyed by code, with the English text as the value. For example, get("PM0004") yields "No
     * path", and an unknown code yields null.
     */
    public static final Map<String, String> MERLIN_ALARM_EN_MAP = new HashMap<>();

    static {
        MerlinAlarmInfoEnum[] merlinAlarmInfoEnums = values();
        for (MerlinAlarmInfoEnum merlinAlarmInfoEnum : merlinAlarmInfoEnums) {
            // put overwrites, so if two constants shared a code, only the later declared one's
            // English text would stay in the map.
            MERLIN_ALARM_EN_MAP.put(merlinAlarmInfoEnum.getCode(), merlinAlarmInfoEnum.getEn());
        }
    }

}
