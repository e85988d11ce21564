/*
 * Sets whether a map area is passable by rewriting the area's entry in the "paladin:area:status"
 * hash through the PaladinLettuceClient chosen for the chain's service id. process checks that the
 * request data is a device chain, looks up the device config and calls callback on the Spring
 * bean, so that the @TuskRedissonLock annotation, keyed by the device id, can apply; a call on
 * this would bypass Spring proxies. callback reads the area definition from "lothar:map_area" and
 * merges the stored status with sts, cmd_seq, mode and coordinates. It then writes the merged
 * status back under the same area code. The read, merge and write all take place inside the
 * annotated method.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.map.dto.MapAreaDto;
import com.melrerel.common.merlin.dto.MerlinAreaStatusDto;
import com.melrerel.common.task.constants.PaladinConstant;
import com.melrerel.common.task.enums.LiteFlowChainModeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@LiteflowComponent("callbackAreaStatus")
public class CallbackAreaStatusCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(CallbackAreaStatusCmp.class);

    @Autowired
    private ExecutingRattletrapDeviceActivityHelper executingRattletrapDeviceActivityHelper;

    public final static String AREA_STATUS_UPDATE_LOCK = "area_status_update_lock";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        // Unlike the components that call checkRequestData, this one logs a warning and returns,
        // so the flow goes on without an area update.
        if (!(requestData instanceof RattletrapDeviceChain)) {
            String msg = String.format("chainId=%s, requestData is not instance of DeviceChain", chainId);
            log.warn(msg);
            return;
        }
        // 获取入参
        RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) requestData;
        String deviceName = deviceChain.getDeviceName();
        String deviceType = deviceChain.getDeviceType();
        // The device id from this config is the lock key for callback.
        DeviceConfig deviceConfig = DeviceConfigHelper.getOne(deviceName, deviceType);

        Objects.requireNonNull(SpringContextUtil.getBean(CallbackAreaStatusCmp.class))
                .callback(deviceConfig.getDeviceId(), deviceName, deviceType, deviceChain);
    }

    @TuskRedissonLock(prefixKey = AREA_STATUS_UPDATE_LOCK, key1 = "#deviceId")
    public void callback(String deviceId, String deviceName, String deviceType, RattletrapDeviceChain deviceChain) throws Exception {
        // Only an explicit false skips the update; a missing flag or true goes on. A non-Boolean
        // value makes the cast throw ClassCastException.
        Boolean callback = (Boolean) deviceChain.getInputParamMap().get("callback");
        if (null != callback && callback == false) {
            //如果回调标志为false，则不执行回调
            return;
        }
        PaladinLettuceClient paladinLettuceClient =
                PaladinHelper.getPaladinLettuceClientByTuskServiceId(RattletrapLiteFlowHelper.getTuskServiceId(deviceChain));
        // 获得区域信息
        String areaCode = RattletrapLiteFlowHelper.getAreaCode(deviceChain);
        Object mapAreaObj = paladinLettuceClient.hget("lothar:map_area", areaCode);
        // The area must exist in "lothar:map_area"; otherwise Assert throws with the device and
        // area in the message.
        Assert.notNull(mapAreaObj, "deviceName={} deviceType={} areaCode={} mapArea is null",deviceName,deviceType,areaCode);
        // The round trip through JSON text turns whatever object hget returns into a MapAreaDto.
        MapAreaDto mapArea = JSON.parseObject(JSON.toJSONString(mapAreaObj), MapAreaDto.class);
        // 获得区域状态
        Object merlinAreaStatusObj = paladinLettuceClient.hget("paladin:area:status", areaCode);
        // A stored status keeps its existing fields and is only added to below; without one, an
        // empty MerlinAreaStatusDto is the starting point. The JSON round trip yields a
        // JSONObject, so keys can be put and removed freely.
        JSONObject merlinAreaStatusDto = JSONObject.parseObject(JSONObject.toJSONString(Objects.requireNonNullElse(merlinAreaStatusObj, new MerlinAreaStatusDto())));
        // Only the APPLY_ENTRY mode gives PASSABLE, and every other activity type gives
        // IMPASSABLE; equals is called on the activity type, so a null type throws
        // NullPointerException.
        merlinAreaStatusDto.put("sts", RattletrapLiteFlowHelper.getAreaActivityType(deviceChain).equals(LiteFlowChainModeEnum.APPLY_ENTRY.getMode()) ? PaladinConstant.AreaStatus.PASSABLE : PaladinConstant.AreaStatus.IMPASSABLE);
        String cmdSeq = (String) deviceChain.getInputParamMap().get("cmd_seq");
        merlinAreaStatusDto.put("cmd_seq", cmdSeq);
        // 防止没有值，导致NPE异常
        Integer mode = ObjectUtil.isNotNull(mapArea.getMode())
                ? mapArea.getMode() : MerlinAreaStatusDto.Mode.MERLIN_CONTROLLABLE.getValue();
        // 如果redis已经有了则不设置
        if (ObjectUtil.isNull(merlinAreaStatusDto.getInteger("mode"))) {
            // A mode already stored wins over the map area's mode. For example, a stored mode of 2
            // stays 2 even when the area's mode is 1; if no mode is stored, the area's mode is
            // used, or MERLIN_CONTROLLABLE when the area has none.
            merlinAreaStatusDto.put("mode", mode);
        }
        // 如果有datacode就填入
        if (StringUtil.isNotEmpty(RattletrapLiteFlowHelper.getDataCode(deviceChain))) {
            // The values are cast to Integer, so a coordinate of another type throws
            // ClassCastException, and a missing one is stored as null.
            merlinAreaStatusDto.put("x", (Integer) deviceChain.getInputParamMap().get("x"));
            merlinAreaStatusDto.put("y", (Integer) deviceChain.getInputParamMap().get("y"));
            merlinAreaStatusDto.put("z", (Integer) deviceChain.getInputParamMap().get("z"));
        } else {
            // 如果datacode为空则去掉之前存的坐标值
            merlinAreaStatusDto.remove("x");
            merlinAreaStatusDto.remove("y");
            merlinAreaStatusDto.remove("z");
        }
        // 更新区域状态
        paladinLettuceClient.hset("paladin:area:status", areaCode, merlinAreaStatusDto);

        // The logged object is exactly what was just written to the hash.
        log.debug("[MERLIN_AREA_STATUS][UPDATE]: areaCode={} {}", areaCode, merlinAreaStatusDto);
    }

    /**
     * Builds a new DTO that holds only sts and cmd_seq, using the same APPLY_ENTRY rule as
     * callback, with no mode or coordinates.
     */
    private MerlinAreaStatusDto getMerlinAreaStatusDto(RattletrapDeviceChain deviceChain) {
        MerlinAreaStatusDto merlinAreaStatusDto = new MerlinAreaStatusDto();
        merlinAreaStatusDto.setSts(RattletrapLiteFlowHelper.getAreaActivityType(deviceChain).equals(LiteFlowChainModeEnum.APPLY_ENTRY.getMode()) ? PaladinConstant.AreaStatus.PASSABLE : PaladinConstant.AreaStatus.IMPASSABLE);
        String cmdSeq = (String) deviceChain.getInputParamMap().get("cmd_seq");
        merlinAreaStatusDto.setCmd_seq(cmdSeq);
        return merlinAreaStatusDto;
    }

}
