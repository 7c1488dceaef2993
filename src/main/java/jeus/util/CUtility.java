package jeus.util;

import java.util.Map;

public class CUtility {
    public static final long thisProcessPID = ProcessHandle.current().pid();

    /**
     * Prints the stacks of the threads of this process, which is the only one it can read.
     */
    public static void dumpThreadStack(long pid) {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            System.out.println("\"" + entry.getKey().getName() + "\" " + entry.getKey().getState());
            for (StackTraceElement element : entry.getValue()) {
                System.out.println("\tat " + element);
            }
        }
    }
}
