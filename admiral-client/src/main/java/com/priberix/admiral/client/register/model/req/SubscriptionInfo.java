/*
 * Mutable request body for subscribing to a topic, which names the single RegistryEventType the
 * subscriber wants to hear about.
 */
package com.priberix.admiral.client.register.model.req;

import com.priberix.admiral.client.register.RegistryEventType;

/**
 * 订阅节点事件的请求体
 *
 */
public class SubscriptionInfo {

    private String topic;

    /**
     * Stays null unless set; no default event type is chosen here.
     */
    private RegistryEventType interestedEventType;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public RegistryEventType getInterestedEventType() {
        return interestedEventType;
    }

    public void setInterestedEventType(RegistryEventType interestedEventType) {
        this.interestedEventType = interestedEventType;
    }
}
