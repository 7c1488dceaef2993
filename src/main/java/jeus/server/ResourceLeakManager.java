package jeus.server;

/**
 * The action taken on a resource leak, for the resources that set none of their own.
 */
public class ResourceLeakManager {
    private static volatile int globalActionOnLeak;

    public static int getGlobalActionOnLeak() {
        return globalActionOnLeak;
    }

    public static void setGlobalActionOnLeak(int action) {
        globalActionOnLeak = action;
    }
}
