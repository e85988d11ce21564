/*
 * Lists the alarm report destinations. Each has a routing key, a flag marking synchronous
 * confirm-mode reporting and a flag marking alarms that are generated but not forwarded.
 */
package com.melrerel.rattletrap.device.listener.enums;

import java.util.List;

public enum AlarmReportServiceEnum {
    APR("apr",false,false),
    LOTHAR("lothar",true,false),
    THIRD("third",false,false),
    GENERATE_THIRD("generate.third",false,true);

    /*
     * 告警上报的目的地
     */
    private String routingKey;

    /*
     * 是同步还是异步
     * true:需要confirm模式的同步上报
     */
    private boolean confirm;

    /*
     * 只生成但不转发
     */
    private boolean onlyGenerate;

    /**
     * Returns an unmodifiable list in declaration order, so APR comes first and GENERATE_THIRD
     * last.
     */
    public static List<AlarmReportServiceEnum> getEnums(){
        return List.of(AlarmReportServiceEnum.values());
    }

    public String getRoutingKey() {
        return routingKey;
    }
    public boolean isConfirm() {
        return confirm;
    }

    public boolean isOnlyGenerate() {
        return onlyGenerate;
    }

    AlarmReportServiceEnum(){}
    /**
     * Only LOTHAR sets confirm and only GENERATE_THIRD sets onlyGenerate.
     */
    AlarmReportServiceEnum(String routingKey, boolean confirm,boolean onlyGenerate){
        this.routingKey =  routingKey;
        this.confirm=confirm;
        this.onlyGenerate=onlyGenerate;
    }
}
