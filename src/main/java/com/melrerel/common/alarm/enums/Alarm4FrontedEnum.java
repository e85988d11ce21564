/*
 * Catalogues the failure tips returned to the front end, one constant per case, covering maps,
 * storage locations, devices, areas, services, flow chains, tasks, login and generic operations.
 * Each constant fixes four strings at construction: a key, a Chinese remark, a prefix label and an
 * i18n code. Only Lombok getters are generated, so nothing here changes these values after the
 * constants are built. The key is tagged @EnumId and the i18n code @I18n, and the whole enum is
 * tagged with the module name fronted_alarm_tip.
 */
package com.melrerel.common.alarm.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;
import lombok.Getter;

/**
 * The module name is the only value set for the enum as a whole; each constant is told apart by
 * its own key.
 */
@EnumEntity(module = "fronted_alarm_tip")
public enum Alarm4FrontedEnum {
    /**
     * 地图不存在
     * mapId = 10
     */
    MAP_NOT_EXIST("map_not_exist", "地图不存在", "mapId = ", "mapNotExist"),

    /**
     * 地图名称重复
     */
    MAP_NAME_REPEAT("map_name_repeat", "地图名称重复", "mapName = ", "mapNameRepeat"),

    /**
     * 文件不合法
     */
    FILE_ILLEGAL("file_illegal", "文件不合法", "", "fileIllegal"),

    /**
     * 没有权限编辑地图
     */
    MAP_EDIT_WITH_NO_PERM("map_edit_with_no_perm", "地图无权编辑", "", "mapEditWithNoPerm"),

    /**
     * 地图已更新
     */
    MAP_UPDATED("map_updated", "地图已更新", "", "mapUpdated"),

    /**
     * 地图数据不合法
     */
    ILLEGAL_MAP_DATA("illegal_map_data", "地图数据不合法", "", "mapDataIllegal"),

    /**
     * 点位坐标重复
     * x_y = 0_0
     */
    NODE_XY_REPEAT("node_xy_repeat", "点位坐标重复", "x_y = ", "nodeCooRepeat"),

    /**
     * 储位名称为空
     * dataCode = A0001
     */
    STORAGE_NAME_NULL("storage_name_null", "储位名称为空", "dataCode = ", "stoNameBlank"),

    /**
     * 储位名称重复
     * storageName = ST1
     */
    STORAGE_NAME_REPEAT("storage_name_repeat", "储位名称重复", "storageName = ", "stoNameRepeat"),

    /**
     * 储位名称与区域名称相同
     * storageName = ST1
     */
    STORAGE_NAME_REPEAT_WITH_AREA("storage_name_repeat_with_area", "储位名称与区域名称相同", "storageName = ", "stoNameRepeatWithArea"),

    /**
     * 修改储位失败
     */
    MODIFY_STORAGE_FAILED("modify_storage_failed", "修改储位失败", "", "modifyStorageFailed"),

    /**
     * 点位设备名称为空
     * dataCode = A0001
     */
    NODE_DEVICE_NAME_NULL("node_device_name_null", "点位设备名称为空", "dataCode = ", "nodeDevNameBlank"),

    /**
     * 区域设备名称为空
     * areaCode = AR123
     */
    AREA_DEVICE_NAME_NULL("area_device_name_null", "区域设备名称为空", "areaCode = ", "areaDevNameBlank"),

    /**
     * 点位设备活动名称为空
     * dataCode = A0001
     */
    NODE_DEVICE_ACTIVITY_NAME_NULL("node_device_activity_name_null", "点位设备活动名称为空", "dataCode = ", "nodeDevActNameBlank"),

    /**
     * 区域设备活动名称为空
     * areaCode = AR123
     */
    AREA_DEVICE_ACTIVITY_NAME_NULL("area_device_activity_name_null", "区域设备活动名称为空", "areaCode = ", "areaDevActNameBlank"),

    /**
     * 设备名称重复
     * deviceName = AGV
     */
    DEVICE_NAME_REPEAT("device_name_repeat", "设备名称重复", "deviceName = ", "devNameRepeat"),

    /**
     * 设备活动名称重复
     * activityName = activity
     */
    DEVICE_ACTIVITY_NAME_REPEAT("device_activity_name_repeat", "设备活动名称重复", "activityName = ", "devActNameRepeat"),

    /**
     * 设备端口资源重复
     * portResource = 192.168.31.11
     */
    DEVICE_PORT_RESOURCE_REPEAT("device_port_resource_repeat", "设备端口资源重复", "portResource = ", "devPortResourceRepeat"),

    /**
     * 区域名称为空
     * areaCode = AR123
     */
    AREA_NAME_NULL("area_name_null", "区域名称为空", "areaCode = ", "areaNameBlank"),

    /**
     * 区域名称重复;
     * areaName = AR2
     */
    AREA_NAME_REPEAT("area_name_repeat", "区域名称重复", "areaName = ", "areaNameRepeat"),

    /**
     * 区域名称与储位名称相同
     * areaName = AR2
     */
    AREA_NAME_REPEAT_WITH_STORAGE("area_name_repeat_with_storage", "区域名称与储位名称相同", "areaName = ", "areaNameRepeatWithSto"),

    /**
     * rattletrap未配置
     */
    RATTLETRAP_NOT_CONFIG("rattletrap_not_config", "rattletrap未配置", "", "rattletrapNotConfig"),

    /**
     * rattletrap未回复
     */
    RATTLETRAP_NOT_RESPONSE("rattletrap_not_response", "rattletrap未回复", "", "rattletrapNotResponse"),

    /**
     * 服务配置不合法
     */
    SERVICE_ILLEGAL("service_illegal", "服务配置不合法", "", "serviceIllegal"),

    /**
     * 服务配置地图已被使用
     */
    SERVICE_MAP_USED("service_map_used", "服务配置地图已被使用", "", "serviceMapUsed"),

    /**
     * 服务配置ip&port已被使用
     */
    SERVICE_IP_PORT_USED("service_ip_port_used", "服务配置ip&port已被使用", "", "serviceIpPortUsed"),

    /**
     * 服务同步失败
     */
    SERVICE_SYNC_FAIL("service_sync_fail", "服务同步失败", "", "serviceSyncFail"),
    
    /**
     * 服务删除失败，正在运行
     */
    SERVICE_DELETE_RUNNING_FAIL("service_delete_running_fail", "服务删除失败，正在运行", "", "serviceDeleteRunningFail"),

    /**
     * 流程名称重复
     */
    CHAIN_NAME_REPEAT("chain_name_repeat", "流程名称重复", "chainName = ", "chainNameRepeat"),

    /**
     * 任务不存在
     */
    TASK_NOT_EXIST("task_not_exist", "任务不存在", "", "taskNotExist"),

    /**
     * 任务无法取消,第一个子任务已执行完成
     */
    TASK_CANNOT_CANCEL("task_cannot_cancel","任务无法取消,第一个子任务已执行完成", "", "taskCannotCancel"),

    /**
     * 任务取消失败,paladin返回
     */
    TASK_CANCEL_FAILED("task_cancel_failed","任务取消失败,paladin返回", "", "taskCancelFailed"),

    /**
     * 用户名或密码错误
     */
    LOGIN_PASSWORD_ERROR("password_error", "用户名或密码错误", "", "passwordError"),

    /**
     * 该账号已被停用
     */
    ACCOUNT_DEACTIVATION("account_disabled", "该账号已被停用", "", "accountDisabled"),

    /**
     * 您不是后台管理员
     */
    NOT_ADMIN("not_admin", "您不是后台管理员", "", "notAdmin"),

    /**
     * 任务调试错误
     */
    TASK_DEBUG("task_debug", "任务调试错误", "", "taskDebug"),

    /**
     * 容器类型操作失败
     */
    CONTAINER_TYPE_OPERATION_FAILED("container_type_operation_failed", "容器类型操作失败", "", "containerTypeOperationFailed"),

    /**
     * 导入失败
     */
    IMPORT_FAILED("import_failed", "导入失败", "", "importFailed"),

    /**
     * 删除失败
     */
    DELETION_FAILED("deletion_failed", "删除失败", "", "deletionFailed"),

    /**
     * 仿真操作失败
     */
    SIMULATION_OPERATION_FAILED("simulation_operation_failed", "仿真操作失败", "", "simulationOperationFailed"),

    /**
     * 触发器操作失败
     */
    TRIGGER_OPERATION_FAILED("trigger_operation_failed", "触发器操作失败", "", "triggerOperationFailed"),

    /**
     * 通用操作失败
     */
    OPERATION_FAILED("operation_failed", "操作失败", "", "operationFailed");

    @Getter
    @EnumId
    private String key;
    /**
     * Chinese description of the failure, passed in each constant's second argument.
     */
    @Getter
    private String remark;
    /**
     * Label set in front of the offending value, as the constant Javadocs show: prefix "mapId = "
     * with value 10 reads "mapId = 10". Constants that name no value, such as FILE_ILLEGAL or
     * MAP_UPDATED, pass an empty string, so no constant here leaves it null.
     */
    @Getter
    private String prefix;

    @Getter
    @I18n
    private String i18n;

    /**
     * No constant calls this constructor; one declared without arguments would get all four fields
     * left null.
     */
    Alarm4FrontedEnum() {}

    /**
     * Arguments go in the order key, remark, prefix, i18n. All four are String, so swapping prefix
     * and i18n would still compile and only show up at run time.
     */
    Alarm4FrontedEnum(String key, String remark, String prefix, String i18n) {
        this.key = key;
        this.remark = remark;
        this.prefix = prefix;
        this.i18n = i18n;
    }

}
