// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/** What the local player does to the world: mining, using items, attacking, clicking in menus. */
public class MultiPlayerGameMode {
    /** A click in a container menu, as sent to the server. */
    public record ContainerClick(int containerId, int slot, int button, ContainerInput input) {
    }

    private final Minecraft minecraft;
    private final List<ContainerClick> containerClicks = new ArrayList<>();
    private GameType localPlayerMode = GameType.SURVIVAL;
    private boolean isDestroying;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
    }

    // game mode

    public GameType getPlayerMode() { return localPlayerMode; }

    public boolean canHurtPlayer() {
        return localPlayerMode != GameType.CREATIVE && localPlayerMode != GameType.SPECTATOR;
    }

    // mining

    public boolean isDestroying() { return isDestroying; }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (player == null || localPlayerMode == GameType.SPECTATOR) return false;
        if (localPlayerMode == GameType.CREATIVE) {
            destroyBlock(pos);
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) {
            isDestroying = true;
            destroyBlockPos = pos.immutable();
            destroyProgress = 0f;
        }
        return true;
    }

    /** One tick of digging at pos: progress grows with the tool's speed against the block's hardness. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (player == null) return false;
        if (localPlayerMode == GameType.CREATIVE) return startDestroyBlock(pos, face);
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            isDestroying = false;
            return false;
        }
        destroyProgress += destroyProgress(player, state, level, pos);
        if (destroyProgress >= 1f) {
            // No delay follows a break here, while the game waits five ticks before it digs the
            // next block.
            isDestroying = false;
            destroyProgress = 0f;
            destroyBlock(pos);
        }
        return true;
    }

    private static float destroyProgress(Player player, BlockState state, Level level, BlockPos pos) {
        // Only tool speed, hardness and the correct-tool divisor count here. The game also weighs
        // mining effects, being underwater and not standing on the ground.
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0f) return 0f;
        if (hardness == 0f) return 1f;
        ItemStack tool = player.getMainHandItem();
        float speed = tool.isEmpty() ? 1f : Math.max(1f, tool.getDestroySpeed(state));
        return speed / hardness / (player.hasCorrectToolForDrops(state) ? 30f : 100f);
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0f;
    }

    public boolean destroyBlock(BlockPos pos) {
        if (minecraft.level == null) return false;
        // This stub always leaves air. The game first checks that the player may break the block
        // and leaves its fluid behind, so a waterlogged block turns to water.
        return minecraft.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    // items and entities

    /** Casts or reels in a fishing rod, or starts using a shield or spear. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        // Only rods, shields and spears react here, and the result is always PASS. The game runs
        // the item's own use and tells the server.
        ItemStack stack = player.getItemInHand(hand);
        if (stack.is(Items.FISHING_ROD)) {
            if (player.fishing != null) player.fishing.remove(Entity.RemovalReason.DISCARDED);
            else player.level().addFreshEntity(new FishingHook(player, player.level()));
        } else if (stack.has(DataComponents.BLOCKS_ATTACKS) || stack.has(DataComponents.KINETIC_WEAPON)) {
            player.startUsingItem(hand);
        }
        return InteractionResult.PASS;
    }

    /** Fabric API's UseBlockCallback decides first; otherwise using an item on a block is decided by the server. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
    }

    /** Fabric API's AttackEntityCallback comes first: any result but PASS cancels the attack. */
    public void attack(Player player, Entity target) {
        if (AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, null)
                != InteractionResult.PASS) return;
        // Only the cooldown resets here. The game also sends the attack to the server and runs the
        // player's attack on the target.
        player.resetAttackStrengthTicker();
    }

    /** Interacting with an entity is decided by the server. */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void piercingAttack(PiercingWeapon weapon) {
        if (minecraft.player != null) minecraft.player.resetAttackStrengthTicker();
    }

    // menus

    /** Applies a click to the player's open menu (when the id matches) and records it. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        containerClicks.add(new ContainerClick(containerId, slot, button, input));
        menu.clicked(slot, button, input, player);
    }

    /** Placing a recipe book recipe is done by the server. */
    public void handlePlaceRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems) {
    }
}
