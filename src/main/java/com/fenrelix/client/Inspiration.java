package com.fenrelix.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Inspiration - copies a build without structure blocks.
 *  The first key sets point 1 at the block under the player, the second key sets
 *  point 2 at the opposite corner and saves the columns between the two points,
 *  from the bottom of the world up to the highest non-air block, as a Sponge
 *  .schem file from what the client currently sees. Air is written explicitly.
 *  While point 1 is set, it and the area up to the player are outlined.
 *  Limits: at most 200 x 200 columns; columns in unloaded chunks come out empty. */
public final class Inspiration {
    private Inspiration() {}

    /**
     * secondPos is set only right before saving.
     */
    private static BlockPos firstPos, secondPos;

    private static final Path DIR = FabricLoader.getInstance().getGameDir()
            .resolve("noway").resolve("inspiration");
    private static final int MAX_COLUMNS = 40000; // 200 x 200

    private static void say(Minecraft mc, String t) {
        mc.gui.getChat().addClientSystemMessage(Component.literal("[Inspiration] " + t));
    }

    /** First press: set the first point at the block the player stands on. */
    public static void first(Minecraft mc) {
        if (mc.player == null) return;
        // below() takes the block stood on, not the block at the feet.
        firstPos = mc.player.blockPosition().below();
        secondPos = null;
        say(mc, "Point 1 set at " + firstPos.getX() + " " + firstPos.getY() + " "
                + firstPos.getZ() + ". Go to the opposite corner and press the second key.");
    }

    /** Second press: set the second point and save immediately. */
    public static void second(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        if (firstPos == null) { say(mc, "Set point 1 first."); return; }
        secondPos = mc.player.blockPosition().below();
        say(mc, "Point 2 set at " + secondPos.getX() + " " + secondPos.getY() + " "
                + secondPos.getZ() + ". Saving ...");
        try {
            save(mc);
        } catch (Exception e) {
            say(mc, "Could not save: " + e.getMessage());
        }
    }

    /** Canonical palette key: block id plus properties (e.g. age, waterlogged), so
     *  a grown plant keeps its state in the schematic. */
    private static String key(BlockState st) {
        StringBuilder sb = new StringBuilder(
                BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString());
        List<Property<?>> props = new ArrayList<>(st.getProperties());
        if (props.isEmpty()) return sb.toString();
        props.sort(Comparator.comparing(Property::getName));
        sb.append('[');
        for (int i = 0; i < props.size(); i++) {
            if (i > 0) sb.append(',');
            String v = props.get(i).getName(st.getValue(props.get(i)));
            sb.append(props.get(i).getName()).append('=').append(v);
        }
        return sb.append(']').toString();
    }

    private static void save(Minecraft mc) throws Exception {
        ClientLevel level = mc.level;
        int x0 = Math.min(firstPos.getX(), secondPos.getX());
        int x1 = Math.max(firstPos.getX(), secondPos.getX());
        int z0 = Math.min(firstPos.getZ(), secondPos.getZ());
        int z1 = Math.max(firstPos.getZ(), secondPos.getZ());
        int w = x1 - x0 + 1;
        int l = z1 - z0 + 1;
        // Multiplied as long so that very wide selections cannot overflow int and slip past the
        // limit.
        if ((long) w * l > MAX_COLUMNS) {
            say(mc, "That is too big (" + w + " x " + l
                    + "). The limit is 200 x 200.");
            return;
        }
        // Columns start at the bottom of the world.
        int minY = level.getMinY();
        // Top of the world.
        int maxY = level.getMinY() + level.getHeight() - 1;
        // The height reaches up to the highest non-air block in any loaded column.
        int top = minY;
        int missing = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // The chunk is checked at the bottom of the column; unloaded columns are counted and
            // add nothing to the height, and later read as air.
            if (!level.hasChunkAt(p.set(x, minY, z))) { missing++; continue; }
            // The scan stops at the current top, so each column only looks above the highest block
            // found so far. With all air, top stays minY and the height is 1.
            for (int y = maxY; y > top; y--)
                if (!level.getBlockState(p.set(x, y, z)).isAir()) { top = y; break; }
        }
        // For example, minY -64 and top 80 give a height of 145.
        int h = top - minY + 1;
        Map<String, Integer> palette = new LinkedHashMap<>();
        // Sized for one byte per block, which holds while the palette stays under 128 entries.
        ByteArrayOutputStream data = new ByteArrayOutputStream(w * l * h);
        long blocks = 0;
        // Sponge order: index = (y * Length + z) * Width + x, so y is outermost and x innermost.
        for (int y = minY; y <= top; y++)
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++) {
                    BlockState st = level.getBlockState(p.set(x, y, z));
                    if (!st.isAir()) blocks++;
                    // Ids are handed out 0, 1, 2... in first-seen order, and the LinkedHashMap
                    // keeps that order for the palette tag.
                    int id = palette.computeIfAbsent(key(st), k -> palette.size());
                    // Sponge varint (LEB128-style)
                    int v = id;
                    // Seven bits per byte with the high bit meaning "more follows"; 300 becomes
                    // 0xAC 0x02.
                    while ((v & ~0x7F) != 0) { data.write((v & 0x7F) | 0x80); v >>>= 7; }
                    data.write(v);
                }
        CompoundTag pal = new CompoundTag();
        palette.forEach(pal::putInt);
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 2);
        root.putInt("DataVersion",
                SharedConstants.getCurrentVersion().dataVersion().version());
        root.putShort("Width", (short) w);
        root.putShort("Height", (short) h);
        root.putShort("Length", (short) l);
        root.putIntArray("Offset", new int[] { 0, 0, 0 });
        root.putInt("PaletteMax", palette.size());
        root.put("Palette", pal);
        root.putByteArray("BlockData", data.toByteArray());
        CompoundTag meta = new CompoundTag();
        meta.putString("Name", "Inspiration");
        meta.putString("Author", mc.getUser().getName());
        meta.putLong("Date", System.currentTimeMillis());
        root.put("Metadata", meta);

        Files.createDirectories(DIR);
        int n = 1;
        while (Files.exists(DIR.resolve(n + ".schem"))) n++;
        Path out = DIR.resolve(n + ".schem");
        try (DataOutputStream os = new DataOutputStream(
                new GZIPOutputStream(Files.newOutputStream(out)))) {
            // A gzipped named root compound: tag type 10 (compound), then the root name, then the
            // tag body.
            os.writeByte(10);
            os.writeUTF("Schematic");
            root.write(os);
        }
        say(mc, "Saved " + out.getFileName() + ": " + w + " x " + h + " x " + l
                + ", " + blocks + " blocks"
                + (missing > 0 ? ". " + missing
                        + " columns were not loaded (stand closer) and are empty." : "."));
        say(mc, "Folder: " + DIR);
        // secondPos stays set, but the next copy starts again from first().
        firstPos = null; // frame gone, ready for the next copy
    }

    /** While point 1 is set: outline it and the flat area between it and the
     *  block under the player. */
    public static void emit(Minecraft mc) {
        if (firstPos == null || mc.level == null || mc.player == null
                || !Modules.byId("inspiration").active()) return;
        int purple = 0xFFB08CFF; // #B08CFF
        Gizmos.cuboid(firstPos, GizmoStyle.strokeAndFill(purple, 2f, 0x558C6BFF));
        BlockPos q = mc.player.blockPosition().below();
        double x0 = Math.min(firstPos.getX(), q.getX());
        // The +1 makes the rectangle cover the far block entirely, not just its corner.
        double x1 = Math.max(firstPos.getX(), q.getX()) + 1;
        double z0 = Math.min(firstPos.getZ(), q.getZ());
        double z1 = Math.max(firstPos.getZ(), q.getZ()) + 1;
        // Slightly above the top face of the point-1 block, so the fill does not merge into that
        // surface.
        double y = firstPos.getY() + 1.03;
        Gizmos.rect(new Vec3(x0, y, z0), new Vec3(x1, y, z0), new Vec3(x1, y, z1),
                new Vec3(x0, y, z1), GizmoStyle.strokeAndFill(purple, 2f, 0x228C6BFF));
    }
}
