package com.fenrelix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Moves the shield down and to the side so it stops covering your view. One
 *  slider = how strongly the shield is offset. Applies only while holding an
 *  item with the blocks-attacks component. */
public final class SideShield {
    private SideShield() {}

    /**
     * This stays null until module() runs, and offset() treats null as off.
     */
    static Modules.Module M;

    static Modules.Module module() {
        return M = new Modules.Module("sideshield", "Side Shield",
                "Your shield sits lower and to the side so it does not block your view", false)
                .val("Offset", 50, 0, 100, " %").icon(Items.SHIELD).isNew();
    }

    private static float offset(ItemStack stack) {
        Modules.Module m = M;
        if (m == null || !m.active()) return 0f;
        if (stack.isEmpty() || !stack.has(DataComponents.BLOCKS_ATTACKS)) return 0f;
        // The slider is clamped to 0..100 and mapped to 0..1. At the default 50 the shield moves
        // 0.08 out and 0.07 down, and scale() gives 0.875.
        return Math.max(0, Math.min(100, m.o.val)) / 100f;
    }

    /** Shifts the held shield out to its arm's side and down. */
    public static void move(PoseStack pose, Player p, InteractionHand hand, ItemStack stack) {
        float o = offset(stack);
        // With a zero offset the pose is left untouched.
        if (o <= 0f) return;
        // The off hand is on the side opposite the main arm, so left-handed players are mirrored
        // correctly.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? p.getMainArm() : p.getMainArm().getOpposite();
        // A left arm negates the sideways shift so the shield moves outward on that side too.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        pose.translate(side * 0.16f * o, -0.14f * o, 0f); // out to the side + down
    }

    /** Shrinks the shield by up to a quarter along with the offset. */
    public static float scale(ItemStack stack) { return 1f - 0.25f * offset(stack); }
}
