/*
 * Declares registry operations addressed by string paths: publishing, lookup, listing children,
 * deletion, and subscribing to events. Each of these returns a FutureResult. It also declares a
 * callback hook, an executor accessor and close.
 */
package com.priberix.admiral.client.register;

import com.priberix.admiral.client.register.model.req.PublicationInfo;
import com.priberix.admiral.client.register.model.resp.FutureResult;

public interface RegistryClient {

    TaskExceutor getTaskExceutor();

    FutureResult publish(String path, String data);

    FutureResult publish(String path, String data, PublicationInfo.TopicNodeType nodeType);

    FutureResult lookup(String path);

    FutureResult getChildren(String path);

    FutureResult delete(String path);

    /**
     * A subscription is identified by path and event type, and unsubscribe takes that same pair.
     */
    FutureResult subscribe(String path, RegistryEventType registryEventType, NotifyCallback callback);

    FutureResult unsubscribe(String path, RegistryEventType registryEventType);

    void callback(final String topic, final String data, final RegistryEventType registryEventType, final NotifyCallback callback);

    void close();
}
