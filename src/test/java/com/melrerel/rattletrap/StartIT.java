package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;

import java.net.DatagramSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.udp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started as the README starts it opens its ports and builds its chains.
 */
class StartIT {

    @BeforeAll
    static void start() throws Exception {
        // Only starts the program, without a sync: ports and chains must come up on their own.
        RunningRattletrap.start();
    }

    @Test
    void pingAnswersPong() throws Exception {
        assertEquals("pong", JSON.parseObject(get("/ping")).getString("data"));
    }

    @Test
    void udp6088AnswersARegistration() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            JSONObject reg = JSON.parseObject("{\"msg_type\":\"REG\",\"id\":\"GATE01\",\"dev_type\":\"DOOR\",\"version\":\"v4.5.0\",\"host\":\"127.0.0.1\"}");
            JSONObject reply = udp(socket, reg, 5000);
            assertNotNull(reply, "no reply to REG on UDP 6088");
            // The reply must echo the id of the registration.
            assertEquals("GATE01", reply.getString("id"));
        }
    }

    @Test
    void wss6652AnswersAStatusQuery() throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        WebSocket socket = HttpClient.newBuilder().sslContext(RunningRattletrap.trustAll()).build().newWebSocketBuilder()
                .buildAsync(URI.create("wss://127.0.0.1:6652/deviceInfo"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // Only the first text frame is taken. Because request is not called again,
                        // no further messages are delivered.
                        answer.complete(data.toString());
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        socket.sendText("device_status_type_APR", true);
        JSONObject reply = JSON.parseObject(answer.get(10, TimeUnit.SECONDS));
        // Aborted rather than closed, so the test does not wait for a close handshake.
        socket.abort();
        assertEquals("device_status_type_APR", reply.getString("request"));
    }

    @Test
    void initChainRunnerBuildsEveryChain() throws Exception {
        // Every chain id in the map must appear in the log within 60 s. The whole log is reread on
        // each poll.
        for (String chainId : RattletrapChainConfigHelper.CHAIN_ID_AND_CHAIN_CLS_MAP.keySet()) {
            RunningRattletrap.waitFor("chain " + chainId, 60, () -> {
                try {
                    return Files.readString(RunningRattletrap.LOG.toPath()).contains("Successfully loaded chain: " + chainId);
                } catch (Exception e) {
                    return false;
                }
            });
        }
        // The status view must answer with a JSON array even when no sync has run.
        assertTrue(JSON.isValidArray(get("/rattletrap/liteFlow/business/executeGetDeviceStatusMapByDevType/APR")));
    }
}
