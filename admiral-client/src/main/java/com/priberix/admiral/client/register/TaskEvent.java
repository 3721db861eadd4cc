/*
 * Abstract base for registry requests handed to one worker thread: each subclass sets the
 * protected fields it needs in its constructor and implements doExecute to build and send its
 * request. execute first waits a bounded time for the connection when it is not yet available,
 * then logs the event and calls doExecute. The futureResult field carries the outcome back to
 * whoever queued the event.
 */
package com.priberix.admiral.client.register;

import com.priberix.admiral.client.ClientConfig;
import com.priberix.admiral.client.net.netty.ConnectionManager;
import com.priberix.admiral.client.register.model.req.PublicationInfo;
import com.priberix.admiral.client.register.model.resp.FutureResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务event
 * 
 */
public abstract class TaskEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskEvent.class);

    /**
     * Set by each subclass constructor and otherwise null, which is why execute logs the literal
     * null for it instead of calling name on it.
     */
    protected EventType         type;
    /** 节点路径 */
    protected String            path;
    /** 数据，以字符形式表示 */
    protected String            data;
    /** 任务执行结果holder */
    protected FutureResult      futureResult;
    /** 感兴趣事件 */
    protected RegistryEventType registryEventType;
    /** 订阅后返回结果的callback */
    protected NotifyCallback    callback;

    /** 节点类型 */
    protected PublicationInfo.TopicNodeType nodeType;

    /**
     * 任务事件类型
     * 
     */
    public enum EventType {
        /** 发布事件 */
        PUBLISH,
        /** 查找事件 */
        LOOKUP,
        /** 获取子结点事件 */
        GET_CHILDREN,
        /** 删除节点事件 */
        REMOVE,
        /** 订阅事件 */
        SUBSCRIBE,
        /** 取消订阅事件 */
        UNSUBSCRIBE
    }

    public EventType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getData() {
        return data;
    }

    public FutureResult getFutureResult() {
        return futureResult;
    }

    public NotifyCallback getCallback() {
        return callback;
    }

    public RegistryEventType getRegistryEventType() {
        return registryEventType;
    }

    public PublicationInfo.TopicNodeType getNodeType() {
        return nodeType;
    }

    /**
     * Waits on the connection manager's own monitor, so the wait ends early if another thread
     * calls notify or notifyAll on that same object, or else after the timeout in milliseconds.
     * doExecute then runs whether or not the connection became available, and an
     * InterruptedException from the wait propagates to the caller.
     */
    public void execute(ConnectionManager connectionManager) throws Exception {
        if (!connectionManager.isAvailable()) {
            synchronized (connectionManager) {
                // 最多阻塞15秒等待channel连接到远程服务器
                connectionManager.wait(ClientConfig.WAIT_FOR_CONNECTION_ESTABLISHED_TIMEOUT);
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(
                "Start executing registry event: type-{}, path-{}, event type-{}, data-{}",
                type == null ? "null" : type.name(), path, registryEventType == null ? "null" : registryEventType.name(),
                data);
        }
        doExecute(connectionManager);
    }

    public abstract void doExecute(ConnectionManager connectionManager);

    @Override
    public String toString() {
        return "TaskEvent [type=" + type + ", path=" + path + ", data=" + data + ", futureResult=" + futureResult
               + ", registryEventType=" + registryEventType + ", callback=" + callback + ", nodeType=" + nodeType
               + "]";
    }

}
