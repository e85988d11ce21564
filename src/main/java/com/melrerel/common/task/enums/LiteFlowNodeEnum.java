/*
 * Holds built-in flow nodes as Groovy scripts: each constant carries a numeric id from 1 to 7, a
 * node name, a Chinese comment, the type switch_script, the language groovy and the script text.
 * The first two scripts read srcJson from jsonParamContext, write a status field into targetJson
 * and end by returning the node name invalidNode. The elevator, map and completion scripts hand
 * _meta.requestData to deviceActivityContext or deviceChainContext. None of these context
 * variables is defined inside the scripts, so the script runner must supply them under exactly
 * these names.
 */
package com.melrerel.common.task.enums;

/**
 * @Description: 流程节点枚举
 */
public enum LiteFlowNodeEnum {

    /**
     * Branches are tested top to bottom, so agv_stat 130 takes the first branch and sets
     * merlin_stat 3, exactly 129 sets 8, 16 sets 4, each of 1, 2, 3 and 4 sets 2, 0 sets 0, 13
     * sets 5, and anything else, such as 7 or a negative value, falls through to 2; every branch
     * returns invalidNode.
     */
    MERLIN_DEVICE_STATUS(1L, "merlinDeviceStatus", "Merlin设备状态选择", "switch_script", "groovy", "def agv_stat = jsonParamContext.srcJson.get('agv_stat');\n" +
            "def targetJson = jsonParamContext.targetJson;\n" +
            "if (agv_stat > 129) {\n" +
            "targetJson.put('merlin_stat', 3);\n" +
            "return \"invalidNode\";\n" +
            "} else if (agv_stat == 129) {\n" +
            "targetJson.put('merlin_stat', 8);\n" +
            "return \"invalidNode\";\n" +
            "} else if (agv_stat == 16) {\n" +
            "targetJson.put('merlin_stat', 4);\n" +
            "return \"invalidNode\";\n" +
            "} else if (agv_stat == 1 || agv_stat == 2 || agv_stat == 3 || agv_stat == 4) {\n" +
            "targetJson.put('merlin_stat', 2);\n" +
            "return \"invalidNode\";\n" +
            "} else if (agv_stat == 0) {\n" +
            "targetJson.put('merlin_stat', 0);\n" +
            "return \"invalidNode\";\n" +
            "} else if (agv_stat == 13) {\n" +
            "targetJson.put('merlin_stat', 5);\n" +
            "return \"invalidNode\";\n" +
            "} else {\n" +
            "targetJson.put('merlin_stat', 2);\n" +
            "return \"invalidNode\";\n" +
            "}"
    ),
    /**
     * Only task_stat equal to 1 sets sts to COMPLETED; any other value, 0 or 2 alike, sets
     * EXECUTING, and both strings match task status names in TaskStatusHookEnum.
     */
    MERLIN_DEVICE_CMD(2L, "merlinDeviceCmd", "Merlin指令状态选择", "switch_script", "groovy", "def task_stat = jsonParamContext.srcJson.get('task_stat');\n" +
            "def targetJson = jsonParamContext.targetJson;\n" +
            "if (task_stat == 1) {\n" +
            "    targetJson.put('sts', 'COMPLETED');\n" +
            "    return \"invalidNode\";\n" +
            "} else {\n" +
            "    targetJson.put('sts', 'EXECUTING');\n" +
            "    return \"invalidNode\";\n" +
            "}\n"),
    /**
     * LIFT_CLOSE_ORI, LIFT_MOVE and LIFT_CLOSE_DST carry the same script text, passing a device
     * name, the device type elevator, an activity id and the request data to
     * deviceActivityContext.run, so only id, name and comment tell them apart.
     */
    LIFT_CLOSE_ORI(3L, "liftCloseOri", "电梯起始层关门", "switch_script", "groovy",
            "def param = _meta.requestData;\n" +
                    "def deviceName = 'R_DEVICE_NAME';\n" +
                    "def deviceType = 'elevator';\n" +
                    "def deviceActivityId = 'R_DEVICE_ACTIVITY_ID';\n" +
                    "deviceActivityContext.run(deviceName,deviceType,deviceActivityId,param);"
    ),
    LIFT_MOVE(4L, "liftMove", "电梯移动", "switch_script", "groovy",
            "def param = _meta.requestData;\n" +
                    "def deviceName = 'R_DEVICE_NAME';\n" +
                    "def deviceType = 'elevator';\n" +
                    "def deviceActivityId = 'R_DEVICE_ACTIVITY_ID';\n" +
                    "deviceActivityContext.run(deviceName,deviceType,deviceActivityId,param);"
    ),
    LIFT_CLOSE_DST(5L, "liftCloseDst", "电梯目标层关门", "switch_script", "groovy",
            "def param = _meta.requestData;\n" +
                    "def deviceName = 'R_DEVICE_NAME';\n" +
                    "def deviceType = 'elevator';\n" +
                    "def deviceActivityId = 'R_DEVICE_ACTIVITY_ID';\n" +
                    "deviceActivityContext.run(deviceName,deviceType,deviceActivityId,param);"
    ),
    LIFT_SWITCH_MAP_APR(6L, "aprSwitchMap", "APR切地图", "switch_script", "groovy",
                   "def param = _meta.requestData;\n" +
                               "deviceActivityContext.aprSwitchMap(param);"
    ),
    LIFT_CMD_MERLIN(7L, "liftComplete", "流程执行完成，回传merlin指令执行完成", "switch_script", "groovy",
            "def param = _meta.requestData;\n" +
                    "deviceChainContext.callbackCompletedMerlinCmd(param);"
    );
    /**
     * 节点编号
     */
    private Long id;

    /**
     * 节点名称
     */
    private String name;

    /**
     * 备注
     */
    private String comment;

    /**
     * 节点类型
     */
    private String type;
    /**
     * 执行语言
     */
    private String language;
    /**
     * 执行脚本
     */
    private String value;

    LiteFlowNodeEnum(Long id, String name, String comment, String type, String language, String value) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.type = type;
        this.language = language;
        this.value = value;
    }

    LiteFlowNodeEnum() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public String getType() {
        return type;
    }

    public String getLanguage() {
        return language;
    }

    public String getValue() {
        return value;
    }


}
