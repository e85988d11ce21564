/*
 * DTO for one device activity. It holds its identity (uid, name), how it is called (protocol, url,
 * method, request, response), what triggered it (vehicle number, task, task detail, hook, target
 * point) and an execution timeout. It extends AbstractDevice, whose deviceName the two-argument
 * constructor fills. Lombok adds no-args and all-args constructors and a builder in which protocol
 * defaults to ProtocolTypeEnum.UNKNOWN's type. Equality and hashing are written by hand and cover
 * most fields, not all.
 */
package com.melrerel.common.device.dto;

import com.melrerel.common.task.dto.AbstractDevice;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Objects;

/**
 * 设备活动dto
 */
@Builder
@ToString(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class DeviceActivity extends AbstractDevice {
    /**
     * 原始数据流
     */
    @Getter
    @Setter
    public String dataFlow;

    /**
     * A primitive boolean, so it is false unless set, and equals compares it with ==.
     */
    @Getter
    @Setter
    public boolean liteFlowTrigger;

    /**
     * 唯一标识
     */
    @Getter
    @Setter
    public String uid;

    /**
     * 名称
     */
    @Getter
    @Setter
    public String name;

    /**
     * 协议
     */
    @Getter
    @Setter
    @Builder.Default
    public String protocol = ProtocolTypeEnum.UNKNOWN.getType();

    /**
     * url
     */
    @Getter
    @Setter
    public String url;

    /**
     * 请求方式
     */
    @Getter
    @Setter
    public String method;

    /**
     * 请求报文
     */
    @Getter
    @Setter
    public String request;

    /**
     * 返回报文
     */
    @Getter
    @Setter
    public String response;

    /**
     * 触发的车号
     */
    @Getter
    @Setter
    public String agvNo;

    /**
     * 触发任务号
     */
    @Getter
    @Setter
    public String taskId;

    /**
     * 触发任务明细
     */
    @Getter
    @Setter
    public String taskDetailId;

    /**
     * 触发活动
     */
    @Getter
    @Setter
    public String hookId;

    /**
     * 目标点
     */
    @Getter
    @Setter
    public String targetPoint;

    /**
     * 执行超时时间
     */
    @Getter
    @Setter
    public Integer executionTimeout;

    /**
     * Writes the inherited deviceName field directly and stores the activity id as uid; every
     * other field is left as set by its declaration.
     */
    public DeviceActivity(String deviceName, String deviceActivityId) {
        super.deviceName = deviceName;
        this.uid = deviceActivityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // DeviceActivity.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Inherited state is compared first; the fields below are checked only if it matches.
        if (!super.equals(o)) {
            return false;
        }
        DeviceActivity that = (DeviceActivity) o;
        // Compares every field of this class except dataFlow and executionTimeout, so two
        // activities differing only there are equal.
        return liteFlowTrigger == that.liteFlowTrigger &&
                Objects.equals(uid, that.uid) &&
                Objects.equals(name, that.name) &&
                Objects.equals(protocol, that.protocol) &&
                Objects.equals(url, that.url) &&
                Objects.equals(method, that.method) &&
                Objects.equals(request, that.request) &&
                Objects.equals(response, that.response) &&
                Objects.equals(agvNo, that.agvNo) &&
                Objects.equals(taskId, that.taskId) &&
                Objects.equals(taskDetailId, that.taskDetailId) &&
                Objects.equals(hookId, that.hookId) &&
                Objects.equals(targetPoint, that.targetPoint);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares (no taskDetailId or hookId), so equal
        // objects still hash alike. Objects differing only in those two fields are unequal but
        // share a hash.
        return Objects.hash(super.hashCode(), liteFlowTrigger, uid, name, protocol, url, method, request, response, agvNo,
                taskId, targetPoint);
    }
}
