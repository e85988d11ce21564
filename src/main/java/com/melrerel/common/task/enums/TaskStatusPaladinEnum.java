/*
 * Lists four task states, each a status string equal to its constant name plus a Chinese name,
 * with no icon, colour or i18n data.
 */
package com.melrerel.common.task.enums;

/**
 * @Description: 任务状态常量枚举
 */
public enum TaskStatusPaladinEnum {

    CREATED( "CREATED","已创建"),
    ASSIGNED( "ASSIGNED","已分配"),
    COMPLETED( "COMPLETED","执行完成"),
    EXCEPTION( "EXCEPTION","异常");

    private String status;

    private String name;

    TaskStatusPaladinEnum(){}

    TaskStatusPaladinEnum( String status,String name){
        this.status=status;
        this.name=name;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }
}
