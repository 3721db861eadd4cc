/*
 * Sends a registry publish request that puts data under a topic path with a given node type. The
 * constructor stores the path, data, node type and FutureResult. doExecute copies them into a
 * PublicationInfo body together with this client's instance id. It wraps the body in a REG_PUBLISH
 * message with the auth pair, send time and request id. Finally it registers the event in
 * RegistryTaskEventCache under that id and writes the message to the connection's channel.
 */
package com.priberix.admiral.client.register.event;

import com.priberix.admiral.client.dependency.netty.channel.Channels;
import com.priberix.admiral.client.net.AdmiralClientInstanceId;
import com.priberix.admiral.client.net.SendedMessageCache;
import com.priberix.admiral.client.net.netty.ConnectionManager;
import com.priberix.admiral.client.register.RegistryTaskEventCache;
import com.priberix.admiral.client.register.TaskEvent;
import com.priberix.admiral.client.register.model.req.PublicationInfo;
import com.priberix.admiral.client.register.model.resp.FutureResult;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;
import com.priberix.admiral.client.transport.protocol.MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishEvent extends TaskEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(PublishEvent.class);

    public PublishEvent(String path, String data, PublicationInfo.TopicNodeType nodeType, FutureResult futureResult) {
        this.type = EventType.PUBLISH;
        this.path = path;
        this.data = data;
        this.nodeType = nodeType;
        this.futureResult = futureResult;
    }

    @Override
    public void doExecute(ConnectionManager connectionManager) {

        // The guard skips building the debug line when debug logging is off; when it is on, the
        // whole data string is logged, so large payloads produce equally large log lines.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Publish : data-{}", data);
        }

        PublicationInfo publicationInfo = new PublicationInfo();
        publicationInfo.setTopic(getPath());
        publicationInfo.setData(getData());
        publicationInfo.setNodeType(getNodeType());
        // The instance id goes both into this body and into the message header, and both are
        // derived from the same app name in the connection context.
        publicationInfo
            .setInstanceId(AdmiralClientInstanceId.getClientInstanceId(connectionManager.getContext().getAppName()));
        AdmiralMessage message = AdmiralMessage.create(connectionManager.getContext().getAuthPair())
                .buildHeaderClientId(
                        AdmiralClientInstanceId.getClientInstanceId(connectionManager.getContext().getAppName()))
                .buildHeaderType(MessageType.REG_PUBLISH)
                .buildHeaderSendMessageTime(System.currentTimeMillis())
                .buildHeaderRequestId(SendedMessageCache.generateRequestId()).buildBody(publicationInfo);

        // The event is stored under the id taken from the finished header, before the write, so
        // the entry already exists while the message is on the channel.
        RegistryTaskEventCache.put(message.getHeader().getRequestId(), this);
        Channels.write(connectionManager.getChannel(), message);
    }

}
