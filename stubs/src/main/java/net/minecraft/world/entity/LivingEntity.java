// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity implements ItemOwner {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();

    private float health = 20f;
    private float maxHealth = 20f;
    private float absorptionAmount;
    private int armorValue;
    public int hurtTime;
    public int deathTime;

    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;

    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;

    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int ticksUsingItem;
    private boolean fallFlying;
    private boolean sleeping;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    // health

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(getMaxHealth(), health)); }
    /**
     * Max health is a fixed 20 in this stub, unlike the game, where it comes from the max health
     * attribute.
     */
    public float getMaxHealth() { return maxHealth; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * Always 0 in this stub, since nothing sets it; the game reads the armor attribute.
     */
    public int getArmorValue() { return armorValue; }
    public boolean isDeadOrDying() { return health <= 0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0f; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    // equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /**
     * Always RIGHT in this stub; the game reads the main arm from the entity's own data.
     */
    public HumanoidArm getMainArm() { return mainArm; }

    // using items

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedItemHand = hand;
        ticksUsingItem = 0;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedItemHand; }
    public int getTicksUsingItem() { return isUsingItem() ? ticksUsingItem : 0; }

    /** Blocking: using an item that blocks attacks for at least 5 ticks. */
    public boolean isBlocking() {
        return isUsingItem() && useItem.has(DataComponents.BLOCKS_ATTACKS) && ticksUsingItem >= 5;
    }

    /** Ticks one swing of the arm takes. */
    public int getCurrentSwingDuration() {
        // Fixed at 6 in this stub; the game shortens it with haste and lengthens it with mining
        // fatigue.
        return 6;
    }

    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    // flags

    public boolean isFallFlying() { return fallFlying; }
    public boolean isSleeping() { return sleeping; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    // effects

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        activeEffects.put(instance.getEffect(), instance);
    }

    /** 1 while the effect is active, 0 otherwise (no fading). */
    public float getEffectBlendFactor(Holder<MobEffect> effect, float partialTick) {
        return hasEffect(effect) ? 1f : 0f;
    }

    // attributes

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    /** Adds the attribute (at its default value) if the entity does not have it yet. */
    public AttributeInstance registerAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance a = getAttribute(attribute);
        return a == null ? 0 : a.getValue();
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= getCurrentSwingDuration()) {
            swingTime = 0;
            swinging = false;
        }
        if (isUsingItem()) ticksUsingItem++;
        activeEffects.values().removeIf(e -> !e.tick());
        if (isDeadOrDying()) deathTime++;
    }
}
