/*
 * Netty handler that takes a multipart file upload over HTTP, saves each uploaded file as a .zip
 * with a generated name in a folder chosen from the request path, and replies with a JSON success
 * result. channelRead0 prints the query parameters and headers to standard output. It runs the
 * upload steps only when one message is both the request and its content, as an aggregated full
 * request is. Two path segments pick the target folder through SlamMapHelper, and each reply goes
 * through sendResponse, which serialises an HttpResult and honours keep-alive. An exception thrown
 * before the reply is logged and leaves the request unanswered.
 */
package com.melrerel.rattletrap.protocol.http;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.slam.SlamMapHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerHandler extends SimpleChannelInboundHandler<HttpObject> {

    private static final Logger log = LoggerFactory.getLogger(HttpServerHandler.class);

    /**
     * Uploaded parts up to 16384 bytes are kept in memory; larger ones are written to temporary
     * disk files by the factory.
     */
    private static final HttpDataFactory factory = new DefaultHttpDataFactory(16384);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
        try {
            // A message that is only HttpContent, without the request line, passes through this
            // handler with no effect.
            if (msg instanceof HttpRequest) {
                HttpRequest request = (HttpRequest) msg;
                String uri = request.uri();
                // Decodes the query part of the URI; a repeated key keeps all its values in one
                // list, and each value is printed below.
                QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
                Map<String, List<String>> params = queryStringDecoder.parameters();
                for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                    String key = entry.getKey();
                    List<String> values = entry.getValue();
                    for (String value : values) {
                        System.out.println("Query Parameter: " + key + "=" + value);
                    }
                }
                // For a header name that repeats, headers.get returns only its first value.
                HttpHeaders headers = request.headers();
                for (String name : headers.names()) {
                    String value = headers.get(name);
                    System.out.println("Header: " + name + "=" + value);
                }
                // A new decoder is built for each message, and it chooses multipart or URL-encoded
                // form parsing from the request's Content-Type.
                HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(factory, request);
                if (msg instanceof HttpContent) {
                    // New chunk is received
                    HttpContent chunk = (HttpContent) msg;
                    // offer feeds this message's body bytes to the decoder; the parts are then
                    // pulled out with hasNext and next.
                    decoder.offer(chunk);
                    // Example: "/a/b/3/7" splits into ["", "a", "b", "3", "7"], so z becomes "Z3"
                    // and h becomes "H7".
                    String[] pathVariables = uri.split("/");
                    // A URI with fewer than five '/'-separated pieces throws here; the outer catch
                    // logs it and no response is written.
                    String z = pathVariables[3];
                    // A blank segment stays without its prefix: "/a/b//7" gives z as "" and h as
                    // "H7".
                    if (StringUtil.isNotBlank(z)) {
                        z = "Z" + z;
                    }
                    String h = pathVariables[4];
                    if (StringUtil.isNotBlank(h)) {
                        h = "H" + h;
                    }
                    try {
                        // Once every part has been returned at the end of the body, hasNext throws
                        // EndOfDataDecoderException, which the catch below turns into a normal
                        // loop exit.
                        while (decoder.hasNext()) {
                            InterfaceHttpData data = decoder.next();
                            if (data != null) {
                                try {
                                    if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload) {
                                        FileUpload fileUpload = (FileUpload) data;
                                        // Only a fully received part is written; an incomplete one
                                        // is skipped but still released.
                                        if (fileUpload.isCompleted()) {
                                            // The stored name is generated by CodeUtil and ends in
                                            // .zip whatever the client called the file; the folder
                                            // comes from z and h.
                                            File file = new File(SlamMapHelper.getSlmUpdateDataListFolderPath(z, h) + "/" + CodeUtil.generate15UUID() + ".zip");
                                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                                ByteBuf byteBuf = fileUpload.content();
                                                // readBytes copies every readable byte into the file
                                                // and moves the buffer's reader index forward.
                                                byteBuf.readBytes(fos, byteBuf.readableBytes());
                                            }
                                        }
                                    }
                                } finally {
                                    // The release sits in finally so the part's buffer or
                                    // temporary file is freed even when writing the file fails.
                                    data.release();
                                }
                            }
                        }
                    } catch (HttpPostRequestDecoder.EndOfDataDecoderException e) {
                        log.info("读完了");
                    }
                    // Only the last content sends the reply; for an aggregated full request that
                    // is this same message, so each request gets one reply.
                    if (chunk instanceof LastHttpContent) {
                        HttpResult result = HttpResult.success("success");
                        sendResponse(ctx, JSON.toJSONString(result), request);
                        // Destroy the decoder after receiving the final chunk
                        decoder.destroy();
                    }
                }
            }
        } catch (Exception e) {
            // Path, I/O and decoder failures all land here; they are logged and not passed on down
            // the pipeline.
            LoggerUtil.logError("channelRead0",e);
        }

    }

    /**
     * Replies with a fixed success result "Hello GET"; the URI, params and headers are not read.
     */
    private void handleGetRequest(ChannelHandlerContext ctx, String uri, HttpRequest request, Map<String, List<String>> params, HttpHeaders headers) {
        // 处理GET请求的逻辑
        HttpResult result = HttpResult.success("Hello GET");
        // 创建和发送HTTP响应
        sendResponse(ctx, JSON.toJSONString(result), request);
    }

    /**
     * Runs the same upload steps as channelRead0, except that each file keeps the client-supplied
     * file name inside the z/h folder.
     */
    private void handlePostRequest(ChannelHandlerContext ctx, String uri, HttpRequest request, Map<String, List<String>> params, HttpHeaders headers) throws Exception {
        // 创建一个HttpPostRequestDecoder，用于解码POST请求体
        HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(factory, request);
        // The upload steps run only when the request object also carries content, as a full
        // aggregated request does.
        if (request instanceof HttpContent) {
            // New chunk is received
            HttpContent chunk = (HttpContent) request;
            decoder.offer(chunk);
            String[] pathVariables = uri.split("/");
            String z = pathVariables[3];
            if (StringUtil.isNotBlank(z)) {
                z = "Z" + z;
            }
            String h = pathVariables[4];
            if (StringUtil.isNotBlank(h)) {
                h = "H" + h;
            }
            while (decoder.hasNext()) {
                InterfaceHttpData data = decoder.next();
                if (data != null) {
                    try {
                        if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload) {
                            FileUpload fileUpload = (FileUpload) data;
                            if (fileUpload.isCompleted()) {
                                File file = new File(SlamMapHelper.getSlmUpdateDataListFolderPath(z,h)+"/" + fileUpload.getFilename());
                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    ByteBuf byteBuf = fileUpload.content();
                                    byteBuf.readBytes(fos, byteBuf.readableBytes());
                                }
                            }
                        }
                    } finally {
                        data.release();
                    }
                }
            }

            if (chunk instanceof LastHttpContent) {
                HttpResult result = HttpResult.success("success");
                sendResponse(ctx, JSON.toJSONString(result), request);
                // Destroy the decoder after receiving the final chunk
                decoder.destroy();
            }
        }
        HttpResult result = HttpResult.success("success");
        sendResponse(ctx, JSON.toJSONString(result), request);
    }

    /**
     * Wraps content in an HTTP/1.1 200 JSON response. When the request is not keep-alive, for
     * example HTTP/1.0 without Connection: keep-alive, the channel is closed once the write
     * completes.
     */
    private static void sendResponse(ChannelHandlerContext ctx, String content, HttpRequest request) {
        // 创建HTTP响应对象
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.copiedBuffer(content, CharsetUtil.UTF_8));
        // 设置响应头
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        // The length is the UTF-8 byte count, not the character count: "成功" is 2 characters but 6
        // bytes.
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        // 检查是否为Keep-Alive请求
        if (!HttpUtil.isKeepAlive(request)) {
            // 关闭连接
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        } else {
            // 发送响应但保持连接打开
            ctx.writeAndFlush(response);
        }
    }
}
