/*
 * Runs named LiteFlow chains for a device, an area activity, a trigger or an alarm report, and
 * turns their executed steps into per-node JSON results. These results can be returned as they
 * are, drawn onto a stored SVG diagram, or read back into a DebugDeviceVo status message. Every
 * chain run passes through executeBusiness, which attaches each node's recorded tusk step data
 * from the chain's map and raises a platform alarm for failed nodes. The debug methods first run a
 * lookup chain and pull the current activity out of one node's output_params. They then run the
 * execution chain and walk its results in order, returning early at the first problem. Several
 * methods reuse one RattletrapDeviceChain and change its chainId between runs, so the chainId and
 * input map it holds depend on the order of those calls.
 */
package com.melrerel.rattletrap.component.liteflow.controller.impl;

import cn.hutool.core.lang.Assert;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.core.util.SystemUtil;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SvgUtil;
import com.melrerel.rattletrap.component.liteflow.controller.RattletrapLiteFlowService;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceTriggerConfigHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapTaskCallbackPaladin;
import com.melrerel.rattletrap.debug.DebugDeviceVo;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.flow.LiteflowResponse;
import com.yomahub.liteflow.flow.entity.CmpStep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.svg2svg.SVGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Spring service bean with no per-request fields, so everything a call needs travels in the
 * RattletrapDeviceChain argument or is fetched through static helpers.
 */
@Service
public class RattletrapLiteFlowServiceImpl implements RattletrapLiteFlowService {

    /**
     * Receives the alarm raised for each failed node in executeBusiness whose exception text does
     * not start with tips; it is the only collaborator injected rather than reached through a
     * static helper.
     */
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    /**
     * Single entry point for running a chain: the helper executes the chain named by
     * deviceChain.getChainId(), and the grouped execute steps become one JSONObject per node
     * carrying nodeId, isSuccess and, on failure, exception. The debug methods scan this list
     * front to back, so its order is what they treat as step order.
     */
    @Override
    public List<JSONObject> executeBusiness(RattletrapDeviceChain deviceChain) throws Exception {
        LiteflowResponse liteflowResponse = RattletrapLiteFlowHelper.doChain(deviceChain);
        Map<String, List<CmpStep>> stepMap = liteflowResponse.getExecuteSteps();
        List<JSONObject> resList = RattletrapLiteFlowHelper.getResList(stepMap);
        for(JSONObject res : resList){
            String nodeId = res.getString("nodeId");
            // tuskCmpStepMap is looked up by nodeId; when a node has no entry, or an empty one, no
            // tusk_cmp_step key is added, so readers of tusk_cmp_step must allow for it being
            // absent.
            Map<String, Object> tuskCmpStep =deviceChain.getTuskCmpStepMap().get(nodeId);
            if(CollectionUtil.isNotEmpty(tuskCmpStep)){
                res.put("tusk_cmp_step", tuskCmpStep);
            }
            // Alarms need a device identity, so chains built without a device name or type, such
            // as the one from executeAreaActivity, never raise an alarm even when a node fails.
            if(!res.getBoolean("isSuccess") && null != deviceChain.getDeviceName()
                    && null != deviceChain.getDeviceType()){
                String msg = res.getString("exception");
                // A null exception text does not count as tips, so it is still reported, ending
                // the message with exception=null.
                if(null != msg && msg.startsWith("tips")){
                    // 以 tips 开头的异常不上报告警
                } else {
                    // Example: chainId doAreaActivityChain, nodeId doAreaChainCmp and exception
                    // boom give chainId=doAreaActivityChain nodeId=doAreaChainCmp, the platform
                    // line separator, then a space and exception=boom.
                    msg = "chainId="+deviceChain.getChainId()+" nodeId="+nodeId+System.lineSeparator()+" exception="+msg;
                    // The alarm code is always PlatformAlarmEnum.RD0018's code, whichever node
                    // failed; one alarm is raised per failed node, so three failing nodes produce
                    // three alarms.
                    deviceAlarmReqListener.putDeviceAlarmFromRattletrap(deviceChain.getDeviceName()
                                , deviceChain.getDeviceType(), PlatformAlarmEnum.RD0018.getCode(), msg);
                }
            }
        }
        // The same list is returned whether or not alarms were raised; callers learn of failures
        // only through isSuccess and exception in each entry.
        return resList;
    }

    /**
     * Executes the chain and then draws its results onto a template SVG named after the chain id,
     * returning the re-serialised document as an XML response with status 200. The template is
     * chosen by the chainId deviceChain holds after execution, which is why executeDeviceTrigger
     * resets it to the trigger loader before returning.
     */
    @Override
    public ResponseEntity<String> svg(RattletrapDeviceChain deviceChain) throws Exception {
        List<JSONObject> resList = null;
        // The trigger loader goes through executeDeviceTrigger so that, when the triggered
        // activity is still open, the activity chain's node results are passed to the drawing too;
        // every other chain id runs once.
        if(StringUtil.equals(deviceChain.getChainId(), "doDeviceTriggerChainLoader")){
            resList = executeDeviceTrigger(deviceChain);
        } else {
            resList = executeBusiness(deviceChain);
        }
        String basePath = null;
        // Templates live under a doc folder, below the working directory on Windows and below the
        // fixed /rattletrap root elsewhere; e.g. chainId doAreaActivityChain on Linux reads
        // /rattletrap/doc/doAreaActivityChain.svg.
        if(SystemUtil.isWindows()){
            basePath = System.getProperty("user.dir");
        } else {
            basePath = "/rattletrap";
        }
        // Create a document factory
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        // Batik's SAX-based SVG factory, built with the XML parser class Batik reports, parses the
        // template into a DOM that the SvgUtil calls below edit in place.
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
        // Load the document
        Path docPath = new File(basePath + "/doc").toPath().toAbsolutePath().normalize();
        // Both paths are normalised, so dot segments inside the chain id are resolved before the
        // containment test that follows.
        Path svgPath = docPath.resolve(deviceChain.getChainId() + ".svg").normalize();
        // Rejects any chain id whose file resolves outside the doc folder: ../x normalises to
        // basePath/x.svg, which does not start with basePath/doc, so Hutool's Assert throws
        // IllegalArgumentException naming the chain id before any file is read.
        Assert.isTrue(svgPath.startsWith(docPath) && !svgPath.equals(docPath),
                "[SVG]: chainId={} is invalid", deviceChain.getChainId());
        Document svgDocument = factory.createDocument(
                svgPath.toFile()
                        .toURI().toString()
        );
        // Path and rect elements are fetched once and shared by every SvgUtil call; DOM tag lists
        // are live, so each call sees the document as earlier calls left it.
        NodeList pathElements = svgDocument.getElementsByTagName("path");
        NodeList rectElements = svgDocument.getElementsByTagName("rect");
        // Filled by the SvgUtil calls below and then closed with the end element, giving the
        // ordered sequence of elements whose connecting lines are updated.
        LinkedList<Element> nodeElements = new LinkedList<>();
        SvgUtil.updateStartElement(pathElements, rectElements, nodeElements, svgDocument);
        // Node boxes are matched against resList and the chain's tuskCmpStepMap, so the same
        // results returned to API callers decide how the diagram is marked.
        SvgUtil.updateNodeElements(pathElements, rectElements, resList, nodeElements
                                        , deviceChain.getTuskCmpStepMap(), svgDocument);
        Element endElement = SvgUtil.getEndElement(pathElements, rectElements);
        nodeElements.add(endElement);
        // 更新线节点
        for(int i=0; i<nodeElements.size()-2; i++){
            // Each step joins element i to element i+1; with the bound size-2 and five elements
            // the pairs (0,1), (1,2) and (2,3) are updated while (3,4), which ends at the end
            // element, is not, and fewer than three elements update no line.
            Element preElement = nodeElements.get(i);
            Element currentElement = nodeElements.get(i+1);
            SvgUtil.updateLine4BetweenElement(preElement, currentElement, svgDocument);
        }

        // Batik's SVG-to-SVG transcoder writes the edited DOM back out as SVG text into an
        // in-memory buffer; nothing goes to disk, so the template file is the same for the next
        // request.
        SVGTranscoder transcoder = new SVGTranscoder();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(outputStream);
        TranscoderInput input = new TranscoderInput(svgDocument);
        TranscoderOutput output = new TranscoderOutput(writer);
        transcoder.transcode(input, output);
        // The writer buffers characters, so it must be flushed before the byte stream is read, or
        // the body could come out empty or cut short.
        writer.flush();
        // Create a ResponseEntity with the SVG document and return it
        HttpHeaders headers = new HttpHeaders();
        MediaType mediaType = new MediaType("application", "xml", StandardCharsets.UTF_8);
        headers.setContentType(mediaType);
        return new ResponseEntity<>(outputStream.toString(), headers, HttpStatus.OK);
    }

    /**
     * Runs the trigger loader and, when the trigger's activity is reported as not completed,
     * continues into the device activity chain on the same deviceChain, returning both runs'
     * results concatenated in that order.
     */
    @Override
    public List<JSONObject> executeDeviceTrigger(RattletrapDeviceChain deviceChain) throws Exception {
        ArrayList<JSONObject> res = new ArrayList<>();
        // The tusk step map read next is the one held by deviceChain, and it is not cleared before
        // the optional second run.
        res.addAll(executeBusiness(deviceChain));
        Map<String, Map<String, Object>> tuskCmpStepMap = deviceChain.getTuskCmpStepMap();
        Map<String, Object>  checkTriggerActivityCompletionMap = tuskCmpStepMap.get("checkTriggerActivityCompletionCmp");
        // When the completion-check node has no entry, only the first run's results are returned
        // and chainId is left as it was.
        if(checkTriggerActivityCompletionMap == null){
            return res;
        }
        // output_params must hold activity_completed as a Boolean; the cast unboxes it, so a
        // missing value throws NullPointerException here.
        Map<String, Object> o = (Map) checkTriggerActivityCompletionMap.get("output_params");
        boolean completion = (boolean) o.get("activity_completed");
        if(!completion){
            // Both values come from what getTriggeredActivityCmp recorded in the first run; the
            // activity chain then receives the uid together with the activity's stored request and
            // response.
            String activityUid = (String) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain
                    , "getTriggeredActivityCmp", "activity_uid");
            RattletrapDeviceActivity deviceActivity = (RattletrapDeviceActivity) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain
                    , "getTriggeredActivityCmp", "trigger_activity");
            Map<String, Object> inputParamMap = deviceChain.getInputParamMap();
            inputParamMap.put("activity_uid", activityUid);
            inputParamMap.put("activity_request", deviceActivity.getRequest());
            inputParamMap.put("activity_response", deviceActivity.getResponse());
            // executeBusiness now runs the activity chain against the same input map, which holds
            // the trigger inputs plus the three activity values just added.
            deviceChain.setChainId("doDeviceActivityChain");
            res.addAll(executeBusiness(deviceChain));
        }
        // svg picks its template by chainId after this returns, so the id must name the trigger
        // loader again rather than the activity chain.
        deviceChain.setChainId("doDeviceTriggerChainLoader");
        return res;
    }

    /**
     * Returns the input parameter names the helper reports for a chain; createDeviceTriggerChain
     * passes them to waitFutureObj.
     */
    @Override
    public List<String> getBusinessInputParamKeys(String chainId) throws Exception {
        return RattletrapLiteFlowHelper.getChainInputParamKeys(chainId);
    }

    /**
     * Diagnoses a device's area activity in stages: look it up, run it, check completion, then
     * inspect the last nested step. Each failing stage returns at once with one unsuccessful Cmp
     * and one message. Only a full pass returns two successful Cmps: getDeviceActivity with a
     * rebuilt activity, and executeDeviceActivity.
     */
    @Override
    public DebugDeviceVo debugDeviceAreaActivityBusiness(RattletrapDeviceChain deviceChain) throws Exception {
        DebugDeviceVo debugDeviceVo = new DebugDeviceVo();
        // msg starts as a device prefix and grows stage by stage; the first two failure paths
        // replace it with the bare exception text instead.
        String msg = "设备" + deviceChain.getDeviceName();
        // Device name and type go into the input map, where they remain for the later
        // doAreaActivityChain run on this same deviceChain.
        deviceChain.getInputParamMap().put("device_name", deviceChain.getDeviceName());
        deviceChain.getInputParamMap().put("device_type", deviceChain.getDeviceType());
        deviceChain.setChainId("getAreaActivityByDeviceNameChainLoader");
        List<JSONObject> resList = executeBusiness(deviceChain);
        // 校验是否存在异常
        for(JSONObject res : resList){
            // Any failed node in the lookup ends the diagnosis, charged to getDeviceActivity.
            if(!res.getBoolean("isSuccess")){
                msg = res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("getDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        JSONObject paladinAreaActivity = null;
        for(JSONObject res : resList){
            // Only this node's output is consulted; if the node is not in the results or recorded
            // no paladin_area_activity, the value stays null and the next check reports nothing
            // executing.
            if(StringUtil.isEquals(res.getString("nodeId"), "getPaladinAreaActivityByPaladinLettuceClientAndMapCodeCmp")){
                Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) res.get("tusk_cmp_step");
                Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
                paladinAreaActivity = (JSONObject) outputParamMap.get("paladin_area_activity");
                break;
            }
        }
        if(null == paladinAreaActivity){
            msg += "没有正在执行的设备活动";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        // The area activity chain runs on the same deviceChain and input map; the
        // paladin_area_activity found above is used only for the null check and the message.
        deviceChain.setChainId("doAreaActivityChain");
        resList = executeBusiness(deviceChain);
        for(JSONObject res : resList){
            // Failures in this run are charged to executeDeviceActivity, and msg is replaced by
            // the exception text.
            if(false == res.getBoolean("isSuccess")){
                msg = res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }

        // Stays false when no checkAreaActivityCompletionCmp result exists, so a run without that
        // node counts as still executing.
        boolean isCompletionOfAreaActivity = false;
        JSONObject checkAreaActivityCompletionCmpStep = null;
        for(JSONObject res : resList){
            if(StringUtil.isEquals(res.getString("nodeId"), "checkAreaActivityCompletionCmp")){
                checkAreaActivityCompletionCmpStep = res;
                isCompletionOfAreaActivity = isCompletionOfAreaActivity(res);
                break;
            }
        }
        // A completed area activity is reported as a failed getDeviceActivity, with the message
        // naming the cmdSeq and operation the completion node recorded.
        if(isCompletionOfAreaActivity){
            msg += "没有正在执行的设备活动";
            String tips = getCallbackAreaActivityTips(checkAreaActivityCompletionCmpStep);
            msg += tips;
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        // From here the activity counts as open, so the stored activity's cmdSeq and operation
        // text is appended before the nested results are examined.
        msg += getPaladinAreaActivityTips(paladinAreaActivity);

        // doAreaChainCmp's output_params must hold area_chain_cmp_step_map, a map of tusk step
        // maps read below; without this node the device is reported as having nothing executing.
        JSONObject doAreaChainCmpStep = null;
        for(JSONObject res : resList){
            if(StringUtil.isEquals(res.getString("nodeId"), "doAreaChainCmp")){
                doAreaChainCmpStep = res;
                break;
            }
        }
        if(null == doAreaChainCmpStep){
            msg += "没有正在执行的设备活动";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) doAreaChainCmpStep.get("tusk_cmp_step");
        Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
        Map<String, Map<String, Object>> areaChainTuskCmpStepMap = (Map<String, Map<String, Object>>) outputParamMap.get("area_chain_cmp_step_map");
        Map<String, Object> lastAreaChainTuskCmpStep = null;
        // Keeps only the last value in the map's iteration order, so which entry is inspected
        // depends on the map type stored; an empty map leaves it null.
        for(Map.Entry<String, Map<String, Object>> entry : areaChainTuskCmpStepMap.entrySet()){
            lastAreaChainTuskCmpStep = entry.getValue();
        }
        if(null == lastAreaChainTuskCmpStep){
            msg += "没有正在执行的设备活动";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        Map<String, Object> lastAreaChainTuskCmpOutputParamMap = (Map<String, Object>) lastAreaChainTuskCmpStep.get("output_params");
        // chain_cmp_step_list holds entries read the same way as executeBusiness results, through
        // isSuccess and exception.
        List<JSONObject> doAreaActivityChainResList = (List<JSONObject>) lastAreaChainTuskCmpOutputParamMap.get("chain_cmp_step_list");
        for(JSONObject res : doAreaActivityChainResList){
            // This failure appends the exception to msg, keeping the prefix and cmdSeq text built
            // so far.
            if(!res.getBoolean("isSuccess")){
                msg += res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        msg += "执行的设备活动是" + lastAreaChainTuskCmpOutputParamMap.get("activity_name");

        // The rebuilt activity takes name, device, request and response from the last nested
        // step's output_params through toStringOrNull, and is always marked EXECUTING.
        DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
        cmp.setId("getDeviceActivity");
        cmp.setSuccess(true);
        RattletrapDeviceActivity deviceActivity = new RattletrapDeviceActivity();
        deviceActivity.setDeviceName(StringUtil.toStringOrNull(lastAreaChainTuskCmpOutputParamMap.get("device_name")));
        deviceActivity.setName(StringUtil.toStringOrNull(lastAreaChainTuskCmpOutputParamMap.get("activity_name")));
        deviceActivity.setRequest(StringUtil.toStringOrNull(lastAreaChainTuskCmpOutputParamMap.get("activity_request")));
        deviceActivity.setResponse(StringUtil.toStringOrNull(lastAreaChainTuskCmpOutputParamMap.get("activity_response")));
        deviceActivity.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
        cmp.setDeviceActivity(deviceActivity);
        debugDeviceVo.getCmps().add(cmp);

        // A new Cmp object is made because the first one is already in the list.
        cmp = new DebugDeviceVo.Cmp();
        cmp.setId("executeDeviceActivity");
        cmp.setSuccess(true);
        debugDeviceVo.getCmps().add(cmp);

        debugDeviceVo.getMsgs().add(msg);
        return debugDeviceVo;
    }

    /**
     * Builds the completion message from the completion node's output_params. area_activity_type
     * is parsed to an integer and back to text before matching, so 01 becomes 1 and picks the
     * first operation word, 2 picks the second, and any other number leaves it empty. Non-numeric
     * or missing text makes Integer.valueOf throw NumberFormatException.
     */
    private String getCallbackAreaActivityTips(JSONObject checkAreaActivityCompletionCmpStep) {
        String tips = "已回传cmdSeq为%s的申请%s成功的结果";
        Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) checkAreaActivityCompletionCmpStep.get("tusk_cmp_step");
        Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
        String cmdSeq = (String) outputParamMap.get("cmd_seq");
        Integer areaActivityType = Integer.valueOf((String) outputParamMap.get("area_activity_type"));
        String operation = "";
        if(StringUtil.isEquals("1", String.valueOf(areaActivityType))){
            operation = "进入";
        } else if(StringUtil.isEquals("2", String.valueOf(areaActivityType))){
            operation = "释放";
        }
        // cmdSeq fills the first %s and the operation word the second; a null cmdSeq prints as
        // null.
        tips = String.format(tips, cmdSeq, operation);
        return tips;
    }

    /**
     * Diagnoses a device's current activity. A lookup chain yields a RattletrapDeviceActivity, a
     * chain built from it runs the activity, and the results choose between error, completed and
     * executing messages. The activity run uses the chain createDeviceChain returns, not the
     * caller's deviceChain.
     */
    @Override
    public DebugDeviceVo debugDeviceActivityBusiness(RattletrapDeviceChain deviceChain) throws Exception {
        DebugDeviceVo debugDeviceVo = new DebugDeviceVo();
        String msg = "设备" + deviceChain.getDeviceName();
        deviceChain.getInputParamMap().put("device_name", deviceChain.getDeviceName());
        deviceChain.getInputParamMap().put("device_type", deviceChain.getDeviceType());
        deviceChain.setChainId("getDeviceActivityByDeviceNameAndDeviceTypeChain");
        List<JSONObject> resList = executeBusiness(deviceChain);
        // 校验是否存在异常
        for(JSONObject res : resList){
            if(!res.getBoolean("isSuccess")){
                msg = res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("getDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        RattletrapDeviceActivity rattletrapDeviceActivity = null;
        for(JSONObject res : resList){
            // The activity is read only from this node's output_params; a missing node leaves it
            // null.
            if(StringUtil.isEquals(res.getString("nodeId"), "getDeviceActivityByDeviceNameAndDeviceTypeCmp")){
                Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) res.get("tusk_cmp_step");
                Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
                rattletrapDeviceActivity = (RattletrapDeviceActivity) outputParamMap.get("device_activity");
                break;
            }
        }
        if(null == rattletrapDeviceActivity){
            msg += "没有正在执行的设备活动";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        RattletrapDeviceChain rattletrapDeviceChain = RattletrapLiteFlowHelper.createDeviceChain(rattletrapDeviceActivity);
        resList = executeBusiness(rattletrapDeviceChain);
        for(JSONObject res : resList){
            // A failure here means the activity was found, so getDeviceActivity is marked
            // successful and only executeDeviceActivity failed, with the activity name and
            // exception in one message.
            if(false == res.getBoolean("isSuccess")){
                msg += getDeviceActivityTips(rattletrapDeviceActivity);
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("getDeviceActivity");
                cmp.setSuccess(true);
                debugDeviceVo.getCmps().add(cmp);
                msg += "，执行设备活动异常：" + res.getString("exception");
                cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        boolean isCompletionOfDeviceActivity = false;
        for(JSONObject res : resList){
            // Completion comes from the first node whose id starts with check and ends with
            // CompletionCmp; activity_completed must then be a Boolean, and without such a node
            // the activity counts as executing.
            if(res.getString("nodeId").startsWith("check") && res.getString("nodeId").endsWith("CompletionCmp")){
                Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) res.get("tusk_cmp_step");
                Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
                isCompletionOfDeviceActivity = (boolean) outputParamMap.get("activity_completed");
                break;
            }
        }
        // A completed activity is reported as a failed getDeviceActivity; the Lego callback node,
        // when present, adds whether the callback succeeded and the activity name.
        if(isCompletionOfDeviceActivity){
            msg += "没有正在执行的设备活动，";
            JSONObject legoCallbackCmpStep = null;
            for(JSONObject res : resList){
                if(StringUtil.isEquals("callbackLegoLotharDetailCmp", res.getString("nodeId"))){
                    legoCallbackCmpStep = res;
                    break;
                }
            }
            if(null != legoCallbackCmpStep){
                String tips = getLegoCallbackTips(legoCallbackCmpStep);
                msg += tips;
            }
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }

        // No failure and no completion were found, so both stages are reported as successful.
        msg += getDeviceActivityTips(rattletrapDeviceActivity);

        DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
        cmp.setId("getDeviceActivity");
        cmp.setSuccess(true);
        debugDeviceVo.getCmps().add(cmp);

        cmp = new DebugDeviceVo.Cmp();
        cmp.setId("executeDeviceActivity");
        cmp.setSuccess(true);
        debugDeviceVo.getCmps().add(cmp);

        debugDeviceVo.getMsgs().add(msg);
        return debugDeviceVo;
    }

    /**
     * Same staged diagnosis as debugDeviceActivityBusiness, except that the lookup yields the
     * activity as stored JSON converted with fastjson, and a completed activity is explained
     * through the task callback node. Failure messages here are appended to the robot prefix
     * instead of replacing it.
     */
    @Override
    public DebugDeviceVo debugRobotActivityBusiness(RattletrapDeviceChain deviceChain) throws Exception {
        DebugDeviceVo debugDeviceVo = new DebugDeviceVo();
        String msg = "机器人" + deviceChain.getDeviceName();
        deviceChain.getInputParamMap().put("device_name", deviceChain.getDeviceName());
        deviceChain.getInputParamMap().put("device_type", deviceChain.getDeviceType());
        deviceChain.setChainId("getDeviceActivityByDeviceNameAndRobotChain");
        List<JSONObject> resList = executeBusiness(deviceChain);
        // 校验是否存在异常
        for(JSONObject res : resList){
            if(!res.getBoolean("isSuccess")){
                msg += "获取设备活动异常：";
                msg += res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("getDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        JSONObject paladinDeviceActivity = null;
        for(JSONObject res : resList){
            if(StringUtil.isEquals(res.getString("nodeId"), "getPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp")){
                Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) res.get("tusk_cmp_step");
                Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
                paladinDeviceActivity = (JSONObject) outputParamMap.get("paladin_device_activity");
                break;
            }
        }
        if(null == paladinDeviceActivity){
            msg += "没有正在执行的设备活动";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        // fastjson maps the stored JSON fields onto RattletrapDeviceActivity by property name.
        RattletrapDeviceActivity rattletrapDeviceActivity = JSONObject.toJavaObject(paladinDeviceActivity, RattletrapDeviceActivity.class);
        RattletrapDeviceChain rattletrapDeviceChain = RattletrapLiteFlowHelper.createDeviceChain(rattletrapDeviceActivity);
        resList = executeBusiness(rattletrapDeviceChain);
        for(JSONObject res : resList){
            if(false == res.getBoolean("isSuccess")){
                msg = msg+ "执行设备活动异常：";
                msg = msg+ res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        boolean isCompletionOfDeviceActivity = false;
        for(JSONObject res : resList){
            if(res.getString("nodeId").startsWith("check") && res.getString("nodeId").endsWith("CompletionCmp")){
                Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) res.get("tusk_cmp_step");
                Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
                isCompletionOfDeviceActivity = (boolean) outputParamMap.get("activity_completed");
                break;
            }
        }
        if(isCompletionOfDeviceActivity){
            msg += "没有正在执行的设备活动";
            JSONObject taskCallbackCmpStep = null;
            for(JSONObject res : resList){
                // Only the MQ task callback node is consulted here, where the device variant looks
                // for the Lego callback node.
                if(StringUtil.isEquals("callbackTaskLotharDetailCmpByMq", res.getString("nodeId"))){
                    taskCallbackCmpStep = res;
                    break;
                }
            }
            if(null != taskCallbackCmpStep){
                String tips = getTaskCallbackTips(taskCallbackCmpStep);
                msg += tips;
            }
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        msg += getDeviceActivityTips(rattletrapDeviceActivity);

        DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
        cmp.setId("getDeviceActivity");
        cmp.setSuccess(true);
        debugDeviceVo.getCmps().add(cmp);

        cmp = new DebugDeviceVo.Cmp();
        cmp.setId("executeDeviceActivity");
        cmp.setSuccess(true);
        debugDeviceVo.getCmps().add(cmp);

        debugDeviceVo.getMsgs().add(msg);
        return debugDeviceVo;
    }

    /**
     * Diagnoses one trigger in two runs on a chain built here: a lookup chain for the trigger,
     * then executeDeviceTrigger. The last result of the second run picks the status message, and
     * every outcome reports under the single Cmp id executeDeviceTrigger.
     */
    @Override
    public DebugDeviceVo debugTriggerBusiness(String deviceName, String deviceType, String triggerId) throws Exception {
        DebugDeviceVo debugDeviceVo = new DebugDeviceVo();
        String msg = "触发器" + triggerId;
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(deviceName);
        deviceChain.setDeviceType(deviceType);
        deviceChain.setChainId("getDeviceTriggerByDeviceNameAndDeviceTypeChain");
        // trigger_id is the only input set here; device name and type travel on the chain object,
        // not in the input map.
        deviceChain.getInputParamMap().put("trigger_id", triggerId);
        List<JSONObject> resList = executeBusiness(deviceChain);
        // 校验是否存在异常
        for(JSONObject res : resList){
            // Any failure in the lookup stops here, with the exception appended to the trigger
            // prefix.
            if(!res.getBoolean("isSuccess")){
                msg += "获取触发器异常：";
                msg += res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceTrigger");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        // The same deviceChain, input map included, is switched to the trigger loader, and
        // executeDeviceTrigger may append the activity chain's results after the loader's.
        deviceChain.setChainId("doDeviceTriggerChainLoader");
        resList = executeDeviceTrigger(deviceChain);
        // 校验是否存在异常
        for(JSONObject res : resList){
            if(!res.getBoolean("isSuccess")){
                // Here msg is replaced by the exception text, dropping the trigger prefix.
                msg = res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceTrigger");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        // The last entry comes from the activity chain whenever that second run added results; the
        // list must be non-empty, or get throws IndexOutOfBoundsException.
        JSONObject res = resList.get(resList.size()-1);
        String nodeId = res.getString("nodeId");
        DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
        // Exact, case-sensitive match: three named check nodes map to three fixed status messages,
        // and any other last node, including an activity chain node, falls to the executing
        // message. Every branch reports success because failures were handled above.
        switch (nodeId){
            case "checkDeviceTriggerCompletionCmp":
                msg += "已执行完成";
                cmp.setId("executeDeviceTrigger");
                cmp.setSuccess(true);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            case "checkDeviceTriggerExecutableCmp":
                msg += "未开启";
                cmp.setId("executeDeviceTrigger");
                cmp.setSuccess(true);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            case "CheckDeviceTriggerActivableCmp":
                msg += "未被激活";
                cmp.setId("executeDeviceTrigger");
                cmp.setSuccess(true);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            default:
                msg += "正在执行";
                cmp.setId("executeDeviceTrigger");
                cmp.setSuccess(true);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
        }
    }

    /**
     * callback_success must be a Boolean and task_callback a RattletrapTaskCallbackPaladin; the
     * task detail id is appended right after the chosen wording with no separator.
     */
    private String getTaskCallbackTips(JSONObject taskCallbackCmpStep) {
        String tips = "";
        Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) taskCallbackCmpStep.get("tusk_cmp_step");
        Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
        boolean callbackSuccess = (boolean) outputParamMap.get("callback_success");
        if(callbackSuccess){
            tips += "已回传任务详情";
        } else{
            tips += "正在回传任务详情";
        }
        RattletrapTaskCallbackPaladin taskCallbackPaladin = (RattletrapTaskCallbackPaladin) outputParamMap.get("task_callback");
        tips += taskCallbackPaladin.getTaskDetailId();
        return tips;
    }

    /**
     * Same shape as getTaskCallbackTips, but the appended value is the activity_name string, which
     * prints as null when absent.
     */
    private String getLegoCallbackTips(JSONObject legoCallbackCmpStep) {
        String tips = "";
        Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) legoCallbackCmpStep.get("tusk_cmp_step");
        Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
        boolean callbackSuccess = (boolean) outputParamMap.get("callback_success");
        if(callbackSuccess){
            tips += "已回传Lego触发的设备活动";
        } else{
            tips += "正在回传Lego触发的设备活动";
        }
        String activityName = (String) outputParamMap.get("activity_name");
        tips += activityName;
        return tips;
    }

    /**
     * Robot form of the area diagnosis. Failures append to the prefix, a completed activity adds
     * no callback detail, and the doAreaChainCmp node's own chain_cmp_step_list is checked before
     * the last nested step's list.
     */
    @Override
    public DebugDeviceVo debugRobotAreaActivityBusiness(RattletrapDeviceChain deviceChain) throws Exception {
        DebugDeviceVo debugDeviceVo = new DebugDeviceVo();
        String msg = "机器人" + deviceChain.getDeviceName();
        deviceChain.getInputParamMap().put("device_name", deviceChain.getDeviceName());
        deviceChain.getInputParamMap().put("device_type", deviceChain.getDeviceType());
        deviceChain.setChainId("getAreaActivityByDeviceNameAndRobotChain");
        List<JSONObject> resList = executeBusiness(deviceChain);
        // 校验是否存在异常
        for(JSONObject res : resList){
            if(!res.getBoolean("isSuccess")){
                msg += "获取区域申请异常：";
                msg += res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("getDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        JSONObject paladinAreaActivity = null;
        for(JSONObject res : resList){
            if(StringUtil.isEquals(res.getString("nodeId"), "getPaladinAreaActivityByPaladinLettuceClientAndRobotCmp")){
                Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) res.get("tusk_cmp_step");
                Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
                paladinAreaActivity = (JSONObject) outputParamMap.get("paladin_area_activity");
                break;
            }
        }
        if(null == paladinAreaActivity){
            msg += "没有区域申请";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        // Runs on the same deviceChain as the lookup, so the input map still holds device_name and
        // device_type.
        deviceChain.setChainId("doAreaActivityChain");
        resList = executeBusiness(deviceChain);
        for(JSONObject res : resList){
            if(false == res.getBoolean("isSuccess")){
                msg = msg+ "执行区域申请异常：";
                msg = msg+ res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }

        boolean isCompletionOfAreaActivity = false;
        for(JSONObject res : resList){
            if(StringUtil.isEquals(res.getString("nodeId"), "checkAreaActivityCompletionCmp")){
                isCompletionOfAreaActivity = isCompletionOfAreaActivity(res);
                break;
            }
        }
        if(isCompletionOfAreaActivity){
            msg += "没有区域申请";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }

        JSONObject doAreaChainCmpStep = null;
        for(JSONObject res : resList){
            if(StringUtil.isEquals(res.getString("nodeId"), "doAreaChainCmp")){
                doAreaChainCmpStep = res;
                break;
            }
        }
        if(null == doAreaChainCmpStep){
            msg += "没有区域申请";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) doAreaChainCmpStep.get("tusk_cmp_step");
        Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
        // resList is reused for doAreaChainCmp's own step list; the earlier results are not read
        // after this point.
        resList = (List<JSONObject>) outputParamMap.get("chain_cmp_step_list");
        for(JSONObject res : resList){
            if(!res.getBoolean("isSuccess")){
                msg = msg+ "执行区域申请异常：";
                msg = msg+ res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }
        // Read from the same output_params as chain_cmp_step_list; only the last value in
        // iteration order is inspected, and an empty map leaves it null.
        Map<String, Map<String, Object>> areaChainTuskCmpStepMap = (Map<String, Map<String, Object>>) outputParamMap.get("area_chain_cmp_step_map");
        Map<String, Object> lastAreaChainTuskCmpStep = null;
        for(Map.Entry<String, Map<String, Object>> entry : areaChainTuskCmpStepMap.entrySet()){
            lastAreaChainTuskCmpStep = entry.getValue();
        }
        if(null == lastAreaChainTuskCmpStep){
            msg += "没有区域申请";
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
            debugDeviceVo.getMsgs().add(msg);
            return debugDeviceVo;
        }
        Map<String, Object> lastAreaChainTuskCmpOutputParamMap = (Map<String, Object>) lastAreaChainTuskCmpStep.get("output_params");
        List<JSONObject> doAreaActivityChainResList = (List<JSONObject>) lastAreaChainTuskCmpOutputParamMap.get("chain_cmp_step_list");
        for(JSONObject res : doAreaActivityChainResList){
            if(!res.getBoolean("isSuccess")){
                msg = msg+ "区域申请异常：";
                msg = msg+ res.getString("exception");
                DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
                cmp.setId("executeDeviceActivity");
                cmp.setSuccess(false);
                debugDeviceVo.getCmps().add(cmp);
                debugDeviceVo.getMsgs().add(msg);
                return debugDeviceVo;
            }
        }

        // String.valueOf turns a missing device_name into the text null rather than failing.
        String deviceName = String.valueOf(lastAreaChainTuskCmpOutputParamMap.get("device_name"));
        // Combines the stored activity's cmdSeq and operation with the device name taken from the
        // last nested step.
        msg += getPaladinAreaActivityTips4Robot(paladinAreaActivity, deviceName);
        msg += "执行的设备活动是" + lastAreaChainTuskCmpOutputParamMap.get("activity_name");

        DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
        cmp.setId("getDeviceActivity");
        cmp.setSuccess(true);
        debugDeviceVo.getCmps().add(cmp);

        cmp = new DebugDeviceVo.Cmp();
        cmp.setId("executeDeviceActivity");
        cmp.setSuccess(true);
        debugDeviceVo.getCmps().add(cmp);

        debugDeviceVo.getMsgs().add(msg);
        return debugDeviceVo;
    }

    /**
     * Renders one device's current activity: getDeviceActivity finds it or throws, and the chain
     * built from it is drawn with the doDeviceActivityChain template.
     */
    @Override
    public ResponseEntity<String> svgDeviceActivity(String deviceType, String deviceName) throws Exception {
        RattletrapDeviceActivity deviceActivity = getDeviceActivity(deviceType, deviceName);
        RattletrapDeviceChain deviceChain = RattletrapLiteFlowHelper.createDeviceChain(deviceActivity);
        // Overrides whatever chain id createDeviceChain set, so the activity is always run and
        // drawn through doDeviceActivityChain.
        deviceChain.setChainId("doDeviceActivityChain");
        return svg(deviceChain);
    }

    /**
     * Same preparation as svgDeviceActivity, returning the raw results instead of a diagram.
     */
    @Override
    public List<JSONObject> executeDeviceActivity(String deviceType, String deviceName) throws Exception {
        RattletrapDeviceActivity deviceActivity = getDeviceActivity(deviceType, deviceName);
        RattletrapDeviceChain deviceChain = RattletrapLiteFlowHelper.createDeviceChain(deviceActivity);
        deviceChain.setChainId("doDeviceActivityChain");
        return executeBusiness(deviceChain);
    }

    /**
     * The chain built here carries the trigger loader id, so svg routes it through
     * executeDeviceTrigger and loads that loader's template.
     */
    @Override
    public ResponseEntity<String> svgDeviceTrigger(String deviceType, String deviceName, String triggerId) throws Exception {
        RattletrapDeviceChain deviceTriggerChain = createDeviceTriggerChain(deviceType, deviceName, triggerId);
        return svg(deviceTriggerChain);
    }

    /**
     * Builds the trigger chain from configuration and delegates to the chain-based
     * executeDeviceTrigger.
     */
    @Override
    public List<JSONObject> executeDeviceTrigger(String deviceType, String deviceName, String triggerId) throws Exception {
        RattletrapDeviceChain deviceTriggerChain = createDeviceTriggerChain(deviceType, deviceName, triggerId);
        return executeDeviceTrigger(deviceTriggerChain);
    }

    /**
     * The alarm report chain id is not the trigger loader, so svg runs it once through
     * executeBusiness and loads the doAlarmReportChainLoader template.
     */
    @Override
    public ResponseEntity<String> svgAlarmReport(String deviceType, String deviceName, String serviceType) throws Exception {
        RattletrapDeviceChain alarmReportChain = createAlarmReportChain(deviceType, deviceName, serviceType);
        return svg(alarmReportChain);
    }

    @Override
    public List<JSONObject> executeAlarmReport(String deviceType, String deviceName, String serviceType) throws Exception {
        RattletrapDeviceChain alarmReportChain = createAlarmReportChain(deviceType, deviceName, serviceType);
        return executeBusiness(alarmReportChain);
    }

    /**
     * Runs the area activity chain for one stored activity, read from the hash
     * paladin:area:activity under areaCode through the client for serviceId. No device name or
     * type is set, so failing nodes raise no alarm in executeBusiness.
     */
    @Override
    public List<JSONObject> executeAreaActivity(Integer serviceId, String areaCode) throws Exception {
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(serviceId);
        Object o = paladinLettuceClient.hget("paladin:area:activity", areaCode);
        // Hutool's Assert throws IllegalArgumentException with serviceId and areaCode in the
        // message when the hash has no entry.
        Assert.notNull(o, "[AREA_ACTIVITY]: serviceId={} areaCode={} areaActivity is nonexistent",  serviceId, areaCode);
        // Serialising and reparsing turns whatever object the client returned into a JSONObject
        // before it becomes the chain input.
        JSONObject paladinAreaActivity = JSONObject.parseObject(JSONObject.toJSONString(o));
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.getInputParamMap().put("paladin_area_activity", paladinAreaActivity);
        deviceChain.setChainId("doAreaActivityChain");
        List<JSONObject> resList = executeBusiness(deviceChain);
        return resList;
    }

    /**
     * Only fills fields of a new alarm report chain; nothing runs until svgAlarmReport or
     * executeAlarmReport passes it on.
     */
    private RattletrapDeviceChain createAlarmReportChain(String deviceType, String deviceName, String serviceType){
        RattletrapDeviceChain alarmReportChain = new RattletrapDeviceChain();
        List<String> reportModes = List.of("confirm", "unConfirm");
        alarmReportChain.setChainId("doAlarmReportChainLoader");
        alarmReportChain.setDeviceType(deviceType);
        alarmReportChain.setDeviceName(deviceName);
        // device and the empty string both become empty and set report_mode to confirm; any other
        // value passes through without report_mode, and null stays null without it.
        serviceType = "device".equals(serviceType) ? "" : serviceType;
        alarmReportChain.getInputParamMap().put("service_type", serviceType);
        ResponseEntity<String> svg = null;
        if("".equals(serviceType)){
            alarmReportChain.getInputParamMap().put("report_mode", "confirm");
        }
        return alarmReportChain;
    }

    /**
     * Builds the trigger chain from configuration: it looks the trigger up or throws, calls
     * updateFutureParam and waitFutureObj, then normalises device_status and adds activity_uid.
     */
    private RattletrapDeviceChain createDeviceTriggerChain(String deviceType, String deviceName, String triggerId) throws Exception {
        RattletrapDeviceChain deviceTriggerChain = new RattletrapDeviceChain();
        DeviceTrigger deviceTrigger = DeviceTriggerConfigHelper.getOne(deviceName, deviceType, triggerId);
        // A trigger id not configured for this device name and type throws
        // IllegalArgumentException naming all three.
        Assert.notNull(deviceTrigger, "[DEVICE_CHAIN]: deviceType={} deviceName={} triggerId={} deviceTrigger is nonexistent",  deviceType, deviceName, triggerId);
        deviceTriggerChain.setDeviceName(deviceName);
        deviceTriggerChain.setDeviceType(deviceType);
        deviceTriggerChain.getInputParamMap().put("device_trigger", deviceTrigger);
        deviceTriggerChain.setChainId("doDeviceTriggerChainLoader");
        RattletrapLiteFlowHelper.updateFutureParam(deviceType, deviceName, deviceTriggerChain);
        // The keys come from the chain id set just above, so that id must be assigned before this
        // lookup; device_status is read only after waitFutureObj returns.
        List<String> chainInputParamKeys = getBusinessInputParamKeys(deviceTriggerChain.getChainId());
        deviceTriggerChain.waitFutureObj(chainInputParamKeys, 3);
        Object o2 = deviceTriggerChain.getInputParamMap().get("device_status");
        // Round-tripping through JSON text turns the stored device status into a JSONObject, which
        // replaces the original under the same key.
        JSONObject deviceStatus = JSONObject.parseObject(JSONObject.toJSONString(o2));
        deviceTriggerChain.getInputParamMap().put("device_status", deviceStatus);
        // Taken from the trigger configuration; executeDeviceTrigger overwrites it with
        // getTriggeredActivityCmp's value when the activity is not completed.
        deviceTriggerChain.getInputParamMap().put("activity_uid", deviceTrigger.getTriggerActivityUid());
        return deviceTriggerChain;
    }

    /**
     * Finds one device's executing activity in one of two stores, chosen by device type, and
     * throws IllegalArgumentException when neither yields one.
     */
    private RattletrapDeviceActivity getDeviceActivity(String deviceType, String deviceName) {
        RattletrapDeviceActivity activity = null;
        // Types in AGV_DEVICE_LIST read the hash paladin:device:activity by device name, through
        // the client for the tuskServiceId in the device's status, so both a status entry and an
        // activity entry are required and each is asserted.
        if(DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)){
            JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
            Assert.notNull(deviceStatus, "[DEVICE_STATUS]: deviceType={} deviceName={} deviceStatus is nonexistent",  deviceType, deviceName);
            Integer serviceId = deviceStatus.getInteger("tuskServiceId");
            PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(serviceId);
            Object o1 = paladinLettuceClient.hget("paladin:device:activity", deviceName);
            Assert.notNull(o1, "[DEVICE_ACTIVITY]: deviceType={} deviceName={} deviceActivity is nonexistent",  deviceType, deviceName);
            JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(o1));
            activity = JSONObject.toJavaObject(json, RattletrapDeviceActivity.class);
        } else {
            // Other types come from the executing-activity helper and are tagged with from LEGO; a
            // null result skips the tag and is rejected by the final assertion.
            activity = ExecutingRattletrapDeviceActivityHelper.getOneExecutingTriggeredByTusk(deviceName, deviceType);
            if(ObjectUtil.isNotNull(activity)){
                activity.setFrom("LEGO");
            }
        }
        Assert.notNull(activity, "[DEVICE_ACTIVITY]: deviceType={} deviceName={} deviceActivity is nonexistent",  deviceType, deviceName);
        return activity;
    }

    /**
     * Message for an area activity still running. areaActivityType is compared as raw text, so
     * only exactly 1 or 2 pick an operation word; with no integer round-trip as in
     * getCallbackAreaActivityTips, 01 leaves the operation empty.
     */
    private String getPaladinAreaActivityTips(JSONObject paladinAreaActivity) throws Exception {
        String tips = "正在执行cmdSeq为%s的申请%s操作, ";
        String cmdSeq = paladinAreaActivity.getString("cmdSeq");
        String operation = "";
        if(StringUtil.isEquals("1", paladinAreaActivity.getString("areaActivityType"))){
            operation = "通过";
        } else if(StringUtil.isEquals("2", paladinAreaActivity.getString("areaActivityType"))){
            operation = "释放";
        }
        tips = String.format(tips, cmdSeq, operation);
        return tips;
    }

    /**
     * Format arguments are operation, device name and cmdSeq, in the order of the template's three
     * %s.
     */
    private String getPaladinAreaActivityTips4Robot(JSONObject paladinAreaActivity, String deviceName) throws Exception {
        String tips = "正在申请%s设备%s, 申请的cmdSeq为%s,";
        String cmdSeq = paladinAreaActivity.getString("cmdSeq");
        String operation = "";
        if(StringUtil.isEquals("1", paladinAreaActivity.getString("areaActivityType"))){
            operation = "通过";
        } else if(StringUtil.isEquals("2", paladinAreaActivity.getString("areaActivityType"))){
            operation = "释放";
        }
        tips = String.format(tips, operation, deviceName, cmdSeq);
        return tips;
    }

    /**
     * A null activity name prints as null through String.format.
     */
    private String getDeviceActivityTips(RattletrapDeviceActivity deviceActivity) throws Exception {
        String tips = "正在执行的设备活动是%s";
        tips = String.format(tips, deviceActivity.getName());
        return tips;
    }

    /**
     * Reads activity_completed from a result entry's tusk step output_params; unboxing needs a
     * Boolean, so a missing value throws NullPointerException.
     */
    private boolean isCompletionOfAreaActivity(JSONObject cmpStep) throws Exception {
        Map<String, Map<String, Object>> tuskCmpStepMap = (Map<String, Map<String, Object>>) cmpStep.get("tusk_cmp_step");
        Map<String, Object> outputParamMap = tuskCmpStepMap.get("output_params");
        boolean isCompletion = (boolean) outputParamMap.get("activity_completed");
        return isCompletion;
    }

}
