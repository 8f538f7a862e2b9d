// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/**
 * A world: a plain block store (air wherever nothing was set), block entities, entities, the
 * clock and the weather. Every chunk counts as loaded.
 */
public class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    /**
     * Fixed for every dimension here; the game reads the bottom and height from the dimension
     * type.
     */
    private static final int MIN_Y = -64, HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Y values of the non-air blocks per column (keyed by the packed x/z). */
    private final Map<Long, NavigableSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<BlockPos> lightSources = new HashSet<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();

    private long gameTime;
    private long dayTime;
    protected float oRainLevel, rainLevel;
    protected float oThunderLevel, thunderLevel;

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    /** An overworld-like level. */
    public Level(boolean isClientSide) {
        this(OVERWORLD, new DimensionType(false), isClientSide);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public boolean isClientSide() { return isClientSide; }

    public Scoreboard getScoreboard() { return scoreboard; }

    // ---- blocks ----

    public int getMinY() { return MIN_Y; }

    public int getHeight() { return HEIGHT; }

    public boolean hasChunkAt(BlockPos pos) { return true; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    /** Places the state (air removes the entry) and replaces the block entity if the block changed. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        // No neighbour updates, client sync or placement callbacks happen here, unlike the game's
        // setBlock with flag 3.
        if (pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        long col = BlockPos.asLong(key.getX(), 0, key.getZ());
        if (state.isAir()) {
            blocks.remove(key);
            NavigableSet<Integer> ys = columns.get(col);
            if (ys != null) {
                ys.remove(key.getY());
                if (ys.isEmpty()) columns.remove(col);
            }
        } else {
            blocks.put(key, state);
            columns.computeIfAbsent(col, c -> new TreeSet<>()).add(key.getY());
        }
        if (state.getLightEmission() > 0) lightSources.add(key); else lightSources.remove(key);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            BlockEntity be = state.getBlock().newBlockEntity(key, state);
            if (be != null) blockEntities.put(key, be);
        } else {
            BlockEntity be = blockEntities.get(key);
            if (be != null) be.setBlockState(state);
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** One above the top block of that kind in the column, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        NavigableSet<Integer> ys = columns.get(BlockPos.asLong(x, 0, z));
        if (ys != null) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int y : ys.descendingSet()) {
                BlockState s = getBlockState(p.set(x, y, z));
                // Every type but WORLD_SURFACE is read as "has a collision shape" here; the game's
                // MOTION_BLOCKING also counts fluids.
                boolean counts = type == Heightmap.Types.WORLD_SURFACE
                        ? !s.isAir() : !s.getCollisionShape(this, p).isEmpty();
                if (counts) return y + 1;
            }
        }
        return MIN_Y;
    }

    /**
     * Sky light is 15 under open sky and 0 below any block; block light falls off by one per block
     * of distance from each light source (walls do not shade it).
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            NavigableSet<Integer> ys = columns.get(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
            return ys == null || ys.higher(pos.getY()) == null ? 15 : 0;
        }
        int best = 0;
        for (BlockPos src : lightSources) {
            int d = Math.abs(src.getX() - pos.getX()) + Math.abs(src.getY() - pos.getY())
                    + Math.abs(src.getZ() - pos.getZ());
            best = Math.max(best, getBlockState(src).getLightEmission() - d);
        }
        return best;
    }

    /** Walks the ray block by block and returns where it first meets a block shape. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // A ray longer than 4096 block steps stops early and ends as a miss; the game walks the
        // whole ray.
        for (int steps = 0; steps < 4096; steps++) {
            BlockHitResult hit = clipBlock(ctx, p.set(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx; tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy; ty += tdy;
            } else {
                if (tz > 1) break;
                z += sz; tz += tdz;
            }
        }
        // The miss face points along the ray here; the game's miss faces back toward the start.
        Direction face = faceFacing(d.x, d.y, d.z, true);
        return BlockHitResult.miss(to, face, new BlockPos(ex, ey, ez));
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : ctx.getBlockShape(state, this, pos).toAabbs()) {
            AABB b = box.move(pos);
            if (b.contains(from)) return new BlockHitResult(from, faceFacing(to.x - from.x, to.y - from.y, to.z - from.z, false), pos.immutable(), true);
            var at = b.clip(from, to);
            if (at.isEmpty()) continue;
            double dist = at.get().distanceToSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = new BlockHitResult(at.get(), faceHit(b, at.get()), pos.immutable(), false);
            }
        }
        return best;
    }

    /** The box face the point lies on. */
    private static Direction faceHit(AABB b, Vec3 p) {
        double eps = 1.0E-7;
        if (Math.abs(p.x - b.minX) < eps) return Direction.WEST;
        if (Math.abs(p.x - b.maxX) < eps) return Direction.EAST;
        if (Math.abs(p.y - b.minY) < eps) return Direction.DOWN;
        if (Math.abs(p.y - b.maxY) < eps) return Direction.UP;
        if (Math.abs(p.z - b.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    /** The main axis direction of a vector, or its opposite when facing back along it. */
    private static Direction faceFacing(double dx, double dy, double dz, boolean along) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        Direction dir;
        if (ax >= ay && ax >= az) dir = dx > 0 ? Direction.EAST : Direction.WEST;
        else if (ay >= az) dir = dy > 0 ? Direction.UP : Direction.DOWN;
        else dir = dz > 0 ? Direction.SOUTH : Direction.NORTH;
        return along ? dir : dir.getOpposite();
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity e) {
        if (entities.contains(e)) return false;
        entities.add(e);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        // Spectators are included here; the game's two-argument form leaves them out.
        for (Entity e : entities)
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Entity e : entities) if (e instanceof Player p && p.getUUID().equals(id)) return p;
        return null;
    }

    /** Particles are drawn by the renderer, which the stand-in does not have. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ---- time and weather ----

    public long getGameTime() { return gameTime; }

    /** The overworld clock (time of day, 24000 per day). */
    public long getOverworldClockTime() { return dayTime; }

    public void setGameTime(long t) { this.gameTime = t; }

    /** Advances both clocks by one tick and carries the weather levels into the next tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
    }

    public float getRainLevel(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    public float getThunderLevel(float partialTick) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick);
    }

    public boolean isRaining() { return getRainLevel(1.0F) > 0.2F; }

    /**
     * No dimension check here; the game reports false in dimensions without sky light or with a
     * ceiling.
     */
    public boolean isThundering() { return getThunderLevel(1.0F) > 0.9F; }
}
