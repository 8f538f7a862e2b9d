// Stand-in for the game: only what the mod calls.
package net.minecraft.util;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    private static final DateTimeFormatter FILENAME_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
    private static final AtomicInteger IO_THREADS = new AtomicInteger();
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker-" + IO_THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    /** Now, as used in file names: 2024-05-01_13.45.10. */
    public static String getFilenameFormattedDateTime() {
        return LocalDateTime.now().format(FILENAME_DATE_TIME);
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    /** The platform; opening files and folders in the desktop does nothing here. */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void openPath(Path path) {
        }

        public void openFile(File file) {
        }
    }
}
