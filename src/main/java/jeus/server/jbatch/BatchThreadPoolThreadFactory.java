/*
 * Creates named daemon threads for a batch thread pool and records them in a static map by pool
 * name. getAllThreadPoolInfo reports every pool's threads from that map.
 */
package jeus.server.jbatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;

import jeus.util.pool.ThreadPoolInfo;

/**
 * Makes the threads of a batch thread pool and keeps them by pool name.
 */
public class BatchThreadPoolThreadFactory implements ThreadFactory {
    private static final Map<String, List<Thread>> pools = new ConcurrentHashMap<String, List<Thread>>();

    private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
    private final String poolName;

    public BatchThreadPoolThreadFactory(String poolName) {
        this.poolName = poolName;
        // A second factory with the same name replaces the first one's list in the map.
        pools.put(poolName, threads);
    }

    public Thread newThread(Runnable task) {
        // Names run pool-0, pool-1 and so on from the list size; threads are only ever added, so
        // numbers are not reused.
        Thread thread = new Thread(task, poolName + "-" + threads.size());
        thread.setDaemon(true);
        threads.add(thread);
        return thread;
    }

    public static List<ThreadPoolInfo> getAllThreadPoolInfo(boolean getStackTrace) {
        List<ThreadPoolInfo> result = new ArrayList<ThreadPoolInfo>();
        for (Map.Entry<String, List<Thread>> pool : pools.entrySet()) {
            result.add(new ThreadPoolInfo(pool.getKey(), pool.getValue(), getStackTrace));
        }
        return result;
    }
}
