package jeus.util.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class FileLockManagerTest {
    @Test
    public void oneHolderAcrossInstancesThreadsAndProcesses() throws Exception {
        File lockFile = File.createTempFile("config", ".lock");
        FileLockManager first = FileLockManager.getNIOFileLockManager(Integer.MAX_VALUE);
        FileLockManager second = FileLockManager.getNIOFileLockManager(200);

        assertTrue(first.acquireLock(lockFile));
        assertTrue(first.hasLock(lockFile));
        assertFalse(CompletableFuture.supplyAsync(() -> second.hasLock(lockFile) || second.acquireLock(lockFile)).get());
        try (FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.WRITE)) {
            // the file lock that another process would meet is held
            try {
                channel.tryLock();
                fail();
            } catch (OverlappingFileLockException expected) {
            }
            first.releaseLock(lockFile);
            assertFalse(first.hasLock(lockFile));
            assertNotNull(channel.tryLock());
        }
        assertTrue(CompletableFuture.supplyAsync(() -> second.acquireLock(lockFile)).get());
    }
}
