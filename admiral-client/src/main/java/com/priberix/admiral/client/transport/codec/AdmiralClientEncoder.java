/*
 * Turns an outgoing message into UTF-8 JSON bytes for the channel. An AdmiralMessage first has its
 * body replaced by that body's own JSON string, and then the whole message is serialized and
 * wrapped in a buffer. Null or any other object goes out as an empty buffer.
 */
package com.priberix.admiral.client.transport.codec;

import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.dependency.netty.buffer.ChannelBuffers;
import com.priberix.admiral.client.dependency.netty.channel.Channel;
import com.priberix.admiral.client.dependency.netty.channel.ChannelHandlerContext;
import com.priberix.admiral.client.dependency.netty.handler.codec.string.StringEncoder;
import com.priberix.admiral.client.dependency.netty.util.CharsetUtil;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;

/**
 * 客户端发送协议内容转换
 *
 */
public class AdmiralClientEncoder extends StringEncoder {

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

        if (msg != null && msg instanceof AdmiralMessage) {
            // The cast message is changed in place, so after encoding, the caller's instance holds
            // the JSON text as its body rather than the original object.
            AdmiralMessage admiralMessage = (AdmiralMessage) msg;
            // 将message body数据转换为字符串
            admiralMessage.setBody(JSONObject.toJSONString(admiralMessage.getBody()));
            String messageJson = JSONObject.toJSONString(admiralMessage);
            return ChannelBuffers.wrappedBuffer(messageJson.getBytes(CharsetUtil.UTF_8));
        }

        // Input that is not an AdmiralMessage is not handed to the parent string encoder; it
        // yields a zero-length buffer.
        return ChannelBuffers.EMPTY_BUFFER;
    }

}
