// Stand-in for the game: only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final StatsCounter stats = new StatsCounter();
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();
    private boolean handsBusy;

    /** The player of the connection's own profile, living in the given level. */
    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.connection = connection;
    }

    public StatsCounter getStats() { return stats; }
    public ClientRecipeBook getRecipeBook() { return recipeBook; }

    public boolean isHandsBusy() { return handsBusy; }

    /** Shows a system message in the chat. */
    public void sendSystemMessage(Component message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.gui != null) mc.gui.getChat().addClientSystemMessage(message);
    }

    /** Throws the selected stack (or one item of it); false when the hand is empty. */
    public boolean drop(boolean fullStack) {
        ItemStack held = getInventory().getSelectedItem();
        if (held.isEmpty()) return false;
        // Only the local inventory changes in this stub, unlike the game, which sends the drop to
        // the server and lets the server remove the item.
        if (fullStack || held.getCount() <= 1) getInventory().setItem(getInventory().getSelectedSlot(), ItemStack.EMPTY);
        else held.shrink(1);
        return true;
    }

    /** Comes back to life after dying: full health, nothing burning. */
    public void respawn() {
        // Health and timers are reset locally in this stub, unlike the game, which asks the server
        // to respawn the player.
        setHealth(getMaxHealth());
        deathTime = 0;
        hurtTime = 0;
        setRemainingFireTicks(0);
    }

    @Override
    public void closeContainer() {
        // No close packet is sent in this stub, unlike the game, which tells the server that the
        // container closed.
        super.closeContainer();
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) mc.setScreen(null);
    }

    /**
     * What the crosshair points at: the nearest block along the view up to the block reach, or a
     * closer entity within the entity reach.
     */
    public HitResult raycastHitResult(float partialTick, Entity camera) {
        // Fixed reaches in this stub, unlike the game, which reads the player's block interaction
        // range attribute.
        double blockRange = isCreative() ? 5.0 : 4.5;
        double entityRange = entityInteractionRange();
        double range = Math.max(blockRange, entityRange);
        Vec3 eye = camera.getEyePosition(partialTick);
        Vec3 look = camera.getViewVector(partialTick);
        Vec3 end = eye.add(look.scale(range));
        HitResult block = level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, camera));
        double blockDistSqr = block.getLocation().distanceToSqr(eye);
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
            range = Math.sqrt(blockDistSqr);
        }
        AABB box = camera.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, eye, end, box,
                EntitySelector.CAN_BE_PICKED, range * range);
        if (hit != null && hit.getLocation().distanceToSqr(eye) < blockDistSqr
                && hit.getLocation().distanceToSqr(eye) <= entityRange * entityRange) return hit;
        return block;
    }
}
