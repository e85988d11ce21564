package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.RunningRattletrap.BASE;
import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What AGVs fetch and upload: Lothar's maps and tray templates (written by its stand-in at sync, version 3),
 * SLAM map data through REST and the Netty upload server (6653), built into maps by the SLAM builder stand-in;
 * and the thing models (TSL) of doc/tsl.
 */
class AgvMapIT {

    /**
     * One client is shared by every request in the class, including the uploads to the Netty
     * server on 6653.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The sync writes the maps and the tray template at version 3, and the version checks
        // below depend on that number.
        RunningRattletrap.startSynced();
    }

    @Test
    void mapsAndTrayTemplateOfANewerVersionAreSent() throws Exception {
        // getMap returns its maps keyed by version, so "3" is the key of the synced version.
        assertEquals("map-1", data("/rattletrap/getMap/1").getJSONObject("3").getString("mapName"));
        // A currentVersion of 2 is older than the synced 3, so the map itself is sent. It is
        // expected to hold exactly two points.
        assertEquals(2, data("/rattletrap/downloadTopologicalMap?currentVersion=2&z=1").getJSONArray("points").size());
        assertEquals("tray-1", data("/rattletrap/downloadTrayTemplate?currentVersion=2")
                .getJSONArray("trays").getJSONObject(0).getString("name"));
    }

    @Test
    void currentVersionIsNotSentAgain() throws Exception {
        // A currentVersion equal to the synced 3 gets only a message. The message text is matched
        // exactly, wording and all.
        assertEquals("TopologicalMap don't need to callback",
                JSON.parseObject(get("/rattletrap/downloadTopologicalMap?currentVersion=3&z=1")).getString("msg"));
        assertEquals("trayTemplate is latest", JSON.parseObject(get("/rattletrap/downloadTrayTemplate?currentVersion=3")).getString("msg"));

        // Uploading first makes sure height 21 has a map. Downloading with version 0 then reads
        // that map's version, and asking again with it must return only the message.
        upload(BASE, "21", "current".getBytes(StandardCharsets.UTF_8));
        String version = download("21", "0").get("version");
        assertEquals("currentVersion not need to be updated",
                JSON.parseObject(download("21", version).get("body")).getString("msg"));
    }

    @Test
    void slamDataUploadedThroughRestComesBackInTheNextMap() throws Exception {
        // Random content lets the contains check find this test's upload even though other uploads
        // to height 22 are in the same map.
        byte[] scan = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        assertEquals(200, JSON.parseObject(upload(BASE, "22", scan)).getIntValue("code"));
        assertTrue(download("22", "0").get("files").contains(new String(scan, StandardCharsets.UTF_8)));
    }

    @Test
    void slamDataUploadedThroughTheNettyServerComesBackInTheNextMap() throws Exception {
        byte[] scan = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        // The Netty server reports success as data "success", not as code 200 the way REST does.
        assertEquals("success", JSON.parseObject(upload("http://127.0.0.1:6653", "22", scan)).getString("data"));
        assertTrue(download("22", "0").get("files").contains(new String(scan, StandardCharsets.UTF_8)));
    }

    @Test
    void tslParseTurnsAnActivityRequestIntoTheDeviceCommandAndConfigReturnsTheModel() throws Exception {
        JSONObject config = JSON.parseObject(post("/rattletrap/tsl/config",
                "{\"deviceType\":\"APR\",\"type\":\"functions\",\"name\":\"MOVE\"}")).getJSONObject("data");
        assertEquals("MOVE", config.getString("name"));

        // The device command is built from dataSource: cmd_seq 7 is passed through, info[0]
        // becomes task_list[0] with y 2000 under task_pos, and rollInfo's rattletrapCmdSeq 9
        // becomes roll_info's seq.
        JSONObject command = JSON.parseObject(post("/rattletrap/tsl/parse", "{\"deviceType\":\"AGV-R\",\"type\":\"functions\","
                + "\"name\":\"PICK\",\"paramType\":\"in\",\"dataSource\":{\"id\":\"122\",\"cmd_seq\":\"7\",\"cmd\":{\"type\":\"MOVE\","
                + "\"info\":[{\"x\":1000,\"y\":2000,\"z\":1,\"rollInfo\":[{\"lhd\":1,\"rattletrapCmdSeq\":\"9\"}]}]}}}")).getJSONObject("data");
        assertEquals("7", command.getString("cmd_seq"));
        JSONObject task = command.getJSONArray("task_list").getJSONObject(0);
        assertEquals(2000, task.getJSONObject("task_pos").getIntValue("y"));
        assertEquals("9", task.getJSONArray("roll_info").getJSONObject(0).getString("seq"));
    }

    @Test
    void unknownThingModelTypeIsRefused() throws Exception {
        // APR has no "events" model, so the call is refused with code 500 and the message below.
        JSONObject reply = JSON.parseObject(post("/rattletrap/tsl/config", "{\"deviceType\":\"APR\",\"type\":\"events\",\"name\":\"MOVE\"}"));
        assertEquals(500, reply.getIntValue("code"));
        assertEquals("deviceType=APR type=events is nonexistent", reply.getString("msg"));
    }

    /**
     * On failure the whole reply is shown as the assertion message.
     */
    private static JSONObject data(String path) throws Exception {
        JSONObject reply = JSON.parseObject(get(path));
        assertEquals(200, reply.getIntValue("code"), reply.toJSONString());
        return reply.getJSONObject("data");
    }

    /** POSTs one file as multipart form data to updateAgvMap/1/{h} of the given server. */
    private static String upload(String base, String h, byte[] content) throws Exception {
        // A fresh UUID is very unlikely to occur inside the content, so it cannot end the part
        // early.
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The part must be named "file". The random filename keeps each upload distinct.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + UUID.randomUUID()
                + ".bin\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        // The closing delimiter needs the trailing "--", or the multipart body is incomplete.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Taking base as a parameter lets the same request go to either the REST server or the
        // Netty server.
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + "/rattletrap/updateAgvMap/1/" + h))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Runs the SLAM builder, then downloadAgvMap/1 of height h: the map's version, its files' contents, or the body. */
    private static Map<String, String> download(String h, String currentVersion) throws Exception {
        // The builder turns uploaded data into a map, so it must finish successfully (exit code 0)
        // before every download. inheritIO puts its output in the test log.
        assertEquals(0, new ProcessBuilder("python3", "stubs/slambuilder.py").inheritIO().start().waitFor());
        HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/rattletrap/downloadAgvMap/1?slamHeight="
                + h + "&currentVersion=" + currentVersion)).build(), HttpResponse.BodyHandlers.ofByteArray());
        Map<String, String> res = new HashMap<>();
        res.put("body", new String(response.body(), StandardCharsets.UTF_8));
        // The header comes only with a zip. Without it only "body" is set, and get("version") and
        // get("files") return null.
        response.headers().firstValue("Content-Disposition").ifPresent(name -> {
            // For example, "attachment; filename=x_V1_17.zip" gives "17". If the pattern does not
            // match, the whole header value is kept.
            res.put("version", name.replaceAll(".*_V\\d+_(\\d+)\\.zip.*", "$1"));
            StringBuilder files = new StringBuilder();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
                for (ZipEntry entry = zip.getNextEntry(); null != entry; entry = zip.getNextEntry()) {
                    // Each entry is read to its end and decoded as UTF-8, one line per entry.
                    // Binary entries become garbled text, which does not hurt the UUID search.
                    files.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                }
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a broken zip fails the test this
                // way.
                throw new AssertionError(e);
            }
            res.put("files", files.toString());
        });
        return res;
    }
}
