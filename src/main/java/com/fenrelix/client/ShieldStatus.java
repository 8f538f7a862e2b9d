package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Tints a shield by its state: ready (or blocking), raising, or disabled by a cooldown.
 * The state is read from the holding entity and its hands. Our own shield can fade between
 * colours over {@link #FADE_MS}; other players' shields only show raising and blocking.
 */
public final class ShieldStatus {
    private ShieldStatus() {}

    /** Current tint colour, shared with the rendering hooks. */
    public static int cur = 0;
    /** State forced by the {@code shieldstate} command; -1 = follow the real state. */
    static int forced = -1;

    /**
     * The order of these values indexes FLAG and COLOR. BLOCKING shares the "ready" flag and
     * colour, so a blocking shield tints like a ready one.
     */
    public static final int READY = 0, RAISING = 1, BLOCKING = 2, DISABLED = 3;
    private static final String[] FLAG = {"ready", "raising", "ready", "disabled"};
    private static final String[] COLOR = {"Ready color", "Raising color", "Ready color", "Disabled color"};

    /** Milliseconds the tint takes to settle after a state change. */
    private static final long FADE_MS = 150L;
    /** Fade state per hand of the local player: 0 = main hand, 1 = offhand. */
    private static final int[] shown = new int[2], from = new int[2], to = new int[2];
    private static final long[] since = new long[2];

    static Modules.Module M;

    static Modules.Module module() {
        return M = new Modules.Module("shieldstatus", "Shield Status",
                        "Tints your shield: green = works, orange = raising, red = disabled by an axe", false)
                .flag("ready", true, "Tint when it works (ready or blocking)")
                        .colorVal("Ready color", 0xFF5CEB8A)
                .flag("raising", true, "Tint while raising (half ready)")
                        .colorVal("Raising color", 0xFFFFA94D)
                .flag("disabled", true, "Tint when disabled")
                        .colorVal("Disabled color", 0xFFFF5A50)
                .flag("smooth", true, "Smooth: fade colours in 150 ms")
                .flag("selfOnly", true, "Only my shield (off: other players show raising and blocking)")
                .icon(Items.SHIELD)
                .isNew();
    }

    /**
     * Cooldown is checked first, so a disabled shield shows DISABLED even while it is being used.
     * Stacks are compared by identity, and either the use item or the item in the used hand may
     * match.
     */
    public static int state(LivingEntity entity,
                            ItemStack stack) {
        if (entity instanceof Player player
                && player.getCooldowns().isOnCooldown(stack))
            return DISABLED;
        if (entity.isUsingItem() && (entity.getUseItem() == stack
                        || entity.getItemInHand(entity.getUsedItemHand()) == stack)
                && stack.has(DataComponents.BLOCKS_ATTACKS))
            return entity.isBlocking() ? BLOCKING : RAISING;
        return READY;
    }

    /** The ARGB tint for this shield; 0 leaves it untouched. A null owner is resolved to the
     * local player if the stack is in their inventory. */
    public static int tint(ItemStack stack, ItemOwner owner) {
        Modules.Module m = M;
        if (m == null || !m.active() || stack.isEmpty()
                || !stack.has(DataComponents.BLOCKS_ATTACKS))
            return 0;
        Minecraft mc = Minecraft.getInstance();
        Player me = mc.player;
        if (me == null)
            return 0;
        // A non-living owner gets no tint. A null owner counts as the local player only if this
        // exact stack is in their inventory.
        LivingEntity e = owner instanceof LivingEntity le
                ? le : owner == null && carries(me, stack) ? me : null;
        if (e == null)
            return 0;
        boolean mine = e == me;
        if (!mine && m.flag("selfOnly"))
            return 0;
        // The forced state only applies to our own shield.
        int st = mine && forced >= 0 ? forced : state(e, stack);
        // Other players' shields are only tinted while raising or blocking.
        if (!mine && (st == READY || st == DISABLED))
            return 0;
        // -1 marks "flag off, no tint". Any enabled colour is forced opaque.
        int target = m.flag(FLAG[st]) ? m.colorVal(COLOR[st]) | 0xFF000000 : -1;
        // Only our own shield fades.
        if (!mine || !m.flag("smooth"))
            return target == -1 ? 0 : target;
        // Fading is tracked per hand; a shield in neither hand gets no fade.
        int hand = stack == me.getOffhandItem() ? 1 : stack == me.getMainHandItem() ? 0 : -1;
        if (hand < 0)
            return target == -1 ? 0 : target;
        long now = Util.getMillis();
        if (to[hand] != target) {
            // Before a hand's first change, to[hand] is still 0, which no target can equal, so the
            // first colour appears at once instead of fading from black.
            from[hand] = to[hand] == 0 ? target : shown[hand];
            to[hand] = target;
            since[hand] = now;
        }
        // Fraction of the fade elapsed: 75 ms after a change gives t = 0.5, and from 150 ms on it
        // stays 1.
        float t = Math.min(1F, (now - since[hand]) / (float) FADE_MS);
        // Once settled, shown snaps to the exact target, so no rounding from the lerp is left.
        shown[hand] = t >= 1F ? target : ARGB.srgbLerp(t, from[hand], target);
        return shown[hand] == -1 ? 0 : shown[hand];
    }

    /** True while the colour of a shield in the local player's hand is still fading. */
    public static boolean fading(ItemStack stack) {
        Player me = Minecraft.getInstance().player;
        if (me == null)
            return false;
        int hand = stack == me.getOffhandItem() ? 1 : stack == me.getMainHandItem() ? 0 : -1;
        // Stays true for FADE_MS after the last target change in that hand, even if the colour has
        // not moved.
        return hand >= 0 && Util.getMillis() - since[hand] < FADE_MS;
    }

    /** Whether `me` carries this exact stack in the inventory. */
    private static boolean carries(Player me,
                                   ItemStack stack) {
        Inventory inv = me.getInventory();
        int n = inv.getContainerSize();
        for (int i = 0; i < n; i++)
            if (inv.getItem(i) == stack)
                return true;
        return false;
    }

    /** Command {@code shieldstate ready|raising|blocking|disabled}; anything else clears the
     * forced state. Always returns true. */
    static boolean dev(String command) {
        // Expects the command to start with "shieldstate". That many characters are cut off
        // without checking.
        String mode = command.trim().substring("shieldstate".length()).trim();
        forced = switch (mode) {
            case "ready" -> READY;
            case "raising" -> RAISING;
            case "blocking" -> BLOCKING;
            case "disabled" -> DISABLED;
            default -> -1;
        };
        // Turning the module on is also persisted by the save below.
        M.enabled = true; // the module must be on for the tint to show
        Modules.save();
        return true;
    }

    /** Carries a tint colour on a render layer. */
    public interface Layer {
        int noway$tint();
        void noway$tint(int argb);
    }
}
