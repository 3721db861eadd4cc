/*
 * Stands in for a registry client in local launch mode. Each registry operation only logs a
 * warning and does no registry work. Each method that returns a value returns null, so callers
 * must null-check any FutureResult or executor they get from it.
 */
package com.priberix.admiral.client.register;

import com.priberix.admiral.client.register.model.req.PublicationInfo;
import com.priberix.admiral.client.register.model.resp.FutureResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Needs no configuration or connection, so the no-argument constructor creates a usable instance.
 */
public class LocalMockRegistryClient implements RegistryClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalMockRegistryClient.class);

    public LocalMockRegistryClient() {}

    @Override
    public FutureResult publish(String path, String data) {
        LOGGER.warn("Can not publish, because it is the local launch mode.");
        // Null instead of a FutureResult: no operation was started, so there is nothing to wait on
        // or read.
        return null;
    }

    @Override
    public FutureResult publish(String path, String data, PublicationInfo.TopicNodeType nodeType) {
        LOGGER.warn("Can not publish, because it is the local launch mode.");
        return null;
    }

    @Override
    public FutureResult lookup(String path) {
        LOGGER.warn("Can not lookup, because it is the local launch mode.");
        return null;
    }

    @Override
    public FutureResult getChildren(String path) {
        LOGGER.warn("Can not get children, because it is the local launch mode.");
        return null;
    }

    @Override
    public FutureResult delete(String path) {
        LOGGER.warn("Can not delete, because it is the local launch mode.");
        return null;
    }

    @Override
    public FutureResult subscribe(String path, RegistryEventType registryEventType, NotifyCallback callback) {
        LOGGER.warn("Can not subscribe, because it is the local launch mode.");
        // The callback is neither stored nor invoked, so a subscriber never receives data through
        // this client.
        return null;
    }

    @Override
    public FutureResult unsubscribe(String path, RegistryEventType registryEventType) {
        LOGGER.warn("Can not unsubscribe, because it is the local launch mode.");
        return null;
    }

    @Override
    public TaskExceutor getTaskExceutor() {
        LOGGER.warn("Can not get task executor, because it is the local launch mode.");
        // Code that schedules work on the returned executor must handle null in local mode.
        return null;
    }

    @Override
    public void callback(String topic, String data, RegistryEventType registryEventType, NotifyCallback callback) {
        // Only logs; the given callback is not invoked with the data.
        LOGGER.warn("Can not do a callback process, because it is the local launch mode.");
    }

    /**
     * Holds no resources, so closing has no effect and can be repeated any number of times.
     */
    @Override
    public void close() {
        // ignore
    }
}
