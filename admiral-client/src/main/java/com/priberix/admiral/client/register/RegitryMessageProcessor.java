/*
 * Handles server messages, dispatched by message type. Error and response messages are paired with
 * the request this client sent, and config change pushes are applied to the object manager and
 * property holder. View requests are answered by querying the property holder and writing a reply
 * to the connection manager's channel. Pairing goes through SendedMessageCache keyed by request
 * id, and each pairing removes the cached sent message.
 */
package com.priberix.admiral.client.register;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.AdmiralClientContext;
import com.priberix.admiral.client.dependency.netty.channel.Channels;
import com.priberix.admiral.client.net.AdmiralClientInstanceId;
import com.priberix.admiral.client.net.SendedMessageCache;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;
import com.priberix.admiral.client.transport.protocol.AdmiralMessageCode;
import com.priberix.admiral.client.transport.protocol.AdmiralMessageFieldName;
import com.priberix.admiral.client.transport.protocol.MessageType;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegitryMessageProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegitryMessageProcessor.class);

    public static void process(AdmiralClientContext context, AdmiralMessage receivedMessage) {
        if (receivedMessage == null) {
            LOGGER.warn("Message is null, so ignore it.");
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received message from server : {}", receivedMessage);
        }

        // An unparseable type is logged and dropped; types with no case below pass through the
        // switch with no action.
        MessageType messageType = null;
        try {
            messageType = MessageType.parse(receivedMessage.getMessageType());
        } catch (Exception e1) {
            LOGGER.warn("Message type is invalid, so ignore it.", e1);
            return;
        }

        switch (messageType) {
            case ERROR_MESSAGE:
                processError(context, receivedMessage);
                break;
            case REQUEST_RESPONSE:
                processResponse(context, receivedMessage);
                break;
            case CONFIG_DATA_CHANGE:
                processConfigChangeData(context, receivedMessage);
                break;
            case VIEW_CLIENT_CONFIG_DATA:
                processViewClientConfigData(context, receivedMessage);
                break;
        }
    }

    /**
     * Returns the request this reply answers, or null when the reply has no request id, the id is
     * not in SendedMessageCache, or the cached message's own type cannot be parsed. The cache
     * entry is removed during the lookup, so even a null from the type check leaves it consumed,
     * and a repeat reply for the same id finds nothing.
     */
    private static AdmiralMessage getSendMessageByReceiveMessage(AdmiralClientContext context, AdmiralMessage receivedMessage) {

        if (receivedMessage.getHeader().getRequestId() == null) {
            LOGGER.warn("Received a message has no reqeust id, ignore it : {}", receivedMessage);
            return null;
        }

        AdmiralMessage sendedMessage = SendedMessageCache.remove(receivedMessage.getHeader().getRequestId());
        if (sendedMessage == null) {
            LOGGER.warn("Request id {} has no message in cache.", receivedMessage.getHeader().getRequestId());
            return null;
        }

        try {
            MessageType.parse(sendedMessage.getMessageType());
        } catch (Exception e) {
            LOGGER.warn(String.format("Request id %s message type error", receivedMessage.getHeader().getRequestId()), e);
            return null;
        }

        return sendedMessage;
    }

    /**
     * Error replies only consume their sent message from the cache; nothing else is done with
     * them.
     */
    private static void processError(AdmiralClientContext context, AdmiralMessage receivedMessage) {
        AdmiralMessage sendedMessage = getSendMessageByReceiveMessage(context, receivedMessage);
        if (sendedMessage == null) {
            return;
        }
    }

    private static void processResponse(AdmiralClientContext context, AdmiralMessage receivedMessage) {
        // Non-OK replies return before the cache lookup, so their sent message is not removed
        // here.
        if (receivedMessage.getCode() != AdmiralMessageCode.OK) {
            // 响应不是成功(200)不处理
            return;
        }

        AdmiralMessage sendedMessage = getSendMessageByReceiveMessage(context, receivedMessage);
        if (sendedMessage == null) {
            return;
        }

        // Only a successful REGISTER_TO_SERVER reply starts the connection manager's idle timer;
        // replies to other request types are consumed with no further effect.
        switch (MessageType.parse(sendedMessage.getMessageType())) {
            case REGISTER_TO_SERVER:
                context.getConnectionManager().addIdleTimer();
                break;
        }
    }

    @Deprecated
    private static void processConfigChangeData(AdmiralClientContext context, AdmiralMessage receivedMessage) {
        // body is a JSON array of changed config items
        JSONArray changedConfigItems = JSONArray.parseArray(String.valueOf(receivedMessage.getBody()));
        // Entries that are not JSON objects are skipped. For each object, the object manager is
        // first notified with the key and value. The property holder is then updated with key,
        // value, version, range key, the dynamic flag and the unusable flag.
        for (Object changedConfigItem : changedConfigItems) {
            if (changedConfigItem != null && changedConfigItem instanceof JSONObject) {
                JSONObject itemObject = (JSONObject) changedConfigItem;
                String configRangeKeyValue = itemObject.getString(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue());
                context.getObjectManager().notify(itemObject.getString(AdmiralMessageFieldName.CONFIG_KEY.getValue()),
                        itemObject.getString(AdmiralMessageFieldName.CONFIG_VALUE.getValue()));

                context.getPropertyHolder().insertOrUpdateValue(itemObject.getString(AdmiralMessageFieldName.CONFIG_KEY.getValue()),
                        itemObject.getString(AdmiralMessageFieldName.CONFIG_VALUE.getValue()),
                        itemObject.getString(AdmiralMessageFieldName.VERSION.getValue()),
                        itemObject.getString(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue()),
                        itemObject.getString("dynamic"),
                        itemObject.getBoolean(AdmiralMessageFieldName.UNUSABLE.getValue()));
            }
        }
    }

    /**
     * Answers a server request to view this client's configuration. Every reply carries this
     * client's instance id and goes to the connection manager's channel, and each failed check
     * writes an ERROR_MESSAGE reply and returns.
     */
    private static void processViewClientConfigData(AdmiralClientContext context, AdmiralMessage receivedMessage) {

        if (receivedMessage == null || receivedMessage.getHeader() == null
                || receivedMessage.getHeader().getRequestId() == null
                || receivedMessage.getHeader().getRequestId().trim().length() <= 0) {
            // With no usable request id the error reply cannot carry one, so only the body and the
            // BAD_REQUEST code say what went wrong.
            AdmiralMessage viewConfigResponse = AdmiralMessage.create(context.getAuthPair())
                    .buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName()))
                    .buildHeaderType(MessageType.ERROR_MESSAGE)
                    .buildBody("Request id is null")
                    .buildCode(AdmiralMessageCode.BAD_REQUEST);
            Channels.write(context.getConnectionManager().getChannel(), viewConfigResponse);
            return;
        }

        String requestId = receivedMessage.getHeader().getRequestId();
        JSONObject viewBody = JSONObject.parseObject(String.valueOf(receivedMessage.getBody()));
        String appName = viewBody.getString(AdmiralMessageFieldName.APP_NAME.getValue());
        // An app name that is null or only whitespace, such as "  ", is rejected.
        if (appName == null || appName.trim().length() <= 0) {
            AdmiralMessage viewConfigResponse = AdmiralMessage.create(context.getAuthPair())
                    .buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName()))
                    .buildHeaderType(MessageType.ERROR_MESSAGE)
                    .buildHeaderRequestId(requestId)
                    .buildBody("App name is null")
                    .buildCode(AdmiralMessageCode.BAD_REQUEST);
            Channels.write(context.getConnectionManager().getChannel(), viewConfigResponse);
            return;
        }

        JSONArray keyParams = null;
        // A keys value that cannot be read as a JSON array is reported back with the exception
        // text, not treated as absent.
        try {
            keyParams = viewBody.getJSONArray(AdmiralMessageFieldName.VIEW_CONFIG_KEYS_PARAM.getValue());
        } catch (Exception e) {
            LOGGER.warn(String.format("Parse for key parameter when viewing client configuration error, request id is %s",
                    receivedMessage.getHeader().getRequestId()), e);

            AdmiralMessage viewConfigResponse = AdmiralMessage.create(context.getAuthPair())
                    .buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName()))
                    .buildHeaderType(MessageType.ERROR_MESSAGE)
                    .buildHeaderRequestId(requestId)
                    .buildBody("Key parameters is not valid :" + e.getMessage())
                    .buildCode(AdmiralMessageCode.BAD_REQUEST);
            Channels.write(context.getConnectionManager().getChannel(), viewConfigResponse);
            return;
        }

        try {
            List<Map<String, String>> result = null;
            // A missing or empty keys array means a full dump: a body with an app name and no
            // keys, or with keys [], uses the no-argument query.
            if (keyParams != null && keyParams.size() > 0) {
                result = context.getPropertyHolder().buildQueryResult(keyParams, null);
            } else {
                result = context.getPropertyHolder().buildQueryResult();
            }

            AdmiralMessage viewConfigResponse = AdmiralMessage.create(context.getAuthPair())
                    .buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName()))
                    .buildHeaderType(MessageType.REQUEST_RESPONSE)
                    .buildHeaderRequestId(requestId)
                    .buildBody(result)
                    .buildCode(AdmiralMessageCode.OK);
            Channels.write(context.getConnectionManager().getChannel(), viewConfigResponse);

        } catch (Exception e) {
            // Any exception inside the try, whether from the query or from the first write,
            // becomes a SERVER_ERROR reply with its message.
            LOGGER.error("Get client config value error", e);
            AdmiralMessage viewConfigResponse = AdmiralMessage.create(context.getAuthPair())
                    .buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName()))
                    .buildHeaderType(MessageType.ERROR_MESSAGE)
                    .buildHeaderRequestId(requestId)
                    .buildBody("Server internal error :" + e.getMessage())
                    .buildCode(AdmiralMessageCode.SERVER_ERROR);
            Channels.write(context.getConnectionManager().getChannel(), viewConfigResponse);
        }
    }
}
