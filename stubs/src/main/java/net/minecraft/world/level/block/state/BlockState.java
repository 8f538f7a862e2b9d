// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One combination of a block's property values. Every combination exists once (built by the
 * block), so states can be compared by reference and setValue returns the shared neighbour.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final int id;

    /** Called by Block when it builds its states; the id is the state's global index. */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, int id) {
        this.owner = owner;
        this.values = new LinkedHashMap<>(values);
        this.id = id;
    }

    public int id() { return id; }

    public Block getBlock() { return owner; }

    public boolean is(TagKey<Block> tag) { return owner.tags().contains(tag); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        @SuppressWarnings("unchecked") T t = (T) v;
        return t;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner);
        List<Comparable<?>> key = new ArrayList<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) key.add(e.getKey() == p ? value : e.getValue());
        return owner.stateFor(key);
    }

    public boolean isAir() { return owner.isAir(); }

    public boolean canBeReplaced() { return owner.isReplaceable(); }

    public boolean requiresCorrectToolForDrops() { return owner.requiresCorrectToolForDrops(); }

    public int getLightEmission() { return owner.getLightEmission(); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public MapColor getMapColor(Level level, BlockPos pos) { return owner.getMapColor(); }

    public float getDestroySpeed(Level level, BlockPos pos) { return owner.getDestroyTime(); }

    /** Share of the block broken per tick by the player with the held item. */
    public float getDestroyProgress(Player player, Level level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        int div = player.hasCorrectToolForDrops(this) ? 30 : 100;
        // Only the held item's speed counts here; the game's player speed also applies efficiency,
        // haste, mining fatigue, water and being off the ground.
        return player.getMainHandItem().getDestroySpeed(this) / hardness / div;
    }

    public VoxelShape getShape(Level level, BlockPos pos) { return owner.getShape(this); }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return owner.getCollisionShape(this); }

    public boolean canSurvive(Level level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    /** True when the collision shape covers the whole given face of the block. */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        // Each box must cover the face by itself here; boxes that cover it only together fail,
        // unlike the game's check on the merged face shape.
        for (AABB b : getCollisionShape(level, pos).toAabbs()) {
            boolean flush = switch (face) {
                case UP -> b.maxY >= 1;
                case DOWN -> b.minY <= 0;
                case NORTH -> b.minZ <= 0;
                case SOUTH -> b.maxZ >= 1;
                case WEST -> b.minX <= 0;
                case EAST -> b.maxX >= 1;
            };
            boolean covers = switch (face) {
                case UP, DOWN -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case NORTH, SOUTH -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
                case WEST, EAST -> b.minZ <= 0 && b.maxZ >= 1 && b.minY <= 0 && b.maxY >= 1;
            };
            if (flush && covers) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return owner.toString();
        StringBuilder sb = new StringBuilder(owner.toString()).append('[');
        boolean first = true;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey().getName()).append('=').append(e.getKey().getName(e.getValue()));
        }
        return sb.append(']').toString();
    }
}
