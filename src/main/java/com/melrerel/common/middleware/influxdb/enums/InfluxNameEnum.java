/*
 * Names the InfluxDB database and measurement prefixes, each with a description and a playback
 * flag. Flagged keys are collected once at class load into PLAYBACK_LIST, which InfluxUtil checks
 * measurement names against.
 */
package com.melrerel.common.middleware.influxdb.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:
 * 命名规则：小写，"_"分割
 */
public enum InfluxNameEnum {


    DB_LOTHAR("db_lothar", "apr相关的信息",false),

    /**
     * 业务相关
     */
    PREFIX_MEA_STATUS_ARR("status_apr_", "APR状态信息表", true),
    PREFIX_MEA_STATUS_CHG("status_chg_", "充电桩状态信息表", true),
    PREFIX_MEA_STATUS_DEVICE("status_device_", "APR和充电桩以外的设备状态信息表", true),
    PREFIX_MEA_STAT_DEVICE("stat_device_", "APR的一些统计", false),
    PREFIX_MEA_STAT_CHG("stat_chg_", "充电统计", false),
    PREFIX_MEA_STORAGE_STATUS("sto_status_", "储位状态记录",true),
    PREFIX_MEA_STORAGE_STATUS_ALL("sto_status_all_", "储位状态镜像", true),




    MEA_TASK_APR("task_apr","APR任务记录",false)
    ;




    private String key;
    private String name;
    private Boolean isPlayback;

    /**
     * This list is public and mutable, so any change to it alters what isContainInPlayback
     * reports.
     */
    public static final List<String> PLAYBACK_LIST = new ArrayList<>();

    static{
        // This block runs after every constant and the list above exist. It fills the list in
        // declaration order: status_apr_, status_chg_, status_device_, sto_status_,
        // sto_status_all_.
        for(InfluxNameEnum obj : InfluxNameEnum.values()){
            if(obj.isPlayback){
                PLAYBACK_LIST.add(obj.getKey());
            }
        }
    }

    InfluxNameEnum(String key, String name,Boolean isPlayback) {
        this.key = key;
        this.name = name;
        this.isPlayback = isPlayback;
    }

    InfluxNameEnum() {
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsPlayback() {
        return isPlayback;
    }
}
