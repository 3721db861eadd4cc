/*
 * Runs registry task events one at a time, in arrival order, through a bounded queue that one
 * background thread drains. The thread starts in the constructor and blocks on the queue, and each
 * event it takes is executed against the connection manager given through setConnectionManager.
 * put also keeps the connection manager's subscribed-events map in step, adding on subscribe and
 * removing on unsubscribe. close stops the worker by interrupting it.
 */
package com.priberix.admiral.client.register;

import com.priberix.admiral.client.net.netty.ConnectionManager;
import com.priberix.admiral.client.register.event.SubscribeEvent;
import com.priberix.admiral.client.register.event.UnsubscribeEvent;
import com.priberix.admiral.client.register.model.resp.RealResult;

import java.io.Closeable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务执行器
 *
 */
public final class TaskExceutor implements Closeable {

    private static final Logger      LOGGER      = LoggerFactory.getLogger(TaskExceutor.class);

    private static final String      THREAD_NAME = "Admiral register worker";

    /** task队列 */
    private final BlockingQueue<TaskEvent> tasks       = new LinkedBlockingQueue<TaskEvent>(256);

    private Thread                         workerThread = new Thread(new Worker(), THREAD_NAME);
    private ConnectionManager              connectionManager;

    public TaskExceutor() {
        workerThread.start();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} has started...", THREAD_NAME);
        }
    }

    class Worker implements Runnable {
        public Worker() {}

        @Override
        public void run() {
            while (true) {
                //  take()方法：队列为空，则take()将阻塞当前线程，直到队列有数据
                TaskEvent taskEvent;
                try {
                    taskEvent = tasks.take();
                } catch (InterruptedException e) {
                    LOGGER.warn("Task executor for registry client has been interrupted");
                    break;
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Task event from queue : {}", taskEvent);
                }
                try {
                    taskEvent.execute(connectionManager);
                } catch (Exception e) {
                    // Any failure completes the event's future with false and the exception
                    // message. An InterruptedException, for example from the connection wait in
                    // execute, also ends the loop, the same way an interrupt during take does.
                    LOGGER.error("Execute task error, request : " + taskEvent, e);
                    taskEvent.getFutureResult().setRealResult(new RealResult(Boolean.FALSE, e.getMessage()));
                    if (e instanceof InterruptedException) {
                        break;
                    }
                }
            }

        }
    }

    /**
     * 插入事件
     * 
     * @param taskEvent
     */
    public void put(TaskEvent taskEvent) {
        try {
            tasks.put(taskEvent);
            // 如果为订阅事件，则加入订阅事件到订阅事件map
            if (taskEvent instanceof SubscribeEvent) {
                connectionManager.getSubscribedEvents().put(calSubEventKey(taskEvent), (SubscribeEvent) taskEvent);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Put a subscribe event to queue : {} successfully.", taskEvent);
                }
            } else if (taskEvent instanceof UnsubscribeEvent) {
                connectionManager.getSubscribedEvents().remove(calSubEventKey(taskEvent));
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Put a unsubscribe event to queue : {} successfully.", taskEvent);
                }
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Put a event to queue : {} successfully.", taskEvent);
            }
        } catch (InterruptedException e) {
            // Reached when the caller is interrupted while blocked on a full queue; the future is
            // failed and the thread's interrupt flag is restored.
            LOGGER.warn("Can not put the task event into queue, error : {}", e.getMessage());
            taskEvent.getFutureResult().setRealResult(new RealResult(Boolean.FALSE, e.getMessage()));
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 计算订阅event的key
     * 
     * @param taskEvent
     * @return
     */
    private String calSubEventKey(TaskEvent taskEvent) {
        // For path /svc and an event type named T this yields /svc@*@T; a null event type makes
        // name throw NullPointerException.
        return taskEvent.path + "@*@" + taskEvent.getRegistryEventType().name();
    }

    /**
     * 连接管理器被赋值后就可以开始执行队列中的task了
     * 
     * @param connectionManager
     */
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void close() {
        if (workerThread != null) {
            // The worker exits its loop whether it is blocked in take or in the connection wait,
            // and events still queued are not run.
            workerThread.interrupt();
        }
    }
}
