/*
 * Maps AGV roller states to numeric codes and messages, and derives a roller code from a task
 * action and its status. Both completed states share code 0 and the IDLE message, so a finished
 * pick or drop reports as idle.
 */
package com.melrerel.rattletrap.device.enums;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;

import java.util.HashMap;
import java.util.Map;

public enum AgvRollerStatEnum {

    IDLE(0, "空闲"),
    DROP_RUNNING(1, "drop运行中"),
    DROP_COMPLETE(0, "空闲"),
    PICK_RUNNING(3, "pick运行中"),
    PICK_COMPLETE(0, "空闲"),
    DROP_TIMEOUT(5, "drop超时"),
    PICK_TIMEOUT(6, "pick超时"),
    ;

    private int type;

    private String msg;

    /**
     * Filled once in the static block. IDLE, DROP_COMPLETE and PICK_COMPLETE all put key 0 with
     * the same message, so the map holds five keys: 0, 1, 3, 5 and 6.
     */
    public static final Map<Integer, String> STAT_MAP = new HashMap<>();

    static {

        for (AgvRollerStatEnum value : AgvRollerStatEnum.values()) {
            STAT_MAP.put(value.getType(), value.getMsg());
        }

    }

    /**
     * Accepts only ROLLER-PICK and ROLLER-DROP, mapping executing to that action's running code
     * and completed to 0. Any other action throws at once, and a known action with any other
     * status falls through to the second exception. The timeout codes are never returned here.
     * Example: ROLLER-DROP with the executing status returns 1.
     */
    public static int getRollerStatByActionAndStatus(String action, String status) throws Exception {
        if (StringUtil.isEquals("ROLLER-PICK", action)) {
            if (StringUtil.isEquals(TaskStatusLegoEnum.EXECUTING.getStatus(), status)) {
                return PICK_RUNNING.getType();
            }
            if (StringUtil.isEquals(TaskStatusLegoEnum.COMPLETED.getStatus(), status)) {
                return PICK_COMPLETE.getType();
            }
        } else if (StringUtil.isEquals("ROLLER-DROP", action)) {
            if (StringUtil.isEquals(TaskStatusLegoEnum.EXECUTING.getStatus(), status)) {
                return DROP_RUNNING.getType();
            }
            if (StringUtil.isEquals(TaskStatusLegoEnum.COMPLETED.getStatus(), status)) {
                return DROP_COMPLETE.getType();
            }
        } else {
            String msg = String.format("action=%s mismatch", action);
            throw new Exception(msg);
        }
        String msg = String.format("action=%s stat=%s mismatch", action, status);
        throw new Exception(msg);
    }

    public int getType() {
        return this.type;
    }

    public String getMsg() {
        return this.msg;
    }

    AgvRollerStatEnum() {
    }

    AgvRollerStatEnum(final int type, final String msg) {
        this.type = type;
        this.msg = msg;
    }

}
