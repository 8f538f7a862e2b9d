// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type: its id, the behaviour values the mod reads, and all of its states. */
public class Block {
    /** Every state of every block, indexed by state id. */
    private static final List<BlockState> STATES = new ArrayList<>();

    static final VoxelShape EMPTY = new VoxelShape(List.of());
    static final VoxelShape FULL = box(0, 0, 0, 16, 16, 16);
    private static final FluidState DRY = new FluidState(null);

    private final String id;
    private final Properties props;
    private final List<Property<?>> properties;
    private final Map<List<Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(String id, Properties props, Property<?>... properties) {
        this.id = id;
        this.props = props;
        this.properties = List.of(properties);
        buildStates(0, new ArrayList<>());
        this.defaultState = stateFor(firstValues());
    }

    private void buildStates(int i, List<Comparable<?>> vals) {
        if (i == properties.size()) {
            Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>();
            for (int k = 0; k < vals.size(); k++) m.put(properties.get(k), vals.get(k));
            BlockState s = new BlockState(this, m, STATES.size());
            STATES.add(s);
            states.put(List.copyOf(vals), s);
            return;
        }
        for (Comparable<?> v : properties.get(i).getPossibleValues()) {
            vals.add(v);
            buildStates(i + 1, vals);
            vals.remove(vals.size() - 1);
        }
    }

    private List<Comparable<?>> firstValues() {
        List<Comparable<?>> v = new ArrayList<>();
        for (Property<?> p : properties) v.add(p.getPossibleValues().get(0));
        return v;
    }

    /** The shared state with these property values (in declaration order). */
    public BlockState stateFor(List<Comparable<?>> values) {
        BlockState s = states.get(values);
        if (s == null) throw new IllegalArgumentException("No state " + values + " for " + this);
        return s;
    }

    protected final void registerDefaultState(BlockState state) { this.defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    public static int getId(BlockState state) { return state == null ? 0 : state.id(); }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState();
    }

    /** The block a block item places (the block with the item's id), or air for other items. */
    public static Block byItem(Item item) {
        if (!(item instanceof BlockItem)) return Blocks.AIR;
        // Matched by id here; the game asks the BlockItem for its block, so redstone gives air
        // here but redstone_wire in the game.
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        Block b = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        return b != null ? b : Blocks.AIR;
    }

    /** The item that places this block (the block item with the block's id), or air when none. */
    public Item asItem() {
        // Matched by id here; the game looks the item up by block, so redstone_wire gives air here
        // but redstone in the game.
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id));
        return item instanceof BlockItem ? item : Items.AIR;
    }

    /** Neighbour-dependent shape properties are not modelled, so the state stays as it is. */
    public static BlockState updateFromNeighbourShapes(BlockState state, Level level, BlockPos pos) {
        return state;
    }

    /** The block's id path, e.g. "stone" (namespace minecraft). */
    public String id() { return id; }

    public MutableComponent getName() { return Component.translatable("block.minecraft." + id); }

    public float getExplosionResistance() { return props.explosionResistance; }

    public float getDestroyTime() { return props.destroyTime; }

    public Set<TagKey<Block>> tags() { return props.tags; }

    public boolean isAir() { return props.air; }

    public boolean isReplaceable() { return props.replaceable; }

    public boolean requiresCorrectToolForDrops() { return props.requiresTool; }

    public int getLightEmission() { return props.light; }

    public MapColor getMapColor() { return props.mapColor; }

    public FluidState getFluidState(BlockState state) { return DRY; }

    public VoxelShape getShape(BlockState state) { return props.shape; }

    public VoxelShape getCollisionShape(BlockState state) { return props.collision ? getShape(state) : EMPTY; }

    public boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }

    /** The block entity a newly placed state gets, or null for plain blocks. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** A box in sixteenths of a block, as block models are written. */
    static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16)));
    }

    @Override
    public String toString() { return "Block{minecraft:" + id + "}"; }

    /** The behaviour values a block is built with. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean requiresTool;
        boolean collision = true;
        boolean replaceable;
        boolean air;
        int light;
        MapColor mapColor = MapColor.NONE;
        VoxelShape shape = FULL;
        Set<TagKey<Block>> tags = Set.of();

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties requiresCorrectToolForDrops() { this.requiresTool = true; return this; }
        public Properties noCollision() { this.collision = false; return this; }
        public Properties air() { this.air = true; this.replaceable = true; this.collision = false; this.shape = EMPTY; return this; }
        /**
         * One level for every state here; the game's lightLevel takes a per-state function, so lit
         * and unlit variants can differ.
         */
        public Properties lightLevel(int light) { this.light = light; return this; }
        public Properties mapColor(MapColor c) { this.mapColor = c; return this; }
        public Properties shape(VoxelShape s) { this.shape = s; return this; }

        /**
         * Tags are fixed when the block is built here; the game loads block tags from data packs.
         */
        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) { this.tags = Set.of(tags); return this; }
    }
}
