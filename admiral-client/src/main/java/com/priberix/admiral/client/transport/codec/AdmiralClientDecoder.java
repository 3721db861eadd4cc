/*
 * Turns each inbound channel buffer into an AdmiralMessage by reading its bytes as UTF-8 text and
 * binding that text as JSON with fastjson, so later handlers receive protocol objects rather than
 * strings.
 */
package com.priberix.admiral.client.transport.codec;

import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.dependency.netty.buffer.ChannelBuffer;
import com.priberix.admiral.client.dependency.netty.channel.Channel;
import com.priberix.admiral.client.dependency.netty.channel.ChannelHandlerContext;
import com.priberix.admiral.client.dependency.netty.handler.codec.string.StringDecoder;
import com.priberix.admiral.client.dependency.netty.util.CharsetUtil;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;

/**
 * 协议内容转换
 *
 */
public class AdmiralClientDecoder extends StringDecoder {

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        // Only buffers are decoded and any other message yields null. Each buffer is treated as
        // one complete JSON document.
        if (msg instanceof ChannelBuffer) {
            ChannelBuffer msgBuffer = (ChannelBuffer) msg;
            String messageStr = msgBuffer.toString(CharsetUtil.UTF_8);
            return JSONObject.parseObject(messageStr, AdmiralMessage.class);
        }
        return null;
    }

}
