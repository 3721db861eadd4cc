/*
 * Keeps one Netty channel to an Admiral server node. connect() takes an address from the node
 * list, opens the channel and sends REGISTER_TO_SERVER, then blocks on this object's monitor until
 * addIdleTimer() marks the channel registered or a timeout passes. start() makes the first
 * connection and then runs a daemon timer that calls reconnect() whenever isAvailable() is false;
 * after a successful connect, reconnect() resubmits every stored subscription. The volatile
 * channel, registered and closed fields are shared by the caller, the watcher timer and Netty's
 * I/O threads.
 */
package com.priberix.admiral.client.net.netty;

import com.priberix.admiral.client.AdmiralClientContext;
import com.priberix.admiral.client.ClientConfig;
import com.priberix.admiral.client.config.AdmiralConfigHandler;
import com.priberix.admiral.client.dependency.netty.bootstrap.ClientBootstrap;
import com.priberix.admiral.client.dependency.netty.channel.Channel;
import com.priberix.admiral.client.dependency.netty.channel.ChannelFuture;
import com.priberix.admiral.client.dependency.netty.channel.ChannelHandlerContext;
import com.priberix.admiral.client.dependency.netty.channel.ChannelPipeline;
import com.priberix.admiral.client.dependency.netty.channel.ChannelPipelineFactory;
import com.priberix.admiral.client.dependency.netty.channel.Channels;
import com.priberix.admiral.client.dependency.netty.channel.socket.nio.NioClientSocketChannelFactory;
import com.priberix.admiral.client.dependency.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import com.priberix.admiral.client.dependency.netty.handler.codec.frame.LengthFieldPrepender;
import com.priberix.admiral.client.dependency.netty.handler.timeout.IdleState;
import com.priberix.admiral.client.dependency.netty.handler.timeout.IdleStateAwareChannelHandler;
import com.priberix.admiral.client.dependency.netty.handler.timeout.IdleStateEvent;
import com.priberix.admiral.client.dependency.netty.handler.timeout.IdleStateHandler;
import com.priberix.admiral.client.dependency.netty.util.HashedWheelTimer;
import com.priberix.admiral.client.net.AdmiralClientInstanceId;
import com.priberix.admiral.client.net.AdmiralServerNodeList;
import com.priberix.admiral.client.net.SendedMessageCache;
import com.priberix.admiral.client.register.AdmiralRegisterHandler;
import com.priberix.admiral.client.register.event.SubscribeEvent;
import com.priberix.admiral.client.transport.codec.AdmiralClientDecoder;
import com.priberix.admiral.client.transport.codec.AdmiralClientEncoder;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;
import com.priberix.admiral.client.transport.protocol.MessageType;
import com.priberix.admiral.client.utils.RetryAction;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 与Admiral服务端的Netty连接：按2:1:1原则选择节点，注册到服务端，空闲心跳，断线重连
 */
public class ConnectionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionManager.class);

    // 帧的最大长度
    private static final int MAX_FRAME_LENGTH = 64 * 1024 * 1024;

    private final AdmiralClientContext context;

    /**
     * getAddressWithRule211 returns null when it has no address to give, and connect() then
     * reloads the list.
     */
    private final AdmiralServerNodeList nodeList = new AdmiralServerNodeList();

    // 已订阅的事件，重连后重新订阅
    private final Map<String, SubscribeEvent> subscribedEvents = new ConcurrentHashMap<>();

    private final ClientBootstrap bootstrap;

    /**
     * Drives the IdleStateHandler that addIdleTimer installs, and is stopped in close().
     */
    private final HashedWheelTimer idleTimer = new HashedWheelTimer();

    /**
     * Created only in start(), so close() checks it for null in case start() never ran.
     */
    private Timer watchTimer;

    private volatile Channel channel;

    /**
     * Set true only by addIdleTimer() and reset to false right after each new channel connects;
     * the wait loop in connect() polls it.
     */
    private volatile boolean registered;

    /**
     * Once true, connect() still closes the current channel but returns false without opening a
     * new one.
     */
    private volatile boolean closed;

    public ConnectionManager(final AdmiralClientContext context) {
        this.context = context;
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        bootstrap.setOption("connectTimeoutMillis", ClientConfig.NETTY_CLIENT_CONNECT_TIMEOUT);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                // Frames are a 4-byte length followed by the payload: the decoder reads the length
                // at offset 0, strips those 4 bytes and refuses frames above 64 MiB, and the
                // prepender writes the length on the way out. Inbound data then passes through
                // AdmiralClientDecoder to the config and register handlers.
                return Channels.pipeline(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4), new LengthFieldPrepender(4),
                        new AdmiralClientDecoder(), new AdmiralClientEncoder(), new AdmiralConfigHandler(context),
                        new AdmiralRegisterHandler(context));
            }
        });
    }

    /**
     * 建立连接，并启动监控连接状态的定时器
     */
    public void start() {
        // The first connect runs on the caller's thread, so start() returns only after
        // registration succeeds or times out. A failure here is left to the watcher.
        connect();
        watchTimer = new Timer("Admiral connection watcher", true);
        // Daemon timer with a 0 ms delay and a 20000 ms period unless configured otherwise; a tick
        // reconnects only when the channel is missing, disconnected or unregistered.
        watchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isAvailable()) {
                    reconnect();
                }
            }
        }, ClientConfig.getInt(ClientConfig.WATCH_CONNECTED_TIMER_DELAY, 0), ClientConfig.getInt(ClientConfig.WATCH_CONNECTED_TIMER_PERIOD, 20000));
    }

    private void reconnect() {
        LOGGER.warn("The connection of {} is not available, reconnecting.", context.getAppName());
        if (connect()) {
            // Resubmits subscriptions only when connect() succeeded; after a failure the next
            // watcher tick tries again.
            for (SubscribeEvent subscribeEvent : subscribedEvents.values()) {
                context.getRegistryClient().getTaskExceutor().put(subscribeEvent);
            }
        }
    }

    /**
     * 连接2:1:1队列中的下一个节点（队列用完时重新加载节点列表），发送REGISTER_TO_SERVER并等待响应
     */
    public synchronized boolean connect() {
        // Runs before the closed check, so a connect after close() still leaves no channel open.
        closeChannel();
        if (closed) {
            return false;
        }
        InetSocketAddress address = nodeList.getAddressWithRule211();
        // When no address is left, the list is reloaded with up to 3 attempts 3 seconds apart by
        // default. connect() gives up only if the reload fails or still yields no address.
        if (address == null) {
            boolean loaded = new RetryAction(ClientConfig.getInt(ClientConfig.LOAD_NODES_LIST_RETRY_COUNT, 3), nodeList::load,
                    ClientConfig.getInt(ClientConfig.RETRY_INTEVAL, 3), TimeUnit.SECONDS).doRetry();
            address = loaded ? nodeList.getAddressWithRule211() : null;
            if (address == null) {
                LOGGER.error("There is no admiral server node to connect.");
                return false;
            }
        }

        ChannelFuture future = bootstrap.connect(address);
        // Fails when the attempt is not done within the connect timeout or ended with an error;
        // cancel() stops an attempt that is still pending.
        if (!future.awaitUninterruptibly(ClientConfig.NETTY_CLIENT_CONNECT_TIMEOUT) || !future.isSuccess()) {
            LOGGER.error("Can not connect to admiral server " + address, future.getCause());
            future.cancel();
            return false;
        }
        channel = future.getChannel();
        // Reset before the register message goes out, so a flag left over from the previous
        // channel cannot make the new one look registered.
        registered = false;

        AdmiralMessage message = AdmiralMessage.create(context.getAuthPair())
                .buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName()))
                .buildHeaderType(MessageType.REGISTER_TO_SERVER)
                .buildHeaderRequestId(SendedMessageCache.generateRequestId())
                .buildHeaderSendMessageTime(System.currentTimeMillis())
                .buildHeaderGroup(context.getGroup())
                .buildHeaderEnvironment(context.getAdmiralEnv());
        SendedMessageCache.put(message);
        Channels.write(channel, message);

        // 等待MessageProcessor收到注册响应后notify
        long deadline = System.currentTimeMillis() + ClientConfig.WAIT_FOR_CONNECTION_ESTABLISHED_TIMEOUT;
        long remaining;
        // wait() releases this monitor while it blocks, and the loop re-checks the flag after
        // every wakeup. The remaining > 0 test matters because wait(0) would block with no
        // timeout. For example, with a 3000 ms timeout and a wakeup after 1200 ms that leaves
        // registered false, the next wait lasts about 1800 ms.
        while (!registered && (remaining = deadline - System.currentTimeMillis()) > 0) {
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; the result then depends only on
                // whether registration already happened.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("##### Connected to admiral server {}, registered : {}", address, registered);
        }
        return isAvailable();
    }

    private void closeChannel() {
        if (channel != null) {
            // Waits for the close to finish so the old channel is gone before a new one is opened.
            channel.close().awaitUninterruptibly();
        }
    }

    public boolean isAvailable() {
        // A reader-idle close, a server-side disconnect or a fresh unregistered channel each make
        // this false.
        return channel != null && channel.isConnected() && registered;
    }

    /**
     * 注册成功后添加空闲处理：写空闲时发送心跳，读空闲时关闭连接（由监控定时器重连）
     */
    public void addIdleTimer() {
        // This is the flag connect() waits for; the handlers are added to whichever channel the
        // field holds at this moment.
        registered = true;
        ChannelPipeline pipeline = channel.getPipeline();
        // Both calls use addFirst, so idleStateHandler ends up in front of idleEventHandler and
        // its idle events reach this handler.
        pipeline.addFirst("idleEventHandler", new IdleStateAwareChannelHandler() {
            @Override
            public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
                if (e.getState() == IdleState.WRITER_IDLE) {
                    // Unlike the register message, the heartbeat carries no request id and is not
                    // put in SendedMessageCache.
                    Channels.write(e.getChannel(), AdmiralMessage.create(context.getAuthPair())
                            .buildHeaderClientId(AdmiralClientInstanceId.getClientInstanceId(context.getAppName()))
                            .buildHeaderType(MessageType.CLIENT_HEARTBEAT)
                            .buildHeaderSendMessageTime(System.currentTimeMillis()));
                } else if (e.getState() == IdleState.READER_IDLE) {
                    LOGGER.warn("Nothing has been read from admiral server for a while, close the channel {}.", e.getChannel());
                    // Closing makes isAvailable() false, and the watcher timer reconnects on its
                    // next tick.
                    e.getChannel().close();
                }
            }
        });
        // Defaults are 60000 ms for reader idle and for writer idle, and 0 for all-idle, which
        // IdleStateHandler treats as disabled.
        pipeline.addFirst("idleStateHandler", new IdleStateHandler(idleTimer, ClientConfig.getInt(ClientConfig.IDLE_READER_TIME, 60000),
                ClientConfig.getInt(ClientConfig.IDLE_WRITER_TIME, 60000), ClientConfig.getInt(ClientConfig.IDLE_ALL_TIME, 0),
                TimeUnit.MILLISECONDS));
    }

    public synchronized void close() {
        // Set first; connect() is synchronized like this method, so a watcher tick waiting on the
        // monitor sees closed and returns false.
        closed = true;
        if (watchTimer != null) {
            watchTimer.cancel();
        }
        closeChannel();
        bootstrap.releaseExternalResources();
        idleTimer.stop();
    }

    public AdmiralClientContext getContext() {
        return context;
    }

    public Channel getChannel() {
        return channel;
    }

    public Map<String, SubscribeEvent> getSubscribedEvents() {
        // Returns the live map, not a copy; the entries in it are what reconnect() resubmits.
        return subscribedEvents;
    }
}
