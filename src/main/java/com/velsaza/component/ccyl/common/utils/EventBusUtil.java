/*
 * Routes application events through two Guava event buses: a synchronous one that runs subscribers
 * on the posting thread, and an asynchronous one backed by a bounded thread pool. Each listener is
 * registered on one bus and tracked per bus by its class name, so registering a second instance of
 * the same class replaces the first on that bus. post hands every event to both buses, async
 * first, and a listener receives it only through the bus it was registered with.
 */
package com.velsaza.component.ccyl.common.utils;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EventBusUtil {
    /**
     * Keyed by listener class name, so it holds at most one instance per class; register uses it
     * to find the earlier instance to drop from the synchronous bus.
     */
    private static final Map<String,Object> SYNC_LISTENER_MAP = new ConcurrentHashMap<>();
    private static final Map<String,Object> ASYNC_LISTENER_MAP = new ConcurrentHashMap<>();

    private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

    private static final EventBus SYNC_EVENT_BUS = new EventBus();
    /**
     * With 4 processors this gives 4 core threads and a 4096-slot queue. Threads 5 to 8 start only
     * once the queue is full, and they stop after 500 ms idle. Past that, AbortPolicy rejects the
     * task with RejectedExecutionException.
     */
    private static final EventBus ASYNC_EVENT_BUS = new AsyncEventBus(new ThreadPoolExecutor(
            AVAILABLE_PROCESSORS,
            AVAILABLE_PROCESSORS*2,
            500L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(AVAILABLE_PROCESSORS*1024),
            new ThreadFactoryBuilder().setNameFormat("event-bus-pool-%d").build(),
            new ThreadPoolExecutor.AbortPolicy()));

    /**
     * 注册同步监听者
     * @param listener
     */
    public static synchronized void register(Object listener) {
        register(listener, false);
    }

    /**
     * 注册监听者
     * @param listener
     * @param isAsync 是否为异步监听者
     */
    public static synchronized void register(Object listener, boolean isAsync) {
        String name = listener.getClass().getName();
        // Only the earlier instance of this class on the chosen bus is dropped; a registration of
        // the same class on the other bus stays in place.
        unregister(listener, isAsync);
        if(isAsync){
            ASYNC_EVENT_BUS.register(listener);
            ASYNC_LISTENER_MAP.put(name, listener);
        }else{
            SYNC_EVENT_BUS.register(listener);
            SYNC_LISTENER_MAP.put(name, listener);
        }
    }

    /**
     * 推送事件
     * @param event
     */
    public static void post(Object event) {
        //异步消息
        ASYNC_EVENT_BUS.post(event);
        //同步消息
        SYNC_EVENT_BUS.post(event);
    }

    private static void unregister(Object listener, boolean isAsync){
        Object instance = null;
        String name = listener.getClass().getName();
        if(isAsync){
            instance = ASYNC_LISTENER_MAP.get(name);
            if(null != instance) {
                ASYNC_EVENT_BUS.unregister(instance);
            }
        }else{
            instance = SYNC_LISTENER_MAP.get(name);
            if(null != instance) {
                SYNC_EVENT_BUS.unregister(instance);
            }
        }
    }
}
