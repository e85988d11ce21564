/*
 * Locates PLC message-template JSON files and maps protocol type strings to their file names.
 * getConfigByProtocolName picks a file name, and getTuskPlcConfig reads that file from a doc/plc
 * directory under a platform-dependent base path and parses it into a JSONObject.
 */
package com.melrerel.rattletrap.device.plc.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.SystemUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.FileUtil;

public class TuskPlcConfigHelper {

	public static final String MODBUS_TCP_FILE_NAME = "ModbusTcpMsgTemplate.json";

	public static final String MC1E_FILE_NAME = "Mc1eMsgTemplate.json";
	public static final String OM_RON_FILE_NAME = "OmRonFinsTcpMsgTemplate.json";

	public static final String MODBUS_RTU_FILE_NAME = "ModbusRtuMsgTemplate.json";

	/**
	 * 获取配置信息
	 *
	 * @param fileName
	 * @return
	 */
	public static JSONObject getTuskPlcConfig(String fileName) {
        String basePath;
		// On Windows the base is the working directory; elsewhere it is the fixed /rattletrap
		// root, so a file resolves to, for example, /rattletrap/doc/plc/ModbusTcpMsgTemplate.json.
		if (SystemUtil.isWindows()) {
            basePath = System.getProperty("user.dir");
        } else {
            basePath = "/rattletrap";
        }
        String content = FileUtil.getInstance().readFile(basePath+"/doc/plc/" + fileName);
		return JSON.parseObject(content);
	}

	/**
	 * 根据通讯协议名称获取配置文件名
	 *
	 * @param protocolType
	 * @return
	 */
	public static String getConfigByProtocolName(String protocolType) {
		if (ProtocolTypeEnum.MODBUS_TCP.getType().equals(protocolType)) {
			return MODBUS_TCP_FILE_NAME;
		} else if (ProtocolTypeEnum.FINS_TCP.getType().equals(protocolType)) {
			return OM_RON_FILE_NAME;
		} else if (ProtocolTypeEnum.MODBUS_RTU.getType().equals(protocolType)) {
			return MODBUS_RTU_FILE_NAME;
		}
		// Any other protocol type, including null, yields null.
		return null;
	}
}
