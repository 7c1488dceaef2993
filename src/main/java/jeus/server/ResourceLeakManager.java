/*
 * Holds one process-wide integer action for leaks; volatile, so a value set on one thread is seen
 * by later reads on others.
 */
package jeus.server;

public class ResourceLeakManager {
    private static volatile int globalActionOnLeak;

    public static int getGlobalActionOnLeak() {
        return globalActionOnLeak;
    }

    public static void setGlobalActionOnLeak(int action) {
        globalActionOnLeak = action;
    }
}
