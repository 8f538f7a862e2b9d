// Stand-in for the Fabric loader: the launcher's main. Starts the mod on the stand-in game (the
// mixins applied by the host's Java agent), runs it for some ticks and stops it.
package standin.host;

import net.minecraft.client.Minecraft;

/**
 * {@code java -javaagent:<agent jar> -cp <class path> standin.host.Start [--world] [--ticks N]}:
 * boots the game with the mod, optionally joins the plain world, runs N client ticks (each with a
 * frame: the HUD pass and the open screen), then fires CLIENT_STOPPING and exits.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) {
        boolean world = false;
        int ticks = 20;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--world" -> world = true;
                case "--ticks" -> ticks = Integer.parseInt(args[++i]);
                default -> {
                    System.err.println("usage: standin.host.Start [--world] [--ticks N]");
                    System.exit(2);
                }
            }
        }
        int code = 0;
        try {
            Minecraft mc = Host.start();
            MixinReport mixins = Host.mixins();
            System.out.println("[host] mixins applied: " + mixins.applied().size() + " of " + mixins.configured());
            for (String n : mixins.notApplied()) System.out.println("[host]   not applied: " + n);
            System.out.println("[host] started: " + mc.getWindow().getTitle() + ", screen "
                    + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
            if (world) {
                Host.joinWorld();
                System.out.println("[host] joined the stand-in world as " + mc.player.getName().getString()
                        + " at " + mc.player.blockPosition());
            }
            // The mod may stop the game itself (the dev bridge's "quit", an account switch).
            int ran = 0;
            // Unlike the real game started through the Fabric loader, which keeps ticking until
            // the player quits, this loop runs a fixed number of ticks (20 unless --ticks says
            // otherwise) and then stops the game on its own.
            for (; ran < ticks && mc.isRunning(); ran++) {
                Host.tick(1);
                Host.frame();
            }
            System.out.println("[host] ran " + ran + " ticks, screen "
                    + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
            Host.stop();
            System.out.println("[host] stopped");
        } catch (Throwable t) {
            t.printStackTrace();
            code = 1;
        }
        // The mod's own threads (network, files) do not keep the game alive after it stops.
        System.exit(code);
    }
}
