// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.ScoreHolder;

public class Entity implements ScoreHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Component customName;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    /** position at the start of the current tick */
    public double xo, yo, zo;
    /** position at the start of the previous movement step */
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean noGravity;
    public int tickCount;
    public double fallDistance;
    private RemovalReason removalReason;

    /**
     * The stub has no setters for these flags, or for ticksFrozen, vehicle or passengers. So
     * isInvisible, isSprinting, isFullyFrozen, isPassenger, isVehicle and the other matching
     * getters always return false. In the game, setters, riding and the entity's own ticking
     * update them.
     */
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean glowing;
    private boolean wasTouchingWater;
    private boolean inLava;
    private int remainingFireTicks;
    private int ticksFrozen;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // identity

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    @Override
    public String getScoreboardName() { return uuid.toString(); }

    // position and rotation

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return blockPosition; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = new BlockPos(floor(x), floor(y), floor(z));
    }

    /** Places the entity and its rotation, and resets the previous position and rotation to it. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = this.yRot;
        xRotO = this.xRot;
    }

    /** The position interpolated between the previous tick and now. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }
    public void setYHeadRot(float yHeadRot) { }

    public float getViewYRot(float partialTick) {
        return partialTick == 1f ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1f ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    /** Mouse look: 0.15 degrees per unit, pitch clamped to +-90. */
    public void turn(double dx, double dy) {
        float dPitch = (float) dy * 0.15f;
        float dYaw = (float) dx * 0.15f;
        setXRot(xRot + dPitch);
        setYRot(yRot + dYaw);
        xRotO = Math.max(-90f, Math.min(90f, xRotO + dPitch));
        yRotO += dYaw;
    }

    /** Unit vector for a pitch and yaw in degrees; yaw 0 looks along +Z. */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), y = Math.toRadians(-yRot);
        double cp = Math.cos(p);
        return new Vec3(Math.sin(y) * cp, -Math.sin(p), Math.cos(y) * cp);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        int q = floor(yRot / 90.0 + 0.5) & 3;
        return q == 0 ? Direction.SOUTH : q == 1 ? Direction.WEST : q == 2 ? Direction.NORTH : Direction.EAST;
    }

    /** The block the view ray meets within the distance (fluids are not told apart here). */
    public HitResult pick(double distance, float partialTick, boolean includeFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this));
    }

    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + getEyeHeight(), p.z);
    }

    // size

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }

    public float getPickRadius() { return 0f; }

    /** Whether a look ray can pick this entity. */
    public boolean isPickable() { return false; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.getX(), other.getY(), other.getZ()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // motion

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /**
     * The part of a movement that the box can make before touching a block with a collision shape,
     * resolved one axis at a time (Y, then X, then Z) in steps of at most a sixteenth of a block.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level,
                                          List<VoxelShape> extraShapes) {
        // Unlike the game's version, this ignores entity and extraShapes, so only block shapes
        // stop the box. X is always tried before Z, and any non-empty collision shape blocks its
        // whole block cell. Movement stops at the last sixteenth-block step that fits, not at the
        // exact contact distance.
        double[] m = {movement.x, movement.y, movement.z};
        int[] order = {1, 0, 2};
        AABB b = box;
        for (int axis : order) {
            double want = m[axis];
            double done = 0;
            int steps = (int) Math.ceil(Math.abs(want) * 16);
            for (int i = 1; i <= steps; i++) {
                double t = want * i / steps;
                AABB moved = b.move(axis == 0 ? t : 0, axis == 1 ? t : 0, axis == 2 ? t : 0);
                if (collides(level, moved)) break;
                done = t;
            }
            m[axis] = done;
            b = b.move(axis == 0 ? done : 0, axis == 1 ? done : 0, axis == 2 ? done : 0);
        }
        return new Vec3(m[0], m[1], m[2]);
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    private static boolean collides(Level level, AABB box) {
        if (level == null) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(0, 0, 0);
        for (int x = floor(box.minX); x <= floor(box.maxX - 1.0E-7); x++)
            for (int y = floor(box.minY); y <= floor(box.maxY - 1.0E-7); y++)
                for (int z = floor(box.minZ); z <= floor(box.maxZ - 1.0E-7); z++) {
                    pos.set(x, y, z);
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return true;
                }
        return false;
    }

    // state

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { this.removalReason = reason; }

    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }

    /** Invisible entities stay visible to spectators. */
    public boolean isInvisibleTo(Player player) {
        return isInvisible() && (player == null || !player.isSpectator());
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public boolean isSwimming() { return swimming; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isInLava() { return inLava; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public boolean isFullyFrozen() { return ticksFrozen >= 140; }

    // riding

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }

    /** One game tick: remembers the previous position and rotation. */
    public void tick() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public enum RemovalReason {
        DISCARDED;
    }
}
