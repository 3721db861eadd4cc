/*
 * Handles inbound messages on a Netty channel. It hands config-center messages to MessageProcessor
 * together with the client context and passes other AdmiralMessage instances upstream to the next
 * handler. It logs and drops anything that is not an AdmiralMessage.
 */
package com.priberix.admiral.client.config;

import com.priberix.admiral.client.AdmiralClientContext;
import com.priberix.admiral.client.dependency.netty.channel.ChannelHandlerContext;
import com.priberix.admiral.client.dependency.netty.channel.MessageEvent;
import com.priberix.admiral.client.dependency.netty.channel.SimpleChannelHandler;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdmiralConfigHandler extends SimpleChannelHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdmiralConfigHandler.class);

	private AdmiralClientContext context;

	public AdmiralConfigHandler(AdmiralClientContext context) {
		this.context = context;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		if (e == null) {
			return;
		}

		if (e.getMessage() instanceof AdmiralMessage) {
			AdmiralMessage receivedMessage = (AdmiralMessage) e.getMessage();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Received message from server: {}", receivedMessage);
			}
			if (receivedMessage.isConfigCenterMessage()) {
				MessageProcessor.process(context, receivedMessage);
			} else {
				// Sending the event upstream lets later handlers in the pipeline receive messages
				// that are not for the config center; without it they would stop here.
				ctx.sendUpstream(e);
			}
		} else {
			LOGGER.error("This message {} is not a admiral message, so ignore it.", e.getMessage());
		}
	}

}
