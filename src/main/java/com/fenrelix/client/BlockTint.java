/*
 * Keeps the set of blocks the player toggled by looking at them, stores it as one registry id per
 * line in a config file, and exposes tintFor() for render code. tick() loads the file once, copies
 * the module's on state and colour into volatile fields, and rebuilds chunk rendering whenever a
 * signature of the colour and the set changes, so tint changes show without rejoining. BLOCKS is a
 * concurrent set and the shared fields are volatile, so tintFor() can read them outside tick()'s
 * thread.
 */
package com.fenrelix.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block Tint: look at a block, press the key -> every block of that kind in the
 * loaded world gets your colour; again -> back to normal. Purely client-side
 * render tint; the chosen blocks are kept in a config file.
 */
public final class BlockTint {
    private BlockTint() {}
    private static final Logger LOG = LoggerFactory.getLogger("Noway");
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-blocktint.txt");

    private static final Set<Block> BLOCKS = ConcurrentHashMap.newKeySet();
    private static volatile int argb = 0xFFFFFFFF;
    private static volatile boolean on;
    private static boolean loaded;
    private static int lastSig;
    public static final ThreadLocal<Boolean> pushed = ThreadLocal.withInitial(() -> false);

    /**
     * Only the colour's RGB is used; tick() forces the alpha to opaque.
     */
    static Modules.Module module() {
        return new Modules.Module("blocktint", "Block Tint",
                "Look at a block + press the key: all blocks of that kind get your colour. Again = normal",
                false).key("Tint key", 75).colorVal("Color", 0xFF4CFF6A).isNew();
    }

    /** ARGB for this block state, or -1 (no visible change) when not tinted. */
    public static int tintFor(BlockState s) {
        return on && !BLOCKS.isEmpty() && BLOCKS.contains(s.getBlock()) ? argb : -1;
    }

    static void toggleLooked(Minecraft mc) {
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            say(mc, "Look at a block first");
            return;
        }
        Block b = mc.level.getBlockState(hit.getBlockPos()).getBlock();
        // add returns false when the block is already present, so the same key press removes it
        // instead; the set is saved right away.
        boolean added = BLOCKS.add(b);
        if (!added) BLOCKS.remove(b);
        save();
        say(mc, (added ? "Tinted: " : "Normal again: ") + b.getName().getString());
    }

    private static void say(Minecraft mc, String text) {
        if (mc.gui != null) mc.gui.setOverlayMessage(Component.literal(text), false);
    }

    /** Called from the client tick: sync the colour and rebuild chunks when the
     *  decision changed, so tints appear/disappear without a rejoin. */
    static void tick(Minecraft mc) {
        if (!loaded) {
            loaded = true;
            load();
        }
        Modules.Module m = Modules.find("blocktint");
        on = m != null && m.active();
        // Example: a colour of 0x4CFF6A becomes 0xFF4CFF6A; with no module, the colour is opaque
        // white.
        argb = 0xFF000000 | ((m == null ? 0xFFFFFF : m.colorVal("Color") & 0xFFFFFF));
        // Mixes the colour with the set's hash, so changing either one, or toggling the module (0
        // while off), changes sig and triggers one chunk rebuild.
        int sig = on ? (argb * 31 + BLOCKS.hashCode()) : 0;
        if (sig != lastSig) {
            lastSig = sig;
            if (mc.level != null) mc.levelRenderer.allChanged(); // rebuild tinted chunks
        }
    }

    private static void load() {
        try {
            // A missing file leaves the set empty, and ids that do not parse or are not registered
            // are skipped.
            if (!Files.exists(FILE)) return;
            for (String line : Files.readAllLines(FILE)) {
                Identifier id = Identifier.tryParse(line.trim());
                if (id != null && BuiltInRegistries.BLOCK.containsKey(id))
                    BLOCKS.add(BuiltInRegistries.BLOCK.getValue(id));
            }
        } catch (Exception e) {
            LOG.warn("[Noway] blocktint load: {}", e.toString());
        }
    }

    private static void save() {
        try {
            StringBuilder sb = new StringBuilder();
            // Writes one registry id per line in set iteration order, replacing the whole file.
            for (Block b : BLOCKS) sb.append(BuiltInRegistries.BLOCK.getKey(b)).append('\n');
            Files.writeString(FILE, sb.toString());
        } catch (Exception e) {
            LOG.warn("[Noway] blocktint save: {}", e.toString());
        }
    }

    /**
     * Handles only the "blocktint" command by toggling the looked-at block; returns false for any
     * other command.
     */
    static boolean dev(Minecraft mc, String cmd) {
        if (!cmd.equals("blocktint")) return false;
        toggleLooked(mc);
        return true;
    }
}
