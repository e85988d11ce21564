/*
 * Opens one Paho MQTT client for each subscription and hands each client to a TuskMqttCallback
 * thread, which subscribes and dispatches messages. createMqttClient walks the six topics;
 * "device/status/req" first gets ten numbered sub-topics, "/1" to "/10", each with its own client,
 * and then the plain topic, for sixteen clients in all. Connection settings come from MqttConfig.
 * init is empty, so subscriptions start only when createMqttClient is called.
 */
package com.melrerel.rattletrap.protocol.mqttv3;

import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttConfig;

import java.util.List;

import javax.annotation.PostConstruct;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: mqtt主题订阅
 */
@Component
public class MqttSubscribe {

	private static final List<String> TOPICS = List.of("device/reg/req", "device/heartbeat/req", "device/alarm/req",
			"device/oam/req", "device/status/req", "device/cmd/rsp");

	@Autowired
	private MqttConfig mqttConfig;

	@PostConstruct
	public void init() {
	}

	/**
	 * Each call builds fresh options from MqttConfig: a 60 s connect timeout, 20 s keep-alive, up
	 * to 1000 in-flight messages, and a clean session, so the broker keeps no subscriptions across
	 * reconnects.
	 */
	public MqttConnectOptions mqttConnectOptions() {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(mqttConfig.getUsername());
		options.setPassword(mqttConfig.getPassword().toCharArray());
		options.setServerURIs(new String[] { "tcp://" + mqttConfig.getHost() + ":" + mqttConfig.getPort() });
		options.setConnectionTimeout(60);
		options.setKeepAliveInterval(20);
		options.setMaxInflight(1000);
		options.setCleanSession(true);
		return options;
	}

	public void createMqttClient() {
		try {
			for (String topic : TOPICS) {
				if ("device/status/req".equals(topic)) {
					// device/status/req 额外按编号拆分为10个订阅，每个订阅使用独立的clientId
					for (int i = 1; i <= 10; i++) {
						// For example, i = 3 gives client id "rattletrap_device/status/req_3" on
						// topic "device/status/req/3"; ids must differ, because a broker allows
						// only one connection per client id.
						String clientId = "rattletrap_" + topic + "_" + i;
						startSubscription(clientId, topic + "/" + i);
					}
				}

				String clientId = "rattletrap_" + topic;
				startSubscription(clientId, topic);
			}
		} catch (Exception e) {
			LoggerUtil.logError("createMqttClient", e);
		}
	}

	/**
	 * Errors are logged here and not rethrown, so a failed topic does not stop the subscriptions
	 * after it.
	 */
	private void startSubscription(String clientId, String subTopic) {
		try {
			MqttClient mqttClient = getMqttClient(clientId);
			TuskMqttCallback tuskMqttCallback = new TuskMqttCallback(mqttClient, subTopic, clientId);
			tuskMqttCallback.start();
		} catch (Exception e) {
			LoggerUtil.logError("createMqttClient", e);
		}
	}

	/**
	 * Connects synchronously. On failure it closes the client, attaches any close error as
	 * suppressed, and rethrows, so a returned client is connected. TuskMqttCallback also calls
	 * this to reconnect.
	 */
	public MqttClient getMqttClient(String clientId) throws MqttException {
		MqttClient mqttClient = new MqttClient("tcp://" + mqttConfig.getHost() + ":" + mqttConfig.getPort(), clientId, new MemoryPersistence());
		try {
			mqttClient.connect(mqttConnectOptions());
		} catch (MqttException e) {
			try {
				mqttClient.close();
			} catch (MqttException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}
		return mqttClient;
	}

}
