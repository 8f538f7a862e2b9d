/*
 * Checks that the item and camera modules change what the game's own renderer and camera produce.
 * Each test starts the host, joins a world, switches a module on through its shared enabled flag
 * and options, and then reads the resulting pose or camera position. Module state is global and
 * shared between tests, so every test saves the flags and values it touches and restores them in a
 * finally block. Item poses are caught by a pose stack that records matrices as they are popped.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The item and camera joins, driven through the game's renderer and camera as a frame drives them. */
class ItemAndCameraJoinsTest {

    /** A pose stack that keeps the pose its outermost pushed entry had when it was popped. */
    private static final class Recording extends PoseStack {
        /**
         * Each pop overwrites this field, so after nested pushes it holds the outermost entry's
         * pose. It stays null if the renderer never pops.
         */
        Matrix4f popped;

        @Override
        public void popPose() {
            // The copy has to happen before super pops, because popping discards the entry that
            // last() returns.
            popped = new Matrix4f(last().pose());
            super.popPose();
        }
    }

    /** The pose the dropped item's models were drawn in this frame. */
    private static Matrix4f drawnPose(ItemEntityRenderer renderer, ItemEntity item) {
        // A partial tick of 0 renders the entity at its current tick with no interpolation between
        // ticks.
        ItemEntityRenderState state = renderer.createRenderState(item, 0f);
        Recording pose = new Recording();
        // Only the pose stack is inspected, so the other two arguments are passed as null.
        renderer.submit(state, pose, null, null);
        return pose.popped;
    }

    /** The lowest point of the item's unit-cube model in that pose, above the entity's feet. */
    private static float lowest(Matrix4f pose) {
        float min = Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose -0.5 or +0.5 on x, y and z, so the loop visits all eight
            // corners of a unit cube centred on the origin. For example, i = 5 gives (0.5, -0.5,
            // 0.5).
            Vector3f c = pose.transformPosition(new Vector3f((i & 1) - 0.5f, (i >> 1 & 1) - 0.5f, (i >> 2 & 1) - 0.5f));
            min = Math.min(min, c.y);
        }
        return min;
    }

    @Test // job 94
    void itemPhysicsLiftsAndLaysADroppedItemFlat() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        ItemEntity item = new ItemEntity(mc.level, 3.5, 65, 3.5, new ItemStack(Items.DIAMOND));
        // The item is marked on the ground before any tick, which is the state the lying-flat pose
        // is checked in.
        item.setOnGround(true);
        ItemEntityRenderer renderer = new ItemEntityRenderer(new ItemModelResolver());
        Modules.Module physics = Modules.byId("itemphysics");
        boolean was = physics.enabled;
        try {
            physics.enabled = false;
            Matrix4f bob = drawnPose(renderer, item);
            // Vanilla: upright, floating above the ground.
            assertEquals(1f, bob.transformDirection(new Vector3f(0, 1, 0)).y, 1e-4f);
            // The bottom corner of the unit cube stays at least the 1/16 gap above the feet.
            assertTrue(lowest(bob) >= 0.0625f - 1e-4f);

            physics.enabled = true;
            Matrix4f flat = null;
            // The lean rolls 24 degrees a tick toward the ground.
            for (int i = 0; i < 6; i++) {
                item.tick();
                // Only the pose from the last of the six ticks is kept and checked.
                flat = drawnPose(renderer, item);
            }
            // The model's up axis now has no vertical part, so the item lies on its side.
            assertEquals(0f, flat.transformDirection(new Vector3f(0, 1, 0)).y, 1e-4f);
            // Lifted just enough to rest on the ground, with its small gap.
            assertEquals(0.005f, lowest(flat), 1e-4f);
        } finally {
            physics.enabled = was;
        }
    }

    /** Job 95: the ground Size and Bob height of the item model module, on a dropped item. */
    @Test
    void itemModelSizesADroppedItemAndItsBob() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        ItemEntity item = new ItemEntity(mc.level, 3.5, 65, 3.5, new ItemStack(Items.DIAMOND));
        ItemEntityRenderer renderer = new ItemEntityRenderer(new ItemModelResolver());
        Modules.Module model = Modules.byId("itemmodel");
        boolean was = model.enabled;
        // The current Size and Bob height are saved so the finally block can restore them for
        // later tests.
        int size = model.o.val, bob = model.num("Bob height");
        try {
            model.enabled = true;
            // How far the vanilla bob lifts the model above its 1/16 gap at this age.
            float lift = lowest(drawnPose(renderer, item)) - 0.0625f;
            model.o.val = 200;
            model.o.nums.put("Bob height", 300);
            Matrix4f pose = drawnPose(renderer, item);
            // Twice as large, above the same gap, bobbing three times as high.
            assertEquals(2f, pose.transformDirection(new Vector3f(0, 1, 0)).y, 1e-4f);
            assertEquals(0.0625f + 3 * lift, lowest(pose), 1e-4f);
        } finally {
            model.enabled = was;
            model.o.val = size;
            model.o.nums.put("Bob height", bob);
        }
    }

    @Test // job 86
    void respawnCameraStartsHighAboveThePlayer() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module cine = Modules.byId("cinerespawn");
        boolean was = cine.enabled, hud = cine.flag("hud");
        try {
            cine.enabled = true;
            // The HUD stays, so no other test finds it hidden by a flight still running.
            cine.o.flags.put("hud", false);
            Camera camera = mc.gameRenderer.getMainCamera();
            camera.update(mc.getDeltaTracker());
            Vec3 eyes = camera.position();

            // Setting health to zero and then back to full, one tick apart, takes the player
            // through a death and a respawn.
            player.setHealth(0f);
            Host.tick(1);
            player.setHealth(player.getMaxHealth());
            Host.tick(1);
            // The camera only reflects the new flight after this update, so its position is read
            // afterwards.
            camera.update(mc.getDeltaTracker());
            // The flight begins 28 blocks up and comes down toward the player.
            assertTrue(camera.position().y > eyes.y + 20, "camera at " + camera.position() + ", eyes at " + eyes);
        } finally {
            cine.enabled = was;
            cine.o.flags.put("hud", hud);
        }
    }

    @Test // job 83 (F6, the mouse and the way home: WorldJobsTest)
    void freeCamMovesTheViewNotThePlayer() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module free = Modules.byId("freecam");
        boolean was = free.enabled;
        try {
            free.enabled = true;
            FreeCam.dev(mc, new String[] {"freecam", "on"});
            Host.tick(1);
            // The look command is sent one tick after freecam is turned on, so the free camera is
            // already running when it arrives.
            FreeCam.dev(mc, new String[] {"freecam", "look", "90", "30"});
            Camera camera = mc.gameRenderer.getMainCamera();
            camera.update(mc.getDeltaTracker());
            // At the eyes where the flight started, not four blocks behind as the third-person view
            // it switched to would be, and turned the free camera's way.
            Vec3 eyes = player.getEyePosition();
            assertEquals(0, camera.position().distanceTo(eyes), 1e-6, "camera at " + camera.position());
            Vector3f look = camera.rotation().transform(new Vector3f(0, 0, -1));
            // A forward vector with y = -0.5 is sin(-30°), so the view is pitched 30 degrees
            // downward.
            assertEquals(-0.5f, look.y, 1e-4f);
        } finally {
            // Freecam is turned off by command before the flag is restored, so no flight stays
            // active for other tests.
            FreeCam.dev(mc, new String[] {"freecam", "off"});
            free.enabled = was;
        }
    }
}
