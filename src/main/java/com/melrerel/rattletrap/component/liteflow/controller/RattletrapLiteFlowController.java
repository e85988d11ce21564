/*
 * Exposes HTTP endpoints under /rattletrap/liteFlow that run or draw LiteFlow chains by handing a
 * RattletrapDeviceChain to RattletrapLiteFlowService. Most endpoints come in pairs. The svg ones
 * return the chain's diagram as a ResponseEntity<String>, and the execute ones run the same chain
 * and return the step results, either bare or wrapped in HttpResult. Many endpoints build the
 * chain by hand: they set a fixed chain id, a device name or type, and snake_case input params.
 * The status and registration endpoints first call updateFutureParam and waitFutureObj, then turn
 * one input value into a fastjson JSONObject before handing the chain to the service. The debug
 * endpoints return only the messages held by the DebugDeviceVo.
 */
package com.melrerel.rattletrap.component.liteflow.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.debug.DebugDeviceVo;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Because of Profile("!test"), this controller is not registered when the test profile is active,
 * so none of these routes exist there.
 */
@RestController
@RequestMapping("/rattletrap/liteFlow")
@Profile("!test")
public class RattletrapLiteFlowController {

    private static final Logger log = LoggerFactory.getLogger(RattletrapLiteFlowController.class);

    /**
     * Every endpoint in this controller delegates its actual work to this service.
     */
    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    /**
     * Runs whatever chain the posted body names, with the body's own input params, and wraps the
     * result list in HttpResult.
     */
    @PostMapping("/business")
    public HttpResult business(@RequestBody RattletrapDeviceChain deviceChain) throws Exception {
        List<JSONObject> resList = rattletrapLiteFlowService.executeBusiness(deviceChain);
        return HttpResult.success(resList);
    }


    /**
     * 机器人执行商务流程(所有接口)
     *
     * @apiNote 栗子:
     * <pre>
     *   {
     *         "robot_name": "轮足机器人z03",
     *         "robot_type": "WheeledFootedRobot",
     *         "chain_id": "activityChainLoader",
     *         "input_param_map": {
     *             "activity_type": "robot_area_activity",
     *             "robot_area_code": "66B_muti_leve",
     *             "robot_req_dto": {
     *                 "serviceActivity": "flow",
     *                 "elevator": "H1LA66_2_0",
     *                 "areaCode": "66C",
     *                 "mapType": 0,
     *                 "mapId": "robot_ROBOT",
     *                 "attr": "flow_order",
     *                 "floorZ": -1,
     *                 "nextPoint": "P34",
     *                 "allRouter": [
     *                     "P37m1",
     *                     "P12m1",
     *                     "P29m1",
     *                     "P25m1",
     *                     "P01m1",
     *                     "P34"
     *                 ],
     *                 "pathId": 347,
     *                 "orderId": "66CH1LA66_2_0P37m1P12m1P29m1P25m1P01m1P34"
     *             },
     *             "robot_svr_dto": {}
     *         }
     * }
     * </pre>
     *
     */
    @PostMapping("/robot/areaActivity/business")
    public HttpResult robotAreaActivityBusiness(@RequestBody RattletrapDeviceChain deviceChain) throws Exception {
        // Only the messages collected in the DebugDeviceVo reach the caller, not the rest of the
        // object.
        DebugDeviceVo debugDeviceVo = rattletrapLiteFlowService.debugRobotAreaActivityBusiness(deviceChain);
        return HttpResult.success(debugDeviceVo.getMsgs());
    }


    /**
     * 机器人执行商务流程(所有接口)
     *
     * @apiNote 栗子:
     * <pre>
     *   {
     *         "robot_name": "轮足机器人z03",
     *         "robot_type": "WheeledFootedRobot",
     *         "chain_id": "activityChainLoader",
     *         "input_param_map": {
     *             "activity_type": "robot_area_activity",
     *             "robot_area_code": "66B_muti_leve",
     *             "robot_req_dto": {
     *                 "serviceActivity": "flow",
     *                 "elevator": "H1LA66_2_0",
     *                 "areaCode": "66C",
     *                 "mapType": 0,
     *                 "mapId": "robot_ROBOT",
     *                 "attr": "flow_order",
     *                 "floorZ": -1,
     *                 "nextPoint": "P34",
     *                 "allRouter": [
     *                     "P37m1",
     *                     "P12m1",
     *                     "P29m1",
     *                     "P25m1",
     *                     "P01m1",
     *                     "P34"
     *                 ],
     *                 "pathId": 347,
     *                 "orderId": "66CH1LA66_2_0P37m1P12m1P29m1P25m1P01m1P34"
     *             },
     *             "robot_svr_dto": {}
     *         }
     * }
     * </pre>
     *
     */
    @PostMapping("/robot/activity/business")
    public HttpResult robotActivityBusiness(@RequestBody RattletrapDeviceChain deviceChain) throws Exception {
        // Takes the same body shape as the area-activity endpoint but goes to a different service
        // method.
        DebugDeviceVo debugDeviceVo = rattletrapLiteFlowService.debugRobotActivityBusiness(deviceChain);
        return HttpResult.success(debugDeviceVo.getMsgs());
    }


    /**
     * 设备执行商务流程(所有接口)
     *
     * @apiNote 栗子:
     * <pre>
     *   {
     *         "device_name": "19C_R0075",
     *         "device_type": "GrabDevice",
     *         "chain_id": "activityChainLoader",
     *         "input_param_map": {
     *         "activity_type": "device_area_activity",
     *         "query_param_map": {},
     *         "device_area_code": "22B_large_item_shelves",
     *         "merlin_area": {
     *             "code": "xxx",
     *             "mode": 2,
     *             "x": 16,
     *             "y": 1.5,
     *             "z": 0,
     *             "roadWidth": 1,
     *             "status": 0,
     *             "direction": 0,
     *             "lightStatus": 1
     *         }
     *     }
     * }
     * </pre>
     *
     */
    @PostMapping("/device/areaActivity/business")
    public HttpResult deviceAreaActivityBusiness(@RequestBody RattletrapDeviceChain deviceChain) throws Exception {
        // Device counterpart of the robot area-activity endpoint; again only the debug messages
        // are returned.
        DebugDeviceVo debugDeviceVo = rattletrapLiteFlowService.debugDeviceAreaActivityBusiness(deviceChain);
        return HttpResult.success(debugDeviceVo.getMsgs());
    }

    /**
     * 设备执行商务流程(所有接口)
     *
     * @apiNote 栗子:
     * <pre>
     *   {
     *         "device_name": "3D打印机5_NIDARM00",
     *         "device_type": "Printer3DDevice",
     *         "chain_id": "activityChainLoader",
     *         "input_param_map": {
     *             "activity_type": "device_activity",
     *             "flow_order_dto": {},
     *             "query_param_map": {
     *                 "force_update_device_status_flag": true
     *             }
     *         }
     *     }
     * </pre>
     *
     */
    @PostMapping("/device/activity/business")
    public HttpResult deviceActivityBusiness(@RequestBody RattletrapDeviceChain deviceChain) throws Exception {
        // Returns only the debug messages from the device-activity run.
        DebugDeviceVo debugDeviceVo = rattletrapLiteFlowService.debugDeviceActivityBusiness(deviceChain);
        return HttpResult.success(debugDeviceVo.getMsgs());
    }

    /**
     * 设备inplace 触发商务接口
     *
     * @return HttpResult
     */
    @GetMapping("/device/trigger/business")
    public HttpResult deviceTriggerBusiness(@RequestParam String deviceType, @RequestParam String deviceName,
                                            @RequestParam String triggerId) throws Exception {
        // The service takes the device name before the device type, the reverse of the request
        // parameter order above.
        DebugDeviceVo debugDeviceVo = rattletrapLiteFlowService.debugTriggerBusiness(deviceName, deviceType, triggerId);
        return HttpResult.success(debugDeviceVo.getMsgs());
    }

    /**
     * 执行设备区域动作接口
     *
     * @param serviceId 服务id
     * @param areaCode  区块
     * @return HttpResult
     */
    @GetMapping("/business/executeAreaActivity/{serviceId}/{areaCode}")
    public HttpResult executeAreaActivity(@PathVariable Integer serviceId, @PathVariable String areaCode) throws Exception {
        // Both path values are passed straight through; an areaCode with no matching area is left
        // to the service.
        List<JSONObject> resList = rattletrapLiteFlowService.executeAreaActivity(serviceId, areaCode);
        return HttpResult.success(resList);
    }

    /**
     * 推送设备状态流程图
     *
     * @param mapId mapId
     * @return ResponseEntity
     */
    @GetMapping("/getDeviceStatus/{mapId}")
    public ResponseEntity<String> getDeviceStatusByMapId(@PathVariable String mapId) throws Exception {
        // The map id also serves as the device name, so the chain is labelled by the map; map_id
        // is the only input param.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(mapId);
        deviceChain.setChainId("pushHyjalDeviceStatusByMapIdChainLoader");
        deviceChain.getInputParamMap().put("map_id", mapId);
        // Renders the chain's diagram instead of running it.
        return rattletrapLiteFlowService.svg(deviceChain);
    }

    /**
     * 推送设备状态
     *
     * @param mapId mapId
     * @return JSONObject
     */
    @GetMapping("/business/executeGetDeviceStatus/{mapId}")
    public List<JSONObject> executeGetDeviceStatus(@PathVariable String mapId) throws Exception {
        // Builds the same chain as getDeviceStatusByMapId but runs it. The result list is returned
        // bare, not wrapped in HttpResult.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(mapId);
        deviceChain.setChainId("pushHyjalDeviceStatusByMapIdChainLoader");
        deviceChain.getInputParamMap().put("map_id", mapId);
        return rattletrapLiteFlowService.executeBusiness(deviceChain);
    }


    /**
     * 推送设备状态流程图
     *
     * @param devType 设备类型
     * @return ResponseEntity
     */
    @GetMapping("/getDeviceStatusMapByDevType/{devType}")
    public ResponseEntity<String> getDeviceStatusMapByDevType(@PathVariable String devType) throws Exception {
        // The device type is reused as the device name to label the chain.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(devType);
        deviceChain.setChainId("pushHyjalDeviceStatusByDeviceTypeChainLoader");
        deviceChain.getInputParamMap().put("device_type", devType);
        return rattletrapLiteFlowService.svg(deviceChain);
    }

    /**
     * Run counterpart of the device-type diagram; it builds the same chain and input.
     */
    @GetMapping("/business/executeGetDeviceStatusMapByDevType/{devType}")
    public List<JSONObject> executeGetDeviceStatusMapByDevType(@PathVariable String devType) throws Exception {
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(devType);
        deviceChain.setChainId("pushHyjalDeviceStatusByDeviceTypeChainLoader");
        deviceChain.getInputParamMap().put("device_type", devType);
        return rattletrapLiteFlowService.executeBusiness(deviceChain);
    }

    /**
     * 查看流程图
     *
     */
    @GetMapping("/business/getDeviceStatusMapByDevTypesAndNames")
    public ResponseEntity<String> getDeviceStatusMapByDevTypesAndNames(@RequestParam String deviceType, @RequestParam("names") List<String> names) throws Exception {
        // No device name is set here. The input is a JSON object mapping the single device type to
        // the names list. For example, deviceType=Printer3DDevice&names=a,b gives
        // {"Printer3DDevice":["a","b"]}.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        JSONObject reqJson = new JSONObject();
        reqJson.put(deviceType, names);
        deviceChain.setChainId("pushHyjalDeviceStatusByDeviceTypesAndNamesChainLoader");
        // The round trip through a JSON string makes the value a fastjson JSONObject whose list
        // becomes a JSONArray.
        deviceChain.getInputParamMap()
                .put("device_type_and_names", JSON.parseObject(JSON.toJSONString(reqJson)));
        return rattletrapLiteFlowService.svg(deviceChain);
    }

    /**
     * getDeviceStatusMapByMapIdAndDevName
     *
     * @param mapId mapId
     * @return ResponseEntity
     */
    @GetMapping("/getDeviceStatusMapByMapIdAndDevName/{mapId}/{deviceName}/{devType}")
    public ResponseEntity<String> getDeviceStatusMapByMapIdAndDevName(@PathVariable String mapId, @PathVariable String devType, @PathVariable String deviceName) throws Exception {
        // Path variables bind by name, so the Java parameter order (devType before deviceName)
        // does not have to match the path order.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(deviceName);
        deviceChain.setChainId("pushSingleHyjalDeviceStatusChainLoader");
        deviceChain.getInputParamMap().put("map_id", mapId);
        deviceChain.getInputParamMap().put("device_name", deviceName);
        deviceChain.getInputParamMap().put("device_type", devType);
        return rattletrapLiteFlowService.svg(deviceChain);
    }

    /**
     * getDeviceStatusMapByMapIdAndDevName
     *
     * @param mapId mapId
     * @return 设备状态
     */
    @GetMapping("/business/executeGetDeviceStatusMapByMapIdAndDevName/{mapId}/{deviceName}/{devType}")
    public List<JSONObject> executeGetDeviceStatusMapByMapIdAndDevName(@PathVariable String mapId, @PathVariable String devType, @PathVariable String deviceName) throws Exception {
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        // Here the chain is labelled with the map id; the device name travels only in the
        // device_name input param.
        deviceChain.setDeviceName(mapId);
        deviceChain.setChainId("pushSingleHyjalDeviceStatusChainLoader");
        deviceChain.getInputParamMap().put("map_id", mapId);
        deviceChain.getInputParamMap().put("device_name", deviceName);
        deviceChain.getInputParamMap().put("device_type", devType);
        return rattletrapLiteFlowService.executeBusiness(deviceChain);
    }

    @GetMapping("/business/svgDeviceTrigger/{deviceType}/{deviceName}/{triggerId}")
    public ResponseEntity<String> svgDeviceTrigger(@PathVariable String deviceType, @PathVariable String deviceName, @PathVariable String triggerId) throws Exception {
        // Builds nothing itself; the service receives the three path values as given.
        return rattletrapLiteFlowService.svgDeviceTrigger(deviceType, deviceName, triggerId);
    }

    @GetMapping("/business/svgDeviceActivity/{deviceType}/{deviceName}")
    public ResponseEntity<String> svgDeviceActivity(@PathVariable String deviceType, @PathVariable String deviceName) throws Exception {
        // The service receives the device type and name unchanged.
        return rattletrapLiteFlowService.svgDeviceActivity(deviceType, deviceName);
    }

    @PostMapping("/business/executeDeviceActivity")
    public HttpResult executeDeviceActivity(@RequestBody RattletrapDeviceChain deviceChain) throws Exception {
        // Only the device type and name are read from the posted chain; any chain id or input
        // params in the body are not passed on.
        List<JSONObject> resList = rattletrapLiteFlowService.executeDeviceActivity(deviceChain.getDeviceType(), deviceChain.getDeviceName());
        return HttpResult.success(resList);
    }

    @GetMapping("/business/executeDeviceTrigger/{deviceType}/{deviceName}/{triggerId}")
    public HttpResult executeDeviceTrigger(@PathVariable String deviceType, @PathVariable String deviceName, @PathVariable String triggerId) throws Exception {
        // Returns the trigger chain's results wrapped in HttpResult.
        List<JSONObject> jsonObjects = rattletrapLiteFlowService.executeDeviceTrigger(deviceType, deviceName, triggerId);
        return HttpResult.success(jsonObjects);
    }

    @GetMapping("/business/svgAlarmReport/{deviceType}/{deviceName}/{serviceType}")
    public ResponseEntity<String> svgAlarmReport(@PathVariable String deviceType, @PathVariable String deviceName, @PathVariable String serviceType) throws Exception {
        // Draws the alarm-report chain chosen by the service from the device and service type.
        return rattletrapLiteFlowService.svgAlarmReport(deviceType, deviceName, serviceType);
    }

    @GetMapping("/business/executeAlarmReport/{deviceType}/{deviceName}/{serviceType}")
    public HttpResult executeAlarmReport(@PathVariable String deviceType, @PathVariable String deviceName, @PathVariable String serviceType) throws Exception {
        // Run counterpart of svgAlarmReport, with the same three path values.
        List<JSONObject> jsonObjects = rattletrapLiteFlowService.executeAlarmReport(deviceType, deviceName, serviceType);
        return HttpResult.success(jsonObjects);
    }

    @GetMapping("/business/svg/{deviceType}/{deviceName}/{chainId}")
    public ResponseEntity<String> svgDeviceChain(@PathVariable String deviceType, @PathVariable String deviceName, @PathVariable String chainId) throws Exception {
        // Draws any chain id given in the path for the named device; no input params are set on
        // the chain.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(deviceName);
        deviceChain.setDeviceType(deviceType);
        deviceChain.setChainId(chainId);
        return rattletrapLiteFlowService.svg(deviceChain);
    }

    /**
     * 查看单个设备的状态更新流程图
     *
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     * @return flow
     */
    @GetMapping("/business/svgUpdateDeviceStatus/{deviceName}/{deviceType}")
    public ResponseEntity<String> svgUpdateDeviceStatus(@PathVariable String deviceName, @PathVariable String deviceType) throws Exception {
        // Prepares the chain exactly as executeUpdateDeviceStatus does, but renders it instead of
        // running it.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(deviceName);
        deviceChain.setDeviceType(deviceType);
        deviceChain.setChainId("deviceStatusUpdateChain");
        deviceChain.getInputParamMap().put("device_name", deviceName);
        deviceChain.getInputParamMap().put("device_type", deviceType);
        // updateFutureParam runs first, then waitFutureObj is given the input keys that
        // getChainInputParamKeys lists for this chain. device_status is read only after that wait
        // returns.
        RattletrapLiteFlowHelper.updateFutureParam(deviceType, deviceName, deviceChain);
        List<String> chainInputParamKeys = RattletrapLiteFlowHelper.getChainInputParamKeys(deviceChain.getChainId());
        deviceChain.waitFutureObj(chainInputParamKeys);
        Object deviceStatusObj = deviceChain.getInputParamMap().get("device_status");
        // Serializing and re-parsing replaces whatever object device_status held with a fastjson
        // JSONObject of the same content.
        JSONObject deviceStatus = JSONObject.parseObject(JSONObject.toJSONString(deviceStatusObj));
        deviceChain.getInputParamMap().put("device_status", deviceStatus);
        return rattletrapLiteFlowService.svg(deviceChain);
    }

    /**
     * 执行单个设备的状态更新流程图
     *
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     * @return JSONObject
     */
    @GetMapping("/business/executeUpdateDeviceStatus/{deviceName}/{deviceType}")
    public List<JSONObject> executeUpdateDeviceStatus(@PathVariable String deviceName, @PathVariable String deviceType) throws Exception {
        // Same chain preparation as svgUpdateDeviceStatus; the prepared chain is run and its
        // result list is returned bare.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(deviceName);
        deviceChain.setDeviceType(deviceType);
        deviceChain.setChainId("deviceStatusUpdateChain");
        deviceChain.getInputParamMap().put("device_name", deviceName);
        deviceChain.getInputParamMap().put("device_type", deviceType);
        RattletrapLiteFlowHelper.updateFutureParam(deviceType, deviceName, deviceChain);
        List<String> chainInputParamKeys = RattletrapLiteFlowHelper.getChainInputParamKeys(deviceChain.getChainId());
        // As in svgUpdateDeviceStatus, the wait must finish before device_status is read.
        deviceChain.waitFutureObj(chainInputParamKeys);
        Object deviceStatusObj = deviceChain.getInputParamMap().get("device_status");
        JSONObject deviceStatus = JSONObject.parseObject(JSONObject.toJSONString(deviceStatusObj));
        deviceChain.getInputParamMap().put("device_status", deviceStatus);
        return rattletrapLiteFlowService.executeBusiness(deviceChain);
    }

    /**
     * doUpdateEleInfoChainLoader
     *
     * @param list 设备名称
     * @return flow
     */
    @GetMapping("/business/svgUpdateEleArea")
    public ResponseEntity<String> svgUpdateEleArea(@RequestParam List<String> list) throws Exception {
        // Neither device name nor type is set; the elevator device list is the chain's only input.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.getInputParamMap().put("ele_device_list", list);
        deviceChain.setChainId("doUpdateEleInfoChainLoader");
        return rattletrapLiteFlowService.svg(deviceChain);
    }

    /**
     * doUpdateEleInfoChainLoader
     *
     * @param  list 设备名称
     * @return JSONObject
     */
    @GetMapping("/business/executeUpdateEleArea")
    public List<JSONObject> executeUpdateEleArea(@RequestParam List<String> list) throws Exception {
        // Run counterpart of svgUpdateEleArea, with the same single ele_device_list input.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.getInputParamMap().put("ele_device_list", list);
        deviceChain.setChainId("doUpdateEleInfoChainLoader");
        return rattletrapLiteFlowService.executeBusiness(deviceChain);
    }

    /**
     *
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     * @return flow
     */
    @GetMapping("/business/executeUpdateDeviceReg/{deviceName}/{deviceType}")
    public List<JSONObject> executeUpdateDeviceReg(@PathVariable String deviceName, @PathVariable String deviceType) throws Exception {
        // Unlike the status endpoints, device_name and device_type are set only on the chain
        // itself, not put into the input map.
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(deviceName);
        deviceChain.setDeviceType(deviceType);
        deviceChain.setChainId("deviceRegChain");
        RattletrapLiteFlowHelper.updateFutureParam(deviceType, deviceName, deviceChain);
        List<String> chainInputParamKeys = RattletrapLiteFlowHelper.getChainInputParamKeys(deviceChain.getChainId());
        deviceChain.waitFutureObj(chainInputParamKeys);
        // device_reg is normalised to a JSONObject the same way device_status is in the status
        // endpoints.
        Object deviceRegObj = deviceChain.getInputParamMap().get("device_reg");
        JSONObject deviceReg = JSONObject.parseObject(JSONObject.toJSONString(deviceRegObj));
        deviceChain.getInputParamMap().put("device_reg", deviceReg);
        return rattletrapLiteFlowService.executeBusiness(deviceChain);
    }
}
