/*
 * Builds a read target from a DeviceConfig: connection data, start address, quantity, protocol and
 * an ordered address list taken from the status-parse JSON. Equality and hashing compare ip, port,
 * startAddress and addressNum. They also compare the address list when the protocol is the
 * SIEMENS_S7 type, so instances can be deduplicated in sets and maps.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.system.dto.ServerProtocol;
import com.melrerel.common.task.enums.ProtocolTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClientProtocolForReading extends ServerProtocol {

    /** 服务器的ip */
    private String ip;
    /** 服务器的端口 */
    private Integer port;
    /** 起始地址  */
    private String startAddress;
    /** 读取的线圈数量  */
    private Integer addressNum;
    /** 协议 */
    private String protocol;
    /** 从状态解析配置中取出的地址列表 */
    private List<String> addresses;

    public ClientProtocolForReading(DeviceConfig deviceConfig) {
        super(deviceConfig);
        this.ip = deviceConfig.getIp();
        this.port = deviceConfig.getPort();
        this.startAddress = deviceConfig.getStartingAddr();
        this.addressNum = deviceConfig.getQuantityOfCoils();
        this.addresses = getAddresses(deviceConfig);
        this.protocol = deviceConfig.getProtocol();
    }

    /**
     * Returns an empty list when statusParse is empty or has no "status" object. Otherwise it
     * returns the values of "status" in document order. For example,
     * {"status":{"a":"X1","b":"X2"}} gives ["X1","X2"]. Malformed JSON is not caught here.
     */
    public List<String> getAddresses(DeviceConfig deviceConfig) {
        List<String> addresses = new ArrayList<>();
        String statusParse = deviceConfig.getStatusParse();
        if (StringUtil.isEmpty(statusParse)) {
            return addresses;
        }

        JSONObject parseJson = JSONObject.parseObject(statusParse, Feature.OrderedField);
        JSONObject statusJson = parseJson.getJSONObject("status");
        if (Objects.isNull(statusJson)) {
            return addresses;
        }

        // Serialising the values collection and parsing it back as a String array turns it into a
        // List<String>. OrderedField keeps the values in the same order as in the source text.
        addresses = JSONObject.parseArray(JSONObject.toJSONString(statusJson.values()),
                String.class, Feature.OrderedField);

        return addresses;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ClientProtocolForReading that = (ClientProtocolForReading) o;
        boolean otherCondition = Objects.equals(ip, that.ip)
                && Objects.equals(port, that.port)
                && Objects.equals(startAddress, that.startAddress)
                && Objects.equals(addressNum, that.addressNum);

        boolean addressCondition = !ProtocolTypeEnum.SIEMENS_S7.getType().equals(protocol)
                || Objects.equals(addresses, that.addresses);

        return otherCondition && addressCondition;
    }

    @Override
    public int hashCode() {
        // Addresses are hashed only for SIEMENS_S7, which keeps hashCode in step with equals:
        // equal objects of other protocols may hold different address lists.
        return ProtocolTypeEnum.SIEMENS_S7.getType().equals(protocol)
                ?  Objects.hash(ip, port, startAddress, addressNum, addresses)
                :  Objects.hash(ip, port, startAddress, addressNum);
    }
}
