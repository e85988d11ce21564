package com.melrerel.rattletrap.common;

import com.melrerel.common.middleware.influxdb.enums.InfluxNameEnum;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Pong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class InfluxDbUtil {

    private static final Logger log = LoggerFactory.getLogger(InfluxDbUtil.class);

    public static final String PREFIX = "influx";

    private static InfluxDbUtil handler = null;

    private final String url;

    private final String database;

    private InfluxDB influxDB;

    private volatile boolean reachable = true;

    public static synchronized InfluxDbUtil getInstance() {
        if (null == handler) {
            handler = new InfluxDbUtil();
        }
        return handler;
    }

    private InfluxDbUtil() {
        Environment environment = SpringContextUtil.getBean(Environment.class);
        if (null == environment) {
            log.warn("[INFLUX]: environment is null, default settings are used");
        }
        this.url = getProperty(environment, "url", "http://127.0.0.1:8086");
        this.database = getProperty(environment, "database", InfluxNameEnum.DB_LOTHAR.getKey());
        String username = getProperty(environment, "username", null);
        String password = getProperty(environment, "password", null);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);
        try {
            if (null == username || username.isBlank()) {
                this.influxDB = InfluxDBFactory.connect(url, builder);
            } else {
                this.influxDB = InfluxDBFactory.connect(url, username, null == password ? "" : password, builder);
            }
            this.influxDB.setDatabase(database);
            log.info("[INFLUX][INIT]: url={} database={}", url, database);
        } catch (Exception e) {
            log.error("[INFLUX][INIT]: url={} database={} client creation failed: {}", url, database, e.toString());
        }
    }

    private static String getProperty(Environment environment, String name, String defaultValue) {
        if (null == environment) {
            return defaultValue;
        }
        return environment.getProperty(PREFIX + "." + name, defaultValue);
    }

    public boolean ping() {
        if (null == influxDB) {
            return false;
        }
        try {
            Pong pong = influxDB.ping();
            boolean good = null != pong && pong.isGood();
            if (good && !reachable) {
                log.info("[INFLUX][PING]: url={} reachable again, version={}", url, pong.getVersion());
            }
            reachable = good;
            return good;
        } catch (Exception e) {
            if (reachable) {
                log.warn("[INFLUX][PING]: url={} unreachable: {}", url, e.toString());
            } else {
                log.debug("[INFLUX][PING]: url={} unreachable: {}", url, e.toString());
            }
            reachable = false;
            return false;
        }
    }

    public void insert(String measurement, Map<String, Object> fields, long timeMs) {
        Point point = Point.measurement(measurement)
                .time(timeMs, TimeUnit.MILLISECONDS)
                .fields(fields)
                .build();
        getInfluxDB().write(database, null, point);
    }

    public BatchPoints buildBatchPoints() {
        return BatchPoints.database(database).build();
    }

    public void batchInsert(BatchPoints batchPoints) {
        if (null == batchPoints || batchPoints.getPoints().isEmpty()) {
            return;
        }
        getInfluxDB().write(batchPoints);
    }

    private InfluxDB getInfluxDB() {
        if (null == influxDB) {
            throw new IllegalStateException("influxDB client is not available, url=" + url);
        }
        return influxDB;
    }
}
