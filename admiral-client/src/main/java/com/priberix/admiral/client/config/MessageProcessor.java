/*
 * Routes messages from the config server by their type. Error replies and OK replies are matched
 * back to the request that caused them through the sent-message cache. Pushed config changes
 * update the property holder and then notify bound objects. View requests are answered with the
 * client's current values over the connection channel. All methods are static, and shared state
 * lives in the context and the cache. Bad or unmatched messages are logged and dropped, except
 * view requests, which always get some reply.
 */
package com.priberix.admiral.client.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.AdmiralClientContext;
import com.priberix.admiral.client.config.prop.AdmiralPropertyHolder;
import com.priberix.admiral.client.dependency.netty.channel.Channels;
import com.priberix.admiral.client.net.AdmiralClientInstanceId;
import com.priberix.admiral.client.net.SendedMessageCache;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;
import com.priberix.admiral.client.transport.protocol.AdmiralMessageCode;
import com.priberix.admiral.client.transport.protocol.AdmiralMessageFieldName;
import com.priberix.admiral.client.transport.protocol.MessageType;
import com.priberix.admiral.client.utils.PropertiesUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageProcessor {
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageProcessor.class);

	/**
	 * Entry point for each received message. A null message or an unparseable type is logged and
	 * ignored, and types without a case here are silently dropped.
	 */
	public static void process(AdmiralClientContext context, AdmiralMessage receivedMessage) {
		if (receivedMessage == null) {
			LOGGER.warn("Message is null, so ignore it.");
			return;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received message from server : {}", receivedMessage);
		}

		MessageType messageType;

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
		default:
			break;
		}
	}

	/**
	 * Removing the entry by request id means each request matches at most one reply. A second
	 * reply with the same id finds nothing and returns null.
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

		// A cached request whose own type cannot be parsed is treated as unmatched.
		try {
			MessageType.parse(sendedMessage.getMessageType());
		} catch (Exception e) {
			LOGGER.warn(String.format("Request id %s message type error", receivedMessage.getHeader().getRequestId()), e);
			return null;
		}
		return sendedMessage;
	}

	/**
	 * Error replies are only logged, and matching removes the request from the cache.
	 */
	private static void processError(AdmiralClientContext context, AdmiralMessage receivedMessage) {
		AdmiralMessage sendedMessage = getSendMessageByReceiveMessage(context, receivedMessage);
		if (sendedMessage == null) {
			LOGGER.error("Can not match any sended message at memory.");
			return;
		}

		LOGGER.error("Received an error from server : {}, and match the send message {}.", receivedMessage, sendedMessage);

	}

	private static void processResponse(AdmiralClientContext context, AdmiralMessage receivedMessage) {
		// Non-OK responses are ignored without touching the cache, so their requests stay cached.
		if (receivedMessage.getCode() == AdmiralMessageCode.OK) {
			AdmiralMessage sendedMessage = getSendMessageByReceiveMessage(context, receivedMessage);
			if (sendedMessage == null) {
				return;
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Received a meesage from server : {}, and match the send message {}.", receivedMessage, sendedMessage);
			}

			// A successful register reply starts the idle timer and wakes threads waiting on the
			// connection manager's monitor. notifyAll must be called while holding that monitor,
			// otherwise Java throws IllegalMonitorStateException.
			switch (MessageType.parse(sendedMessage.getMessageType())) {
			case REGISTER_TO_SERVER:
				context.getConnectionManager().addIdleTimer();
				synchronized (context.getConnectionManager()) {
					context.getConnectionManager().notifyAll();
				}
				break;

			default:
				break;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void processConfigChangeData(AdmiralClientContext context, AdmiralMessage receivedMessage) {
		// The body is turned into text and parsed as a JSON array of changed items.
		JSONArray changedConfigItems = JSONArray.parseArray(String.valueOf(receivedMessage.getBody()));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("##### Received a meesage from server : \n{}", JSON.toJSONString(changedConfigItems, true));
		}

		final AdmiralPropertyHolder propertyHolder = (AdmiralPropertyHolder) context.getPropertyHolder();

		for (Object obj : changedConfigItems) {
			// Array elements that are not JSON objects are skipped.
			if (!(obj instanceof JSONObject)) {
				continue;
			}

			JSONObject itemObject = (JSONObject) obj;

			// Missing boolean fields read as false, so an item without these flags counts as
			// usable and dynamic.
			boolean unusable = itemObject.getBooleanValue(AdmiralMessageFieldName.UNUSABLE.getValue());
			String configKey = itemObject.getString(AdmiralMessageFieldName.CONFIG_KEY.getValue());
			String configValue = itemObject.getString(AdmiralMessageFieldName.CONFIG_VALUE.getValue());
			String configVersion = itemObject.getString(AdmiralMessageFieldName.VERSION.getValue());
			String configType = itemObject.getString(AdmiralMessageFieldName.CONFIG_TYPE.getValue());
			String pushConfigRangeKey = itemObject.getString(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue());
			boolean isStatic = itemObject.getBooleanValue(AdmiralMessageFieldName.STATIC.getValue());

			// Items without a range key are skipped, as are static items, which are never
			// refreshed while running.
			if (pushConfigRangeKey == null) {
				LOGGER.error("Received configRangeKey from server is null.");
				continue;
			}

			if (isStatic) {
				LOGGER.warn("Received configKey is static, configRangeKey is {}, configKey is {}", pushConfigRangeKey, configKey);
				continue;
			}

			try {
				// The holder is updated before any check on the local binding. If the update
				// fails, the item is skipped and no object is notified.
				context.getPropertyHolder().insertOrUpdateValue(configKey, configValue, configVersion, pushConfigRangeKey,configType,unusable);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("##### Refreshing the value of this key in the properties holder : {}", itemObject.getString(AdmiralMessageFieldName.CONFIG_KEY.getValue()));
				}
			} catch (Exception e) {
				LOGGER.warn("Refresh the properties in holder has an error when we received a notification", e);
				continue;
			}

			// A null range key means no dynamic binding exists locally for this key. The holder
			// has still been updated, but there is nobody to notify.
			final String sourceConfigItemRangeKey = propertyHolder.getDynamicConfigItemRangeKey(configKey);

			if (sourceConfigItemRangeKey == null) {
				// 本地无此 configkey
				continue;
			}

			// When the local binding's range key ranks above the pushed one (positive compare
			// result), bound objects keep their value, even though the holder was already updated
			// above.
			if (PropertiesUtils.compareTo(sourceConfigItemRangeKey, pushConfigRangeKey) > 0) {
				LOGGER.warn("Push configKey [{}] failed, the configKey level of sourceConfigItemRangeKey [{}] is greater than pushConfigRangeKey [{}].", configKey,
						sourceConfigItemRangeKey, pushConfigRangeKey);
				continue;
			}

			// Bound fields or methods for this key receive the new value.
			context.getObjectManager().notify(configKey, configValue);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("##### Secondly, invoking the method or alter the field of the object with this key-value pair : {}", configKey);
			}
		}
	}

	/**
	 * 响应 服务端查看指定key的内容
	 */
	@SuppressWarnings("unchecked")
	private static void processViewClientConfigData(AdmiralClientContext context, AdmiralMessage receivedMessage) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received a meesage from server : {}", receivedMessage);
		}

		// The null check on the message comes after the debug log. A missing or blank request id
		// produces an error reply that carries no request id.
		if (receivedMessage == null || receivedMessage.getHeader() == null || receivedMessage.getHeader().getRequestId() == null
				|| receivedMessage.getHeader().getRequestId().trim().length() <= 0) {
			errorResponse(context, null, "Request is null");
			return;
		}

		String requestId = receivedMessage.getHeader().getRequestId();

		// The body is parsed as a single JSON object holding the query fields.
		JSONObject viewBody = JSONObject.parseObject(String.valueOf(receivedMessage.getBody()));

		String appName = viewBody.getString(AdmiralMessageFieldName.APP_NAME.getValue());
		String configType = viewBody.getString(AdmiralMessageFieldName.CONFIG_TYPE.getValue());
		String configRangeKey = viewBody.getString(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue());

		// Fields are checked in order, and only the first missing or blank one is reported back.
		if (appName == null || appName.trim().length() <= 0) {
			errorResponse(context, requestId, "appName is null");
			return;
		}else if(configType == null || configType.trim().length() <= 0){
			errorResponse(context, requestId, "configType name is null");
			return;
		}else if(configRangeKey == null || configRangeKey.trim().length() <= 0){
			errorResponse(context, requestId, "configRangeKey is null");
			return;
		}


		JSONArray keyParams = null;
		try {
			// A key list that cannot be read as an array is reported back to the server instead of
			// being thrown.
			keyParams = viewBody.getJSONArray(AdmiralMessageFieldName.VIEW_CONFIG_KEYS_PARAM.getValue());
		} catch (Exception e) {
			LOGGER.error("Parse view request for key error.", e);
			errorResponse(context, requestId, "Parse view request for key error :" + e.getMessage());
			return;
		}

		try {
			// The reply reuses the request id and the REQUEST_RESPONSE type so the server can
			// match it. Any failure while building or writing it becomes an error reply.
			List<Map<String, String>> result = context.getPropertyHolder().buildQueryResult(keyParams, configRangeKey);
			AdmiralMessage viewConfigResponse = AdmiralMessage.create(context.getAuthPair())
					.buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName())).buildHeaderType(MessageType.REQUEST_RESPONSE)
					.buildHeaderRequestId(requestId).buildBody(result).buildCode(AdmiralMessageCode.OK);
			Channels.write(context.getConnectionManager().getChannel(), viewConfigResponse);
		} catch (Exception e) {
			LOGGER.error("Get client config value error", e);
			errorResponse(context, requestId, "Server internal error :" + e.getMessage());
		}
	}

	/**
	 * Sends an ERROR_MESSAGE with code BAD_REQUEST on the current channel, echoing the request id,
	 * which may be null.
	 */
	private static void errorResponse(AdmiralClientContext context, String requestId, String erroBody) {

		AdmiralMessage viewConfigResponse = AdmiralMessage.create(context.getAuthPair())
				.buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName())).buildHeaderType(MessageType.ERROR_MESSAGE).buildHeaderRequestId(requestId).buildBody(erroBody)
				.buildCode(AdmiralMessageCode.BAD_REQUEST);
		Channels.write(context.getConnectionManager().getChannel(), viewConfigResponse);
	}
}
