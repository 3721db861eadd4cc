/*
 * Request body carrying the single topic whose children are asked for.
 */
package com.priberix.admiral.client.register.model.req;

/**
 * 获取子节点的请求体
 *
 */
public class GetChildrenInfo {

    private String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
