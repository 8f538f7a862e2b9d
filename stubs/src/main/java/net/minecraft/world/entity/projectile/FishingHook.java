// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    /** Set while a fish is on the line (read by the mod through an accessor mixin). */
    private boolean biting;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    /** A hook cast by the player: it becomes the player's line. */
    public FishingHook(Player player, Level level) {
        this(EntityType.FISHING_BOBBER, level);
        setOwner(player);
        player.fishing = this;
        // Starts at the eyes with no motion in this stub; the game places the hook a little ahead
        // and casts it along the view.
        setPos(player.getX(), player.getEyeY(), player.getZ());
    }

    public Player getPlayerOwner() { return getOwner() instanceof Player p ? p : null; }

    @Override
    public void remove(RemovalReason reason) {
        Player p = getPlayerOwner();
        if (p != null && p.fishing == this) p.fishing = null;
        super.remove(reason);
    }
}
