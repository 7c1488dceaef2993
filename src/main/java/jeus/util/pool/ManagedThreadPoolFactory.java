/*
 * Holds the one system pool of ten threads, created when the class loads, and reports it as the
 * only pool.
 */
package jeus.util.pool;

import java.util.ArrayList;
import java.util.List;

public class ManagedThreadPoolFactory {
    private static final ManagedThreadPool systemThreadPool = new ManagedThreadPool("system", 10);

    public static ManagedThreadPool getSystemThreadPool() {
        return systemThreadPool;
    }

    public static List<ThreadPoolInfo> getAllThreadPoolInfo(boolean getStackTrace) {
        List<ThreadPoolInfo> result = new ArrayList<ThreadPoolInfo>();
        result.add(systemThreadPool.getInfo(getStackTrace));
        return result;
    }
}
