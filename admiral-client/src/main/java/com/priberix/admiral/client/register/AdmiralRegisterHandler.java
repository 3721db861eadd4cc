/*
 * Netty inbound handler that routes registry traffic from the server. Push notifications for
 * subscribed topics go to the registry client's callback workers, and every other message is
 * treated as a reply that completes a pending request. Notifications are matched through
 * SubscribeTable by topic and event type, and replies through RegistryTaskEventCache by the
 * header's request id. The handler keeps no per-message state, only the context it reads the
 * registry client from.
 */
package com.priberix.admiral.client.register;

import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.AdmiralClientContext;
import com.priberix.admiral.client.dependency.netty.channel.ChannelHandlerContext;
import com.priberix.admiral.client.dependency.netty.channel.MessageEvent;
import com.priberix.admiral.client.dependency.netty.channel.SimpleChannelHandler;
import com.priberix.admiral.client.register.model.resp.RealResult;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdmiralRegisterHandler extends SimpleChannelHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdmiralRegisterHandler.class);

    private AdmiralClientContext context;

    public AdmiralRegisterHandler(AdmiralClientContext context) {
        this.context = context;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (e == null) {
            return;
        }

        // Messages of any other type are only logged, and this override does not pass them on to
        // super.
        if (e.getMessage() instanceof AdmiralMessage) {
            AdmiralMessage receivedMessage = (AdmiralMessage) e.getMessage();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Receive the message {} by admiral register handler from channel {}.",
                        receivedMessage, ctx != null ? ctx.getChannel() : null);
            }

            if (receivedMessage.isRegistryNotifyMessage()) {
                processNotifyMessage(receivedMessage);
            } else {
                processResponseMessage(receivedMessage);
            }
        } else {
            LOGGER.error("This message {} is not a admiral message, so ignore it.",
                    e.getMessage());
        }
    }

    private void processNotifyMessage(AdmiralMessage receivedMessage) {

        JSONObject body = JSONObject.parseObject(String.valueOf(receivedMessage.getBody()));
        String topic = body.getString("topic");
        // Enum.valueOf throws for a missing or unknown event type name, so such a notification
        // ends here with an exception instead of a callback.
        RegistryEventType registryEventType = RegistryEventType.valueOf(body.getString("interestedEventType"));
        String data = body.getString("data");
        NotifyCallback callback = SubscribeTable.get(topic, registryEventType);
        if (callback == null) {
            LOGGER.error("Path {}, registry event type {} : call back is null, so can't do anything.",
                    topic, registryEventType);
            return;
        }
        // The callback is not run on this I/O thread: the registry client queues it on a worker
        // chosen by topic.
        context.getRegistryClient().callback(topic, data, registryEventType, callback);
    }

    private void processResponseMessage(AdmiralMessage receivedMessage) {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("processResponseMessage {}", receivedMessage);
        }
        // Removing the entry rather than reading it means a second reply with the same request id
        // finds nothing and is only logged.
        TaskEvent taskEvent = RegistryTaskEventCache.remove(receivedMessage.getHeader().getRequestId());
        if (taskEvent == null) {
            LOGGER.error("The task event is null with request id {}", receivedMessage.getHeader().getRequestId());
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Set the real result for request id {}", receivedMessage.getHeader().getRequestId());
        }
        taskEvent.getFutureResult().setRealResult(new RealResult(true, receivedMessage.getBody().toString(),
                receivedMessage.getCode()));
    }

}
