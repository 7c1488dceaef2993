/*
 * Builds, once in the constructor, a map from each pool thread's name to its stack text.
 */
package jeus.util.pool;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A thread pool's name and its threads, each with its stack when asked for.
 */
public class ThreadPoolInfo implements Serializable {
    private final String name;
    /**
     * Ordered like the given collection; a later thread with the same name replaces the earlier
     * thread's entry.
     */
    private final Map<String, String> threads = new LinkedHashMap<String, String>();

    public ThreadPoolInfo(String name, Collection<Thread> poolThreads, boolean getStackTrace) {
        this.name = name;
        for (Thread thread : poolThreads) {
            // Frames are joined with newlines; when getStackTrace is false, each value is the
            // empty string.
            threads.put(thread.getName(), getStackTrace ? Arrays.stream(thread.getStackTrace()).map(String::valueOf)
                    .collect(Collectors.joining("\n")) : "");
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getThreads() {
        return threads;
    }
}
