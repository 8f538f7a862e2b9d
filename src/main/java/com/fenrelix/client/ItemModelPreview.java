package com.fenrelix.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two items on the ground in front of you — a single item beside a full stack — so an
 * item's model can be seen while it is edited. They are client-side entities with two
 * fixed negative ids, reused each time.
 */
public final class ItemModelPreview {
    private ItemModelPreview() {}

    /**
     * Fixed ids let remove() find the entities again. It only removes the entity under an id if it
     * is the one spawned here.
     */
    static final int ID_ONE = -735001, ID_STACK = -735002;
    static final double AHEAD = 2.5;
    /** Gap between the two models, along the player's own right. */
    static final double APART = 0.7;
    /** The distance limits for the pair. */
    static final double NEAR = 1.6, FAR = 4.5;
    /** Vertical screen position of the pair, below the crosshair. */
    static final double SCREEN_Y = -0.3;

    private static ClientLevel level;
    private static Item shown;
    private static ItemEntity one, stack;
    private static boolean hooked;

    /** Shows the item and its full stack at the given horizontal screen position.
     *  Does nothing if the same item is already shown. */
    public static void show(Item item, double screenX) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || item == null || item == Items.AIR) { clear(); return; }
        if (!hooked) {
            hooked = true;
            // leaving a world must not leave a reference to it behind
            ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> forget());
        }
        // Same item in the same world with both entities present means there is nothing to
        // respawn.
        if (item == shown && level == mc.level && alive(one) && alive(stack)) return;
        clear();
        ClientLevel lvl = mc.level;
        float yaw = mc.player.getYRot();
        double sin = Math.sin(Math.toRadians(yaw)), cos = Math.cos(Math.toRadians(yaw));
        double[] c = spot(mc, screenX);
        double cx = c[0], cz = c[1];
        // The single item goes to the player's left and the stack to the right. At yaw 0 they sit
        // 0.35 to +X and −X.
        double lx = cx + cos * APART / 2, lz = cz + sin * APART / 2;
        double rx = cx - cos * APART / 2, rz = cz - sin * APART / 2;
        ItemStack single = item.getDefaultInstance();
        single.setCount(1);
        ItemStack full = single.copyWithCount(Math.max(1, single.getMaxStackSize()));
        one = spawn(lvl, ID_ONE, lx, lz, single);
        stack = spawn(lvl, ID_STACK, rx, rz, full);
        level = lvl;
        shown = item;
    }

    /** Where the pair lands: a ray from the eye through the screen point, met with the
     *  plane of the player's feet and clamped to NEAR..FAR. */
    private static double[] spot(Minecraft mc, double screenX) {
        LocalPlayer p = mc.player;
        double yaw = Math.toRadians(p.getYRot()), pitch = Math.toRadians(p.getXRot());
        double fov = Modules.fov > 0 ? Modules.fov : mc.options.fov().get();
        double tanV = Math.tan(Math.toRadians(fov) / 2);
        // Width over height gives the horizontal half-angle. The max guards against a zero-height
        // window.
        double tanH = tanV * mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        // direction of the screen point: forward, plus the offsets along the camera's right and up
        double sy = Math.sin(yaw), cy = Math.cos(yaw);
        double sp = Math.sin(pitch), cp = Math.cos(pitch);
        double a = Mth.clamp(screenX, -0.9, 0.9) * tanH, b = SCREEN_Y * tanV;
        // At yaw 0 and pitch 0 this is (−a, b, 1): forward is +Z and the camera's right is −X.
        double dx = -sy * cp - a * cy - b * sy * sp;
        double dy = -sp + b * cp;
        double dz = cy * cp - a * sy + b * cy * sp;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Looking straight up or down gives no horizontal direction, so the pair goes AHEAD along
        // the yaw.
        if (flat < 1e-4) return new double[]{p.getX() - sy * AHEAD, p.getZ() + cy * AHEAD};
        double dist = dy < -1e-4
            ? (p.getEyeY() - p.getY()) / -dy * flat // down to the ground, wherever you stand
            : AHEAD; // level or upward: the default distance
        dist = Mth.clamp(dist, NEAR, FAR);
        return new double[]{p.getX() + dx / flat * dist, p.getZ() + dz / flat * dist};
    }

    public static void clear() {
        Minecraft mc = Minecraft.getInstance();
        // only take them off a world they're still in
        if (level != null && level == mc.level) {
            remove(level, ID_ONE, one);
            remove(level, ID_STACK, stack);
        }
        forget();
    }

    private static void forget() { level = null; shown = null; one = null; stack = null; }

    /**
     * Only reached once level equals mc.level, so level is not null here. The world must still
     * hold this very object under its id.
     */
    private static boolean alive(ItemEntity e) { return e != null && !e.isRemoved() && level.getEntity(e.getId()) == e; }

    private static void remove(ClientLevel lvl, int id, ItemEntity e) {
        if (e != null && lvl.getEntity(id) == e) lvl.removeEntity(id, Entity.RemovalReason.DISCARDED);
    }

    private static ItemEntity spawn(ClientLevel lvl, int id, double x, double z, ItemStack st) {
        double y = ground(lvl, x, z) + 0.05;
        ItemEntity e = new ItemEntity(lvl, x, y, z, st, 0, 0, 0);
        // The id is set before the entity is added, so the world files it under the fixed id.
        e.setId(id);
        e.setNeverPickUp(); // a preview the player must not be able to grab
        lvl.addEntity(e);
        return e;
    }

    /** The top of the first solid block with free space above it, scanning down from just
     *  above the player's feet. */
    private static double ground(ClientLevel lvl, double x, double z) {
        Minecraft mc = Minecraft.getInstance();
        int bx = Mth.floor(x), bz = Mth.floor(z), feet = Mth.floor(mc.player.getY());
        // Starts from the block three above the feet. With the feet at 64, the scan checks 66 down
        // to 60.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, feet + 3, bz);
        boolean freeAbove = lvl.getBlockState(pos).getCollisionShape(lvl, pos).isEmpty();
        for (int y = feet + 2; y >= feet - 4; y--) {
            pos.setY(y);
            VoxelShape shape = lvl.getBlockState(pos).getCollisionShape(lvl, pos);
            // stand on it only with free space above — else keep looking lower
            if (!shape.isEmpty() && freeAbove) return y + shape.max(Direction.Axis.Y);
            freeAbove = shape.isEmpty();
        }
        return mc.player.getY(); // no floor found: the player's own height
    }
}
