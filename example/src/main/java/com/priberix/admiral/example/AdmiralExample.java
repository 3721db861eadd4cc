/*
 * Demo entry point for the Admiral client. With an argument, it sends a single developer push and
 * exits. Otherwise it starts a REMOTE context, prints three configured values, publishes and
 * subscribes to a registry topic, then polls a managed bean once a second, printing its state only
 * when it changes. The shutdown hook closes the context when the process stops.
 */
package com.priberix.admiral.example;

import com.priberix.admiral.client.AdmiralClientContext;
import com.priberix.admiral.client.ClientEnvironment;
import com.priberix.admiral.client.ClientLaunchMode;
import com.priberix.admiral.client.buildin.pushtools.PushByOutClient;
import com.priberix.admiral.client.buildin.pushtools.PushEvent;
import com.priberix.admiral.client.config.anonation.ManagedField;
import com.priberix.admiral.client.config.anonation.ManagedMethod;
import com.priberix.admiral.client.config.anonation.ManagedResource;
import com.priberix.admiral.client.config.prop.PropertyHolder;
import com.priberix.admiral.client.register.RegistryClient;
import com.priberix.admiral.client.register.RegistryEventType;

import java.util.concurrent.TimeUnit;

/**
 * 示例：以REMOTE模式启动demo-app的上下文，打印配置值，构造一个被管理的对象，发布并订阅注册中心的节点，
 * 之后持续打印变化直到进程停止。带一个配置key参数时，只发送一次开发者推送（push env local）并打印服务端的应答。
 */
public class AdmiralExample {

    private static final String APP_NAME = "demo-app";
    private static final String APP_KEY = "demo-app-key";
    private static final String SECRET_KEY = "demo-app-secret";
    private static final String TOPIC = "/example/ticks";

    @ManagedResource
    public static class GreetingBean {
        /**
         * Nothing in this class assigns greeting, so the loop below shows whatever value the
         * managed-field mechanism puts there.
         */
        @ManagedField(key = "demo.greeting")
        private String greeting;

        /**
         * Written in onTimeout and read by the main loop, which may run on different threads,
         * hence volatile.
         */
        private volatile String timeout;

        @ManagedMethod(key = "demo.timeout")
        public void onTimeout(String value) {
            timeout = value;
        }
    }

    public static void main(String[] args) throws Exception {
        // The push path returns without ever creating a context.
        if (args.length > 0) {
            System.out.println("push answer: " + PushByOutClient.doPush(PushEvent.builder(APP_NAME, APP_KEY, SECRET_KEY)
                    .setConfigKey(args[0]).setDataCenter("idc").setPushEnv("local").setNeedPush(true).build()));
            return;
        }

        AdmiralClientContext context = new AdmiralClientContext(APP_NAME, APP_KEY, SECRET_KEY, ClientEnvironment.DEV, "zone1",
                "group1", ClientLaunchMode.REMOTE, false);
        context.start();
        // The loop below never ends, so the hook is the only place the context is closed.
        Runtime.getRuntime().addShutdownHook(new Thread(context::close));

        PropertyHolder holder = context.getPropertyHolder();
        System.out.println("demo.greeting = " + holder.getValue("demo.greeting"));
        System.out.println("demo.timeout  = " + holder.getValue("demo.timeout"));
        System.out.println("demo.region   = " + holder.getValue("demo.region") + " (static)");

        GreetingBean bean = new GreetingBean();

        RegistryClient registry = context.getRegistryClient();
        // Waits up to 5 seconds for the server's answer to the first publish.
        System.out.println("publish " + TOPIC + ": " + registry.publish(TOPIC, "tick 0").get(5, TimeUnit.SECONDS));
        System.out.println("subscribe " + TOPIC + ": " + registry.subscribe(TOPIC, RegistryEventType.TopicDataChanged,
                data -> System.out.println("registry: " + TOPIC + " changed to " + data)).get(5, TimeUnit.SECONDS));

        // Holds the last printed state, so repeated identical states print only once.
        String last = null;
        for (int tick = 1; ; tick++) {
            Thread.sleep(1000);
            String state = "managed bean: greeting=" + bean.greeting + ", timeout=" + bean.timeout;
            if (!state.equals(last)) {
                System.out.println(state);
                last = state;
            }
            // About every 10 seconds the topic is republished, for example "tick 10", which the
            // subscription above should report; this result is not awaited.
            if (tick % 10 == 0) {
                registry.publish(TOPIC, "tick " + tick);
            }
        }
    }
}
