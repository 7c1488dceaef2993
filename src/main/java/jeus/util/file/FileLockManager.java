/*
 * A thread first claims the file's entry in the static table, waiting on the table's monitor until
 * its deadline. It then opens the file and polls for an exclusive NIO lock. releaseLock removes
 * the entry, wakes the waiting threads and closes the channel, which drops the NIO lock. Entries
 * are matched by the calling thread, so the thread that acquires a lock must be the one that
 * releases it.
 */
package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Locks a file for one thread: within this process through a table that all instances share, and
 * against other processes through an NIO file lock that is held until release.
 */
public class FileLockManager {
    /**
     * Keyed by absolute file, so a relative name and an absolute name of one file share an entry;
     * guarded by its own monitor.
     */
    private static final Map<File, Holder> locks = new HashMap<File, Holder>();

    private final long timeoutMillis;

    private FileLockManager(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public static FileLockManager getNIOFileLockManager(int timeoutMillis) {
        return new FileLockManager(timeoutMillis);
    }

    /**
     * Waits up to the timeout for the lock. A thread that holds it already gets true at once.
     */
    public boolean acquireLock(File file) {
        File key = file.getAbsoluteFile();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        Holder holder = new Holder();
        synchronized (locks) {
            for (Holder h = locks.get(key); h != null; h = locks.get(key)) {
                // Re-entry is not counted: a single releaseLock frees the lock however many times
                // it was acquired.
                if (h.thread == Thread.currentThread()) {
                    return true;
                }
                // Each wait is cut to what is left of the deadline; for example, with a 5000 ms
                // timeout and 3000 ms already spent waiting, the next wait lasts at most 2000 ms.
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    return false;
                }
                try {
                    locks.wait(wait);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            locks.put(key, holder);
        }
        try {
            key.getParentFile().mkdirs();
            holder.channel = FileChannel.open(key.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // The table lets only one thread per file in this process reach tryLock. Polling every
            // 50 ms waits out locks held by other processes.
            while (holder.channel.tryLock() == null) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("timeout");
                }
                Thread.sleep(50);
            }
            return true;
        } catch (Exception e) {
            // Any failure, such as the timeout, an interrupted sleep or a failed open, drops the
            // table entry and wakes the waiting threads.
            releaseLock(key);
            return false;
        }
    }

    public void releaseLock(File file) {
        File key = file.getAbsoluteFile();
        synchronized (locks) {
            Holder holder = locks.get(key);
            // A thread that does not own the entry cannot release it; the call then does nothing.
            if (holder == null || holder.thread != Thread.currentThread()) {
                return;
            }
            locks.remove(key);
            locks.notifyAll();
            try {
                if (holder.channel != null) {
                    holder.channel.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    public boolean hasLock(File file) {
        synchronized (locks) {
            Holder holder = locks.get(file.getAbsoluteFile());
            return holder != null && holder.thread == Thread.currentThread();
        }
    }

    private static class Holder {
        final Thread thread = Thread.currentThread();
        FileChannel channel;
    }
}
