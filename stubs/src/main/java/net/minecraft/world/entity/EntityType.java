// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Arrow> ARROW = new EntityType<>("arrow", Arrow::new, 0.5f, 0.5f);
    public static final EntityType<Projectile> SPECTRAL_ARROW = new EntityType<>("spectral_arrow", Projectile::new, 0.5f, 0.5f);
    public static final EntityType<Projectile> TRIDENT = new EntityType<>("trident", Projectile::new, 0.5f, 0.5f);
    public static final EntityType<FishingHook> FISHING_BOBBER = new EntityType<>("fishing_bobber", FishingHook::new, 0.25f, 0.25f);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<PrimedTnt> TNT = new EntityType<>("tnt", PrimedTnt::new, 0.98f, 0.98f);
    public static final EntityType<MinecartTNT> TNT_MINECART = new EntityType<>("tnt_minecart", MinecartTNT::new, 0.98f, 0.7f);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>("zombie", Zombie::new, 0.6f, 1.95f);
    public static final EntityType<Horse> HORSE = new EntityType<>("horse", Horse::new, 1.3964844f, 1.6f);
    /** Players are built by their own constructors, never through the type. */
    public static final EntityType<Player> PLAYER = new EntityType<>("player", null, 0.6f, 1.8f);

    private final Identifier key;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(String path, EntityFactory<T> factory, float width, float height) {
        this.key = Identifier.withDefaultNamespace(path);
        this.factory = factory;
        this.width = width;
        this.height = height;
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, this.key, this);
    }

    public static Identifier getKey(EntityType<?> type) { return type.key; }

    public T create(Level level, EntitySpawnReason reason) {
        // This has no feature-flag check; the game's create returns null for a type that is not
        // enabled in the level.
        return factory == null ? null : factory.create(this, level);
    }

    public Component getDescription() {
        return Component.translatable("entity." + key.getNamespace() + "." + key.getPath());
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override
    public String toString() { return key.toString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
