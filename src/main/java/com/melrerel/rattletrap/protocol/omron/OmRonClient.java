package com.melrerel.rattletrap.protocol.omron;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.ByteUtil;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Connection state for one device. handshaked and the condition are guarded by lock, and
 * CONNECTION_TIMEOUT bounds the handshake wait.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class OmRonClient extends DeviceConfig {

    /**
     * 连接超时时间: 2秒
     */
    private static final int CONNECTION_TIMEOUT = 2;

    private boolean connected;

    private boolean handshaked;

    private byte clientNodeId;

    private byte serverNodeId;

    private String currentRequestCmdType;

    private String currentRequestCmdCode;

    private final ReentrantLock lock = new ReentrantLock();

    private final Condition connectedCondition = lock.newCondition();

    @Override
    public String toString() {
        return "deviceName=" + super.getDeviceName() + " ip=" + super.getIp() + " port=" + super.getPort()
                + " handshaked=" + handshaked + " clientNodeId="
                + ByteUtil.bytesToHexString(new byte[]{clientNodeId}) + " serverNodeId="
                + ByteUtil.bytesToHexString(new byte[]{serverNodeId});
    }

    /**
     * 更新handshake的状态
     */
    public void updateHandshakeStatus(boolean handshaked) {
        // Signals under the lock so a waiter cannot check handshaked and then miss this wake-up.
        lock.lock();
        try {
            this.handshaked = handshaked;
            connectedCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新连接状态
     */
    public void updateConnectionStatus(boolean connected) {
        this.connected = connected;
    }


    /**
     * 等待握手成功
     */
    public void waitForHandshakeSuccess() throws Exception {
        lock.lock();
        try {
            // Waits once, for up to 2 seconds. A wake-up with handshaked still false falls through
            // to the failure below.
            if (!handshaked) {
                connectedCondition.await(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
            }
            if (!handshaked) {
                String msg = String.format("[OM_RON][CONNECT][FAIL]: %s", this.toString());
                throw new Exception(msg);
            }
        } catch (Exception e) {
            // Every exception here, including the failure above and an interrupt, is wrapped once
            // more.
            throw new Exception(e);
        } finally {
            lock.unlock();
        }
    }
}
