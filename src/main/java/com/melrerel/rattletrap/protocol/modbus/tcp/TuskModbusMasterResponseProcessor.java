/*
 * Handles each response frame for a Modbus TCP master client built by the helper. The base class
 * checks whether the response matches its request; a mismatch is logged with the response, and the
 * match result is returned to the library. For read-holding-registers requests, the start address
 * and the request value are logged at debug level. The transaction identifier offset goes to the
 * base class, and the device configs are a Lombok property the helper sets after construction.
 */
package com.melrerel.rattletrap.protocol.modbus.tcp;

import com.github.zengfr.easymodbus4j.func.AbstractRequest;
import com.github.zengfr.easymodbus4j.func.request.ReadHoldingRegistersRequest;
import com.github.zengfr.easymodbus4j.func.request.WriteMultipleRegistersRequest;
import com.github.zengfr.easymodbus4j.func.response.WriteMultipleRegistersResponse;
import com.github.zengfr.easymodbus4j.processor.AbstractModbusProcessor;
import com.github.zengfr.easymodbus4j.processor.ModbusMasterResponseProcessor;
import com.github.zengfr.easymodbus4j.protocol.ModbusFunction;
import com.melrerel.common.device.dto.DeviceConfig;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 处理modbus服务端的响应
 */
@Data
public class TuskModbusMasterResponseProcessor extends AbstractModbusProcessor implements ModbusMasterResponseProcessor {

	private static final Logger log = LoggerFactory.getLogger(TuskModbusMasterResponseProcessor.class);

	/**
	 * Holds an empty list until the helper calls setConfigList.
	 */
	private List<DeviceConfig> configList = new ArrayList<>();

	public TuskModbusMasterResponseProcessor(short transactionIdentifierOffset) {
		// Passes the offset and a fixed true flag to AbstractModbusProcessor.
		super(transactionIdentifierOffset, true);
	}

	@Override
	public boolean processResponseFrame(Channel channel, int unitId, AbstractRequest reqFunc, ModbusFunction respFunc) {
		// A mismatch does not stop the rest of the method; it is only logged here and reported
		// through the return value.
		boolean success = isRequestResponseMatch(reqFunc, respFunc);
		if (!success) {
			log.error("[MODBUS][RESP_FUNC]: {}", respFunc);
		}

		if (reqFunc instanceof ReadHoldingRegistersRequest) {
			ReadHoldingRegistersRequest req = (ReadHoldingRegistersRequest) reqFunc;
			int startingAddress = req.getStartingAddress();
			// The request's value field is what the debug line prints as the quantity.
			int quantityOfCoils = req.getValue();

			log.debug("[MODBUS_DEVICE_REQ]: startingAddress={} quantityOfCoils={}", startingAddress, quantityOfCoils);
		}

		if (reqFunc instanceof WriteMultipleRegistersRequest) {
			WriteMultipleRegistersRequest req = (WriteMultipleRegistersRequest) reqFunc;
			int startingAddress = req.getStartingAddress();
			int quantityOfRegisters = req.getValue();
			int byteCount = req.getByteCount();
			int[] registers = req.getRegisters();
		}

		if (respFunc instanceof WriteMultipleRegistersResponse) {
			WriteMultipleRegistersResponse resp = (WriteMultipleRegistersResponse) respFunc;
			int startingAddress = resp.getStartingAddress();
			int quantityOfRegisters = resp.getValue();
		}

		return success;
	}

}
