// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** The view: follows the camera entity's eyes (or sits behind it in third person). */
public class Camera {
    private static final float DEG = (float) (Math.PI / 180.0);
    private static final float THIRD_PERSON_DISTANCE = 4.0f;

    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private Quaternionf rotation = new Quaternionf();
    private Vector3f forwards = new Vector3f(0f, 0f, -1f);
    private Vector3f up = new Vector3f(0f, 1f, 0f);
    private Vector3f left = new Vector3f(-1f, 0f, 0f);
    /** Bits of cached matrix properties that need recomputing. */
    private int matrixPropertiesDirty;
    private boolean detached;
    private float fov;
    private float yRot;
    private float xRot;

    public void update(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.getCameraEntity();
        if (e == null) return;
        this.entity = e;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        this.detached = !mc.options.getCameraType().isFirstPerson();
        alignWithEntity(partialTick);
        this.fov = calculateFov(partialTick);
    }

    private void alignWithEntity(float partialTick) {
        float y = entity.getViewYRot(partialTick), x = entity.getViewXRot(partialTick);
        // the front view looks back at the entity
        if (detached && Minecraft.getInstance().options.getCameraType().isMirrored()) {
            y += 180f;
            x = -x;
        }
        setRotation(y, x);
        Vec3 feet = entity.getPosition(partialTick);
        // The game eases the eye height between ticks, as when crouching; here the current height
        // is used.
        setPosition(new Vec3(feet.x, feet.y + entity.getEyeHeight(), feet.z));
        if (detached) {
            float distance = getMaxZoom(THIRD_PERSON_DISTANCE);
            setPosition(position.add(-forwards.x * distance, -forwards.y * distance, -forwards.z * distance));
        }
    }

    /** How far the camera may back off behind the entity; no walls are checked here. */
    private float getMaxZoom(float maxZoom) {
        // The game shortens this distance to where rays from the eye position hit a block.
        return maxZoom;
    }

    /** The option's field of view. */
    private float calculateFov(float partialTick) {
        // The game also scales this by the player's modifiers, such as sprinting, and by being
        // underwater; here the partial tick plays no part.
        return Minecraft.getInstance().options.fov().get().floatValue();
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * DEG, -xRot * DEG, 0f);
        rotation.transform(0f, 0f, -1f, forwards);
        rotation.transform(0f, 1f, 0f, up);
        rotation.transform(-1f, 0f, 0f, left);
        matrixPropertiesDirty = -1;
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
        matrixPropertiesDirty = -1;
    }

    public Vec3 position() { return position; }

    public Quaternionf rotation() { return rotation; }

    public float getFov() { return fov; }

    /** No fluids are looked up here; the camera is taken to be in air. */
    public FogType getFluidInCamera() { return FogType.NONE; }
}
