/*
 * Asks the registry to stop delivering one kind of event for a topic path, and drops the matching
 * local subscription record. The constructor keeps the path, the RegistryEventType of interest and
 * the FutureResult. doExecute builds an UnSubscriptionInfo body and sends it as a REG_UNSUBSCRIBE
 * message with the auth pair, client instance id, send time and request id. Before the write, it
 * files the event in RegistryTaskEventCache under that id.
 */
package com.priberix.admiral.client.register.event;

import com.priberix.admiral.client.dependency.netty.channel.Channels;
import com.priberix.admiral.client.net.AdmiralClientInstanceId;
import com.priberix.admiral.client.net.SendedMessageCache;
import com.priberix.admiral.client.net.netty.ConnectionManager;
import com.priberix.admiral.client.register.RegistryEventType;
import com.priberix.admiral.client.register.RegistryTaskEventCache;
import com.priberix.admiral.client.register.SubscribeTable;
import com.priberix.admiral.client.register.TaskEvent;
import com.priberix.admiral.client.register.model.req.UnSubscriptionInfo;
import com.priberix.admiral.client.register.model.resp.FutureResult;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;
import com.priberix.admiral.client.transport.protocol.MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsubscribeEvent extends TaskEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnsubscribeEvent.class);

    public UnsubscribeEvent(String path, RegistryEventType registryEventType, FutureResult futureResult) {
        this.type = EventType.UNSUBSCRIBE;
        this.path = path;
        this.futureResult = futureResult;
        this.registryEventType = registryEventType;
    }

    @Override
    public void doExecute(ConnectionManager connectionManager) {
        UnSubscriptionInfo unSubscriptionInfo = new UnSubscriptionInfo();
        unSubscriptionInfo.setTopic(getPath());
        unSubscriptionInfo.setInterestedEventType(registryEventType);
        AdmiralMessage message = AdmiralMessage.create(connectionManager.getContext().getAuthPair())
                .buildHeaderClientId(
                        AdmiralClientInstanceId.getClientInstanceId(connectionManager.getContext().getAppName()))
                .buildHeaderType(MessageType.REG_UNSUBSCRIBE)
                .buildHeaderSendMessageTime(System.currentTimeMillis())
                .buildHeaderRequestId(SendedMessageCache.generateRequestId())
                .buildBody(unSubscriptionInfo);
        // Filing the event before the write keeps the id-to-event entry in place for as long as
        // the message is in flight.
        RegistryTaskEventCache.put(message.getHeader().getRequestId(), this);
        Channels.write(connectionManager.getChannel(), message);
        // The local SubscribeTable entry for this path and event type is removed in the same call,
        // right after the request is written, rather than when a reply arrives.
        SubscribeTable.remove(path, registryEventType);
    }

}
