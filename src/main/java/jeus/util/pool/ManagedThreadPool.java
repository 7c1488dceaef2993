/*
 * Runs Work on a fixed number of daemon threads and records every thread it creates, so that
 * getInfo can report their names and stacks.
 */
package jeus.util.pool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ManagedThreadPool {
    private final String name;
    private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
    private final ExecutorService executor;

    ManagedThreadPool(String name, int size) {
        this.name = name;
        this.executor = Executors.newFixedThreadPool(size, task -> {
            // Names count up from the list size: a pool named system gets system-0, system-1 and
            // so on. A thread made to replace one that died takes the next number.
            Thread thread = new Thread(task, name + "-" + threads.size());
            thread.setDaemon(true);
            threads.add(thread);
            return thread;
        });
    }

    /** Runs the work on a thread of the pool as soon as one is free. */
    public void schedule(Work work) {
        executor.execute(work);
    }

    ThreadPoolInfo getInfo(boolean getStackTrace) {
        return new ThreadPoolInfo(name, threads, getStackTrace);
    }
}
