package jeus.util.pool;

/**
 * A task for a managed thread pool.
 */
public interface Work extends Runnable {
    String getName();

    void release();
}
