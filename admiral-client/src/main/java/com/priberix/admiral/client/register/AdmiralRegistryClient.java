/*
 * Registry client that turns each publish, lookup, child listing, delete, subscribe and
 * unsubscribe call into a task event carrying a fresh FutureResult. It hands that event to a
 * TaskExceutor built over the given connection manager and returns the future at once for the
 * caller to wait on. Separately it runs a small fixed pool of worker threads, each draining its
 * own bounded queue, on which server notifications are run through callback(). close() shuts the
 * executor first and then interrupts the workers, which ends their loops.
 */
package com.priberix.admiral.client.register;

import com.priberix.admiral.client.net.netty.ConnectionManager;
import com.priberix.admiral.client.register.event.DeleteEvent;
import com.priberix.admiral.client.register.event.GetChildrenEvent;
import com.priberix.admiral.client.register.event.LookupEvent;
import com.priberix.admiral.client.register.event.PublishEvent;
import com.priberix.admiral.client.register.event.SubscribeEvent;
import com.priberix.admiral.client.register.event.UnsubscribeEvent;
import com.priberix.admiral.client.register.model.req.PublicationInfo;
import com.priberix.admiral.client.register.model.resp.FutureResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdmiralRegistryClient implements RegistryClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdmiralRegistryClient.class);

    /**
     * At most four notify workers: a 2-core machine gets 2 and a 16-core machine gets 4.
     */
    private static final int THREAD_COUNT = Math.min(Runtime.getRuntime().availableProcessors(), 4);

    private BlockingQueue<Runnable>[] notifyCallbackWorkerQueues = new BlockingQueue[THREAD_COUNT];

    private Thread[] notifyWorkers = new Thread[THREAD_COUNT];

    private TaskExceutor taskExceutor;

    public AdmiralRegistryClient(ConnectionManager connectionManager) {
        this.taskExceutor = new TaskExceutor();
        this.taskExceutor.setConnectionManager(connectionManager);

        for (int i = 0; i < THREAD_COUNT; i++) {
            // Each queue holds 8 pending callbacks; when it is full, put() in callback() blocks
            // the calling thread until the worker takes one.
            notifyCallbackWorkerQueues [i] = new LinkedBlockingQueue<Runnable>(8);
            final BlockingQueue<Runnable> currQueue = notifyCallbackWorkerQueues[i];
            notifyWorkers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loops until interrupted. A RuntimeException from one callback is logged and
                    // the worker moves on to the next task, while an interrupt, as sent by
                    // close(), ends the thread.
                    while (true) {
                        try {
                            Runnable task = currQueue.take();
                            task.run();
                        } catch (InterruptedException e) {
                            LOGGER.warn("Notify callback threads has been interrupted.");
                            return;
                        } catch (RuntimeException e) {
                            LOGGER.error("Notify callback has an error.", e);
                        }
                    }
                }
            }, "Admiral-Register-Notify-Worker-" + i);
            notifyWorkers[i].start();
        }
    }

    @Override
    public TaskExceutor getTaskExceutor() {
        return this.taskExceutor;
    }

    @Override
    public FutureResult publish(String path, String data) {
        return publish(path, data, PublicationInfo.TopicNodeType.PERSIST);
    }

    @Override
    public FutureResult publish(String path, String data, PublicationInfo.TopicNodeType nodeType) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Publish path:{}, data:{}, node type {}", path, data,
                    nodeType == null ? null : nodeType.getValue());
        }

        FutureResult futureData = new FutureResult();
        // A null node type falls back to PERSIST, the same default the two-argument overload
        // passes.
        TaskEvent taskEvent = new PublishEvent(path, data, nodeType == null ? PublicationInfo.TopicNodeType.PERSIST
                : nodeType, futureData);
        taskExceutor.put(taskEvent);
        // Returned before the request is answered; nothing in this method waits.
        return futureData;
    }

    @Override
    public FutureResult lookup(String path) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Lookup path:{}", path);
        }

        FutureResult futureData = new FutureResult();
        TaskEvent taskEvent = new LookupEvent(path, futureData);
        taskExceutor.put(taskEvent);
        return futureData;
    }

    @Override
    public FutureResult getChildren(String path) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Get children for path:{}", path);
        }

        FutureResult futureData = new FutureResult();
        TaskEvent taskEvent = new GetChildrenEvent(path, futureData);
        taskExceutor.put(taskEvent);
        return futureData;
    }

    @Override
    public FutureResult delete(String path) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Delete path:{}", path);
        }

        FutureResult futureData = new FutureResult();
        TaskEvent taskEvent = new DeleteEvent(path, futureData);
        taskExceutor.put(taskEvent);
        return futureData;
    }

    @Override
    public FutureResult subscribe(String path, RegistryEventType registryEventType, NotifyCallback callback) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Subsribe path:{}", path);
        }

        FutureResult futureData = new FutureResult();
        TaskEvent taskEvent = new SubscribeEvent(path, registryEventType, callback, futureData);
        taskExceutor.put(taskEvent);
        return futureData;
    }

    @Override
    public FutureResult unsubscribe(String path, RegistryEventType registryEventType) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Unsubscribe path:{}", path);
        }

        FutureResult futureData = new FutureResult();
        TaskEvent taskEvent = new UnsubscribeEvent(path, registryEventType, futureData);
        taskExceutor.put(taskEvent);
        return futureData;
    }

    @Override
    public void callback(final String topic, final String data, final RegistryEventType registryEventType, final NotifyCallback callback) {
        try {
            // The worker index comes from the topic hash, so every notification for one topic goes
            // to the same queue and its callbacks run one at a time in queue order. The remainder
            // is taken before Math.abs, which keeps the index in range: hash -7 with 4 workers
            // gives -7 % 4 = -3 and index 3. The topic must be non-null.
            this.notifyCallbackWorkerQueues[Math.abs(topic.hashCode() % THREAD_COUNT)].put(new Runnable() {
                @Override
                public void run() {
                    callback.execute(data);
                }
            });
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted exception, Path {}, registry event type {} : interrupted while putting into worker queue, error : {}",
                    topic, registryEventType, e.getMessage());
            // Restores the interrupt flag that put() cleared so the calling thread still sees it;
            // this notification is dropped.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {

        try {
            // Each shutdown step has its own try, so a failure while closing the executor still
            // lets the workers be interrupted.
            if (this.taskExceutor != null) this.taskExceutor.close();
        } catch (Exception e) {
            LOGGER.error("Close taskExceutor error", e);
        }

        try {
            if (this.notifyWorkers != null) {
                for(int i = 0; i < this.notifyWorkers.length; i++) {
                    this.notifyWorkers[i].interrupt();
                }
            }
        } catch (Exception e) {
            LOGGER.error("Close notifyWorkers error", e);
        }
    }
}
