package com.melrerel.rattletrap.device.plc.protocol;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PLC客户端空闲处理: 读空闲时关闭通道, 由客户端的channelInactive重连
 */
public class TuskPlcIdleStateHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(TuskPlcIdleStateHandler.class);

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            // Only READER_IDLE and ALL_IDLE close the channel. WRITER_IDLE alone is consumed
            // without any action.
            if (IdleState.READER_IDLE == state || IdleState.ALL_IDLE == state) {
                log.warn("[PLC][TCP_CLIENT][IDLE]: remoteAddress={} state={}, close channel and reconnect",
                        ctx.channel().remoteAddress(), state);
                ctx.close();
            }
            // Idle events of every state stop here. All other user events are passed on to the
            // next handler.
            return;
        }
        super.userEventTriggered(ctx, evt);
    }
}
