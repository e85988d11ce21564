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

    private static InfluxDbUtil handler = null;

    private final String url;

    private final String database;

    private final InfluxDB influxDB;

    /**
     * The first call reads settings from the Spring Environment, so it must happen after the
     * context is up.
     */
    public static synchronized InfluxDbUtil getInstance() {
        if (null == handler) {
            handler = new InfluxDbUtil();
        }
        return handler;
    }

    private InfluxDbUtil() {
        Environment environment = SpringContextUtil.getBean(Environment.class);
        // The defaults apply when the property is absent: local port 8086 and the DB_LOTHAR key as
        // database.
        this.url = environment.getProperty("influx.url", "http://127.0.0.1:8086");
        this.database = environment.getProperty("influx.database", InfluxNameEnum.DB_LOTHAR.getKey());
        String username = environment.getProperty("influx.username");
        String password = environment.getProperty("influx.password");

        // Only the connect timeout is set to 3 seconds; read and write use OkHttp's defaults.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS);
        // A missing or blank username connects without credentials, and any password is then
        // ignored.
        if (null == username || username.isBlank()) {
            this.influxDB = InfluxDBFactory.connect(url, builder);
        } else {
            this.influxDB = InfluxDBFactory.connect(url, username, password, builder);
        }
        this.influxDB.setDatabase(database);
    }

    public boolean ping() {
        try {
            Pong pong = influxDB.ping();
            // Unreachable or unhealthy servers give false instead of an exception, logged only at
            // debug level.
            return null != pong && pong.isGood();
        } catch (Exception e) {
            log.debug("[INFLUX][PING]: url={} unreachable: {}", url, e.toString());
            return false;
        }
    }

    public void insert(String measurement, Map<String, Object> fields, long timeMs) {
        Point point = Point.measurement(measurement)
                .time(timeMs, TimeUnit.MILLISECONDS)
                .fields(fields)
                .build();
        // A null retention policy writes to the database's default policy.
        influxDB.write(database, null, point);
    }

    /**
     * The batch is bound to the same configured database as single inserts.
     */
    public BatchPoints buildBatchPoints() {
        return BatchPoints.database(database).build();
    }

    public void batchInsert(BatchPoints batchPoints) {
        influxDB.write(batchPoints);
    }
}
