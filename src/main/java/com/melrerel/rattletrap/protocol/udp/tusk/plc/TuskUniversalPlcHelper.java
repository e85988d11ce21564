/*
 * Buffers forwarded messages per device name so a producer can add them and a consumer can later
 * poll them one at a time, oldest first. Each device gets its own bounded queue of capacity 10,
 * created on first add, and a full queue drops its oldest message to make room.
 */
package com.melrerel.rattletrap.protocol.udp.tusk.plc;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.LogUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TuskUniversalPlcHelper {

   private static final Logger log = LoggerFactory.getLogger(TuskUniversalPlcHelper.class);

   /**
    * Keyed by device name, and each value is an ArrayBlockingQueue holding at most 10 messages.
    * The map's initial capacity of 10 only sizes the map and does not limit the number of devices.
    */
   private static final ConcurrentHashMap<String, BlockingQueue<JSONObject>> FORWARD_RECV_MAP = new ConcurrentHashMap<>(10);

   public static void addForwardRecvMsg(String deviceName, JSONObject msg) {
      if (null == FORWARD_RECV_MAP.get(deviceName)) {
         FORWARD_RECV_MAP.put(deviceName, new ArrayBlockingQueue<>(10));
      }
      BlockingQueue<JSONObject> msgQueue = FORWARD_RECV_MAP.get(deviceName);
      // offer returns false instead of blocking when 10 messages are already queued, so the 11th
      // arrival evicts the first one.
      if (!msgQueue.offer(msg)) {
         // 添加失败，先丢弃队首的 最早放入的消息，然后再加入
         msgQueue.poll();
         msgQueue.add(msg);
         // Logs only on the overflow path, so ordinary adds leave no debug line.
         LogUtil.debug(deviceName, "[FORWARD_RECV][ADD]: deviceName={} {}", deviceName, msg);
      }
   }

   /**
    * Returns null both for a device that never received a message and for one whose queue is
    * currently empty.
    */
   public static JSONObject getForwardRecvMsg(String deviceName) {
      if (null == FORWARD_RECV_MAP.get(deviceName)) {
         return null;
      }
      JSONObject msg = FORWARD_RECV_MAP.get(deviceName).poll();
      LogUtil.debug(deviceName, "[FORWARD_RECV][get]: deviceName={} {}", deviceName, msg);
      return msg;
   }
}
