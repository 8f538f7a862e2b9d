// Stand-in for the game: only what the mod calls.
package net.minecraft.util;

import java.io.IOException;
import java.net.ServerSocket;

public class HttpUtil {
    /** A local TCP port that is free right now (25564 when none could be found). */
    public static int getAvailablePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}
