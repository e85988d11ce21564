/*
 * Holds a PLC device's message templates and its TCP connection and handshake flags, so one thread
 * can block until another reports success. updateConnectionStatus and updateHandshakeStatus set
 * their flag under the shared lock and wake every waiter. waitForConnectSuccess and
 * waitForHandshakeSuccess wait on the same condition for up to two seconds and throw if their flag
 * is still false. currentRequestCmd and the six JSON templates are plain Lombok properties that
 * the lock does not guard.
 */
package com.melrerel.rattletrap.device.plc;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plc 设备的配置及连接状态
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class TuskPlcConfig extends DeviceConfig {

    private static final Logger log = LoggerFactory.getLogger(TuskPlcConfig.class);

    // 连接超时时间 单位: 秒
    private static final int CONNECTION_TIMEOUT = 2;

    // 该设备socket连接是否成功 --> 初始化为连接失败
    private boolean connected;

    // 该设备是否完成了握手 --> 初始化为没有握手
    private boolean handshake;

    /*
     * 保护连接与握手状态的锁 --> 非公平锁
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * One condition serves both flags, so each signal wakes connect and handshake waiters alike.
     * Each waiter re-checks its own flag and goes back to waiting if it is still false.
     */
    private final Condition connectedCondition = lock.newCondition();

    // 当前处理的命令
    private TuskPlcCmd currentRequestCmd;

    /*
     * ---------------------------- 读写指令的模板参数 ----------------------------
     */
    // PLC读请求Json模板
    private JSONObject plcReadReqTemplate;

    // PLC读响应Json模板
    private JSONObject plcReadRspTemplate;

    // PLC写命令Json模板
    private JSONObject plcWriteReqTemplate;

    // PLC写响应Json模板
    private JSONObject plcWriteRspTemplate;

    // PLC握手请求Json模板
    private JSONObject plcHandshakeReqTemplate;

    // PLC握手响应Json模板
    private JSONObject plcHandshakeRspTemplate;

    public void updateConnectionStatus(boolean connected) {
        lock.lock();
        try {
            this.connected = connected;
            log.debug("[PLC][TCP_CLIENT][CONNECT][{}]: deviceName={} ip={} port={}",
                connected ? "SUCCESS" : "FAIL",
                getDeviceName(),
                getIp(),
                getPort());
            // Signalled even when the new status is false, which only makes waiters re-check and
            // keep waiting with their remaining time.
            connectedCondition.signalAll();
        } catch (Exception e) {
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public void updateHandshakeStatus(boolean handshake) {
        lock.lock();
        try {
            this.handshake = handshake;
            log.debug("[PLC][TCP_CLIENT][HANDSHAKE][{}]: deviceName={} ip={} port={}",
                handshake ? "SUCCESS" : "FAIL",
                getDeviceName(),
                getIp(),
                getPort());
            connectedCondition.signalAll();
        } catch (Exception e) {
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public void waitForConnectSuccess() throws Exception {
        waitForOptSuccess(true);
    }

    public void waitForHandshakeSuccess() throws Exception {
        waitForOptSuccess(false);
    }

    /**
     * When tag is true this waits on connected, and when it is false it waits on handshake; both
     * give up with the same connect-fail message. If the flag is already true, it returns at once
     * without waiting.
     */
    private void waitForOptSuccess(boolean tag) throws Exception {
        lock.lock();
        try {
            long nanos = TimeUnit.SECONDS.toNanos(CONNECTION_TIMEOUT);
            while (!(tag ? this.connected : this.handshake)) {
                if (nanos <= 0L) {
                    throw new Exception("connect fail, please check network or device's status");
                }
                // awaitNanos releases the lock while blocked and returns the time left, so a wake
                // after 0.5 s leaves about 1.5e9 ns. A spurious or unrelated wake just loops, and
                // a result of zero or less ends in the exception above.
                nanos = connectedCondition.awaitNanos(nanos);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the Lombok toString and prints only name, ip, port and the connect flag, so the
     * templates and handshake status stay out of log lines.
     */
    @Override
    public String toString() {
        return "deviceName=" + super.getDeviceName()
            + " ip=" + super.getIp()
            + " port=" + super.getPort()
            + " connected=" + this.connected;
    }

}
