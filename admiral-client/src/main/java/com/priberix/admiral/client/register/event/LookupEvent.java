/*
 * Builds a registry lookup request for one topic path and sends it over the channel held by a
 * ConnectionManager. The constructor only records the path and the FutureResult that callers wait
 * on. doExecute wraps the path in a TopicLookupInfo body and stamps the header with the auth pair,
 * client instance id, REG_LOOKUP type, send time and a request id. It then files this event in
 * RegistryTaskEventCache under that id before writing the message.
 */
package com.priberix.admiral.client.register.event;

import com.priberix.admiral.client.dependency.netty.channel.Channels;
import com.priberix.admiral.client.net.AdmiralClientInstanceId;
import com.priberix.admiral.client.net.SendedMessageCache;
import com.priberix.admiral.client.net.netty.ConnectionManager;
import com.priberix.admiral.client.register.RegistryTaskEventCache;
import com.priberix.admiral.client.register.TaskEvent;
import com.priberix.admiral.client.register.model.req.TopicLookupInfo;
import com.priberix.admiral.client.register.model.resp.FutureResult;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;
import com.priberix.admiral.client.transport.protocol.MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupEvent extends TaskEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(LookupEvent.class);

    public LookupEvent(String path, FutureResult futureResult) {
        this.type = EventType.LOOKUP;
        this.path = path;
        this.futureResult = futureResult;
    }

    @Override
    public void doExecute(ConnectionManager connectionManager) {
        TopicLookupInfo lookupInfo = new TopicLookupInfo();
        lookupInfo.setTopic(path);

        AdmiralMessage message = AdmiralMessage.create(connectionManager.getContext().getAuthPair())
                .buildHeaderClientId(
                        AdmiralClientInstanceId.getClientInstanceId(connectionManager.getContext().getAppName()))
                .buildHeaderType(MessageType.REG_LOOKUP)
                .buildHeaderSendMessageTime(System.currentTimeMillis())
                .buildHeaderRequestId(SendedMessageCache.generateRequestId()).buildBody(lookupInfo);

        // The cache key is read back from the built header, so the entry matches the id the
        // outgoing message actually carries rather than a second generated id.
        RegistryTaskEventCache.put(message.getHeader().getRequestId(), this);
        Channels.write(connectionManager.getChannel(), message);
    }

}
