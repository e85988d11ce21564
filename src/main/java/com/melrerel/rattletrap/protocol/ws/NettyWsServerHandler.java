/*
 * Serves WebSocket clients: it upgrades the first HTTP request through a handshake, then answers
 * each text frame with device status maps fetched from WsHelper, wrapped in a WebSocketVo and sent
 * as JSON. A text request is either JSON naming device types and names, or an underscore-separated
 * command whose keyword is picked by longest common substring against three known keywords. A
 * client that sends the map command is remembered by channel id, so broadcastDeviceStatus can
 * later push fresh status for the same map. Channel contexts join a list on activation and leave
 * it on deactivation.
 */
package com.melrerel.rattletrap.protocol.ws;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.lothar.LotharUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@ChannelHandler.Sharable
@Component
public class NettyWsServerHandler extends SimpleChannelInboundHandler<Object> {

   private static final Logger log = LoggerFactory.getLogger(NettyWsServerHandler.class);

   /**
    * Copy-on-write lets broadcastDeviceStatus iterate while event-loop threads add or remove
    * channels concurrently.
    */
   private final CopyOnWriteArrayList<ChannelHandlerContext> channels = new CopyOnWriteArrayList<>();

   /**
    * Maps a channel's long id text to the last request that selected the map-status command, and
    * broadcastDeviceStatus replays that request.
    */
   private final Map<String, String> devicesStatusRequestMap = new ConcurrentHashMap<>();

   private static String host;

   /**
    * Spring calls this setter to fill the static field, which cannot be injected directly. The
    * value becomes the host part of the WebSocket URL.
    */
   @Value("${server.host}")
   public void setHost(String host) {
      NettyWsServerHandler.host = host;
   }

   public static final String DEVICE_INFO = "deviceInfo";
   // 实时状态信息
   private static final String DEVICE_STATUS_MAP = "device_status_map".replaceAll("_", "");
   // 机器人ID查询实时信息
   private static final String DEVICE_STATUS_MAP_ID = "device_status_map_id".replaceAll("_", "");
   // 任务类型查询实时信息
   private static final String DEVICE_TASK_MAP_TYPE = "device_task_map_type".replaceAll("_", "");
   // 机器人类型查询实时信息
   private static final String DEVICE_STATUS_TYPE = "device_status_type".replaceAll("_", "");
   /**
    * Splits request commands into parts. The keywords above have their underscores removed so they
    * can be compared with a request stripped the same way, e.g. "devicestatusmap".
    */
   private static final String TAG = "_";

   /**
    * Holds the most recently created handshaker, which is used to answer a Close frame.
    */
   private WebSocketServerHandshaker handshake;

   @Override
   public void handlerAdded(ChannelHandlerContext ctx) {
      log.info("[WEBSOCKET][CLIENT][ADDED]: remoteAddress={} longText={}", ctx.channel().remoteAddress(), ctx.channel().id().asLongText());
   }


   @Override
   public void handlerRemoved(ChannelHandlerContext ctx) {
      log.info("[WEBSOCKET][CLIENT][REMOVED]: remoteAddress={} longText={}", ctx.channel().remoteAddress(), ctx.channel().id().asLongText());
   }

   @Override
   protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
      // Other message types are ignored, and SimpleChannelInboundHandler releases msg once this
      // method returns.
      if (msg instanceof FullHttpRequest) {
         handleHttpRequest(ctx, (FullHttpRequest) msg);
      } else if (msg instanceof WebSocketFrame) {
         handlerWebSocketFrame(ctx, (WebSocketFrame) msg);
      }
   }

   @Override
   public void channelActive(ChannelHandlerContext ctx) {
      channels.add(ctx);
      log.info("[WEBSOCKET][CLIENT][CONNECTED]: remoteAddress={} longText={}", ctx.channel().remoteAddress(), ctx.channel().id().asLongText());
   }

   @Override
   public void channelInactive(ChannelHandlerContext ctx) {
      channels.remove(ctx);
      log.info("[WEBSOCKET][CLIENT][DISCONNECTED]: remoteAddress={} longText={}", ctx.channel().remoteAddress(), ctx.channel().id().asLongText());
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      LoggerUtil.logError("exceptionCaught", cause);
      ctx.close();
      log.info("[WEBSOCKET][CLIENT][CLOSE][EXCEPTION_CAUGHT]: remoteAddress={} longText={}", ctx.channel().remoteAddress(), ctx.channel().id().asLongText());
   }

   @Override
   public void channelReadComplete(ChannelHandlerContext ctx) {
      // Flushes writes queued with write() during the read, such as the Pong reply.
      ctx.flush();
   }

   private void handlerWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
      if (frame instanceof CloseWebSocketFrame) {
         // retain is needed because the base class releases the frame after channelRead0, while
         // close still writes it back to the client.
         handshake.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
         return;
      } else if (frame instanceof PingWebSocketFrame) {
         // The Pong reuses the Ping's buffer, so retain keeps it alive past the automatic release.
         // write does not flush, and channelReadComplete flushes it.
         ctx.channel().write(new PongWebSocketFrame(frame.content().retain()));
         return;
      } else if (!(frame instanceof TextWebSocketFrame)) {
         // The exception reaches exceptionCaught, which closes the channel.
         throw new UnsupportedOperationException(String.format("%s frame types not supported", frame.getClass().getName()));
      }
      String request = ((TextWebSocketFrame) frame).text();
      WebSocketVo socketVo = new WebSocketVo(request);

      Map map = new HashMap<>(0);
      String response;
      try {
         String[] keys = request.split(TAG);
         int len = keys.length;
         // Example: "device_status_map_M1" becomes "devicestatusmapM1". It shares 15 characters
         // with both the map and map-id keywords and 12 ("devicestatus") with the type keyword.
         // The tie keeps the first listed, the map keyword. "device_status_map_id_M1_agv_a1"
         // reaches 17 with the map-id keyword and selects it.
         String longestMatch = findLongestMatch(request.replaceAll(TAG, ""), DEVICE_STATUS_MAP, DEVICE_STATUS_TYPE, DEVICE_STATUS_MAP_ID);
         // The JSON check comes first, so a JSON request never uses the keyword result.
         if (JSON.isValid(request)) {
            // 查询一个OR多个类型机器人
            map = WsHelper.getDeviceStatusMapByDevTypesAndNames(request);
         } else if (longestMatch.equals(DEVICE_STATUS_MAP)) {
            // 实时数据推送
            devicesStatusRequestMap.put(ctx.channel().id().asLongText(), request);
            // The last part is the map id, e.g. "M1". The request was stored just before this, so
            // later broadcasts repeat it.
            String mapId = keys[len - 1];
            map = WsHelper.getDeviceStatusMapByMapId(mapId);
         } else if (longestMatch.equals(DEVICE_STATUS_TYPE)) {
            // 查询一个机器人OR多个机器人(相同类型)的实时位置
            String devType = keys[len - 1];
            map = WsHelper.getDeviceStatusMapByDevType(devType);
         } else if (longestMatch.equals(DEVICE_STATUS_MAP_ID)) {
            // 根据地图信息查询一个机器人OR多个机器人实时位置
            String mapId = keys[len - 3];
            // For the map-id command the last three parts are map id, device type and device name,
            // e.g. "..._M1_agv_a1" gives M1, agv, a1. WsHelper takes them in the order map id,
            // name, type.
            String deviceType = keys[len - 2];
            String deviceName = keys[len - 1];
            map = WsHelper.getDeviceStatusMapByMapIdAndDevName(mapId, deviceName, deviceType);
         }
         // If no branch matched, map stays an empty HashMap, so the client still gets a response
         // with an empty map.
         socketVo.setMap(map);
         // 组装 Json 响应数据
         response = JSON.toJSONString(socketVo);
         TextWebSocketFrame tws = new TextWebSocketFrame(response);
         ctx.channel().writeAndFlush(tws);
      } catch (Exception e) {
         // Any failure here, including one from WsHelper, is logged and no response is sent.
         LoggerUtil.logError("handlerWebSocketFrame", e);
      }
   }

   /**
    * 与目标字符串最接近的（最长匹配）
    */
   private static String findLongestMatch(String target, String... strings) {
      // Returns the candidate sharing the longest contiguous substring with target. Ties keep the
      // earlier candidate because the comparison is strict, and the result is "" when nothing
      // shares even one character.
      String longestMatch = "";
      int maxLength = 0;
      for (String s : strings) {
         int length = longestCommonSubstring(target, s);
         if (length > maxLength) {
            maxLength = length;
            longestMatch = s;
         }
      }
      return longestMatch;
   }

   /**
    * dp[i][j] holds the length of the common run ending at str1[i-1] and str2[j-1], and a mismatch
    * leaves the default 0. Example: "abcx" against "zbc" reaches 2 at the matching "c". Time and
    * memory are both m*n.
    */
   private static int longestCommonSubstring(String str1, String str2) {
      int m = str1.length();
      int n = str2.length();
      int[][] dp = new int[m + 1][n + 1];
      int maxLength = 0;
      for (int i = 1; i <= m; i++) {
         for (int j = 1; j <= n; j++) {
            if (str1.charAt(i - 1) == str2.charAt(j - 1)) {
               dp[i][j] = dp[i - 1][j - 1] + 1;
               if (dp[i][j] > maxLength) {
                  maxLength = dp[i][j];
               }
            }
         }
      }
      return maxLength;
   }

   private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest req) {
      // Anything that is not a cleanly decoded request whose Upgrade header exactly equals
      // "websocket" gets a 400 and a closed connection.
      if (!req.decoderResult().isSuccess() || !"websocket".equals(req.headers().get("Upgrade"))) {
         sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
         return;
      }
      // The handshaker is bound to a URL built from the configured host, port 6652 and the
      // deviceInfo path, with no subprotocols and extensions disabled.
      WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(LotharUtil.getWsUrl(host, 6652, DEVICE_INFO), null, false);
      handshake = wsFactory.newHandshaker(req);
      // null means the client asked for an unsupported WebSocket version, and the factory answers
      // that itself.
      if (handshake == null) {
         WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
      } else {
         handshake.handshake(ctx.channel(), req);
      }
      // The request is logged whether or not the handshake was possible.
      InetSocketAddress inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
      String ip = inetSocketAddress.getHostString();
      Integer port = inetSocketAddress.getPort();
      log.info("[WEBSOCKET][HTTP][REQUEST]: IP={} port={} remoteAddress={} longText={}", ip, port, ctx.channel().remoteAddress(), ctx.channel().id().asLongText());
   }

   private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, DefaultFullHttpResponse res) {
      // An error response gets its status text as its body, e.g. "400 Bad Request".
      if (res.status().code() != 200) {
         ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8);
         res.content().writeBytes(buf);
         buf.release();
      }
      ChannelFuture f = ctx.channel().writeAndFlush(res);
      // The connection closes after the write when the client did not ask for keep-alive or the
      // status is not 200.
      if (!HttpHeaders.isKeepAlive(req) || res.status().code() != 200) {
         f.addListener(ChannelFutureListener.CLOSE);
      }
   }

   /**
    * For each tracked channel, it closes the channel if it is not writable and skips it if it
    * never sent a map-status request. Otherwise it re-queries status for the map id in the stored
    * request and writes the result, logging the time each channel took.
    */
   public void broadcastDeviceStatus() throws Exception {
      for (ChannelHandlerContext ctx : channels) {
         Instant start = Instant.now();
         // 循环检测通道是否可以写入，检测不可写直接关闭
         if (!ctx.channel().isWritable()) {
            // Closing fires channelInactive, which removes the context from the list, and the loop
            // keeps running over its unchanged snapshot.
            ctx.close();
            log.info("[WEBSOCKET][CLIENT][CLOSE][NOT_WRITABLE]: remoteAddress={} longText={}", ctx.channel().remoteAddress(), ctx.channel().id().asLongText());
            continue;
         }
         String request = devicesStatusRequestMap.get(ctx.channel().id().asLongText());
         if (StringUtil.isEmpty(request)) {
            continue;
         }
         WebSocketVo socketVo = new WebSocketVo(request);
         String[] keys = request.split(TAG);
         // Applies the same last-part rule as the request handler, so a stored
         // "device_status_map_M1" pushes map M1 again.
         Map<String, JSONArray> map = WsHelper.getDeviceStatusMapByMapId(keys[keys.length - 1]);
         socketVo.setMap(map);
         TextWebSocketFrame tws = new TextWebSocketFrame(JSON.toJSONString(socketVo));
         ctx.writeAndFlush(tws);
         Instant end = Instant.now();
         log.info("[TIME_COST][BROADCAST_DEVICE_STATUS]: {}ms", Duration.between(start, end).toMillis());
      }
   }

}
