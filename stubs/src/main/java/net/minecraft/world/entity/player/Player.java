// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public FishingHook fishing;
    public int experienceLevel;
    public float experienceProgress;
    protected int attackStrengthTicker;
    private GameType gameMode = GameType.SURVIVAL;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory, true, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    @Override
    public String getScoreboardName() { return gameProfile.name(); }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    // game mode

    public void setGameMode(GameType mode) {
        this.gameMode = mode;
        // Spectators are not set flying and invulnerability is not changed in this stub, unlike
        // the game's game-mode ability update.
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.instabuild = mode == GameType.CREATIVE;
        if (!abilities.mayfly) abilities.flying = false;
    }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    // equipment lives in the inventory

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            case FEET -> inventory.getItem(36);
            case LEGS -> inventory.getItem(37);
            case CHEST -> inventory.getItem(38);
            case HEAD -> inventory.getItem(39);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.getSelectedSlot(), stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            case FEET -> inventory.setItem(36, stack);
            case LEGS -> inventory.setItem(37, stack);
            case CHEST -> inventory.setItem(38, stack);
            case HEAD -> inventory.setItem(39, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    /** The slot an item is worn in, read from its id (elytra and chestplates go on the chest). */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        // The game reads the item's equippable component instead of its id.
        if (stack.isEmpty()) return EquipmentSlot.MAINHAND;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (id.equals("elytra") || id.endsWith("_chestplate")) return EquipmentSlot.CHEST;
        if (id.endsWith("_helmet") || id.endsWith("_head") || id.endsWith("_skull")
                || id.equals("carved_pumpkin") || id.equals("turtle_helmet")) return EquipmentSlot.HEAD;
        if (id.endsWith("_leggings")) return EquipmentSlot.LEGS;
        if (id.endsWith("_boots")) return EquipmentSlot.FEET;
        if (id.equals("shield")) return EquipmentSlot.OFFHAND;
        return EquipmentSlot.MAINHAND;
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelectedItem().isCorrectToolForDrops(state);
    }

    // attack meter (4 attacks per second: full after 5 ticks)

    public float getCurrentItemAttackStrengthDelay() { return 5f; }

    /**
     * The delay is a fixed 5 ticks in this stub; the game derives it from the attack speed
     * attribute, so the held weapon changes it.
     */
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0f, Math.min(1f, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** True while an attack with this item, the given ticks from now, would not be fully charged. */
    public boolean cannotAttackWithItem(ItemStack stack, int ticks) {
        return getAttackStrengthScale(ticks) < 1f;
    }

    /**
     * Fixed values in this stub; the game reads the entity interaction range attribute.
     */
    public double entityInteractionRange() { return isCreative() ? 5.0 : 3.0; }

    public void closeContainer() { containerMenu = inventoryMenu; }

    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
        cooldowns.tick();
    }
}
