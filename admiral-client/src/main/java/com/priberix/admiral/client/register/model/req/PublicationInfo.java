/*
 * Mutable request body for publishing or deleting a topic node. It carries topic, data, node type
 * and instance id, and the plain setters do no validation. Every field stays null until it is set.
 */
package com.priberix.admiral.client.register.model.req;

/**
 * 发布（或删除）节点的请求体
 *
 */
public class PublicationInfo {

    private String topic;

    private String data;

    private TopicNodeType nodeType;

    /**
     * Identifies the client instance the node belongs to; nothing here fills it in.
     */
    private String instanceId;

    /**
     * 节点类型
     */
    public enum TopicNodeType {
        /** 持久节点 */
        PERSIST("persist");

        /**
         * The wire value differs from the constant name: PERSIST carries "persist".
         */
        private final String value;

        TopicNodeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public TopicNodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(TopicNodeType nodeType) {
        this.nodeType = nodeType;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
