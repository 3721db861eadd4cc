/*
 * Mutable request body holding only the topic to look up.
 */
package com.priberix.admiral.client.register.model.req;

/**
 * 查找节点的请求体
 *
 */
public class TopicLookupInfo {

    private String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
