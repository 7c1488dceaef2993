/*
 * A named Runnable that ManagedThreadPool runs, with a release method.
 */
package jeus.util.pool;

public interface Work extends Runnable {
    String getName();

    void release();
}
