package com.veldetix.sdk.packet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs packets either on the caller's thread or on a shared cached thread pool.
 */
public class AFHttpPacketProcessor {

    private static final AFHttpPacketProcessor instance = new AFHttpPacketProcessor();

    /**
     * A cached pool starts or reuses a thread for every packet at once. Concurrent requests have
     * no bound.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    private AFHttpPacketProcessor() {
    }

    public static AFHttpPacketProcessor getInstance() {
        return instance;
    }

    /**
     * Synchronous: returns when the packet has finished.
     */
    public void processPacket(AFHttpUrlConnectionPacket packet) {
        // Blocks the caller for the whole exchange. On Android's main thread the network call
        // throws, and process marks that as a plain error.
        packet.process();
    }

    /**
     * Asynchronous: the packet runs on the pool and reports through its handler.
     */
    public void addPacket(final AFHttpUrlConnectionPacket packet) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                packet.process();
            }
        });
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
