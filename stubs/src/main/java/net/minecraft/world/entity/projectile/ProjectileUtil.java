// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /**
     * The entity (other than the shooter and what it rides) whose box the segment from start to
     * end enters first, within maxDistanceSqr of start; null if none.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitAt = null;
        for (Entity e : shooter.level().getEntitiesOfClass(Entity.class, box)) {
            if (e == shooter || !filter.test(e)) continue;
            // Only the shooter's direct vehicle is skipped in this stub; the game ranks entities
            // that share the shooter's root vehicle below other hits.
            if (shooter.getVehicle() != null && e == shooter.getVehicle()) continue;
            AABB eb = e.getBoundingBox().inflate(e.getPickRadius());
            // a start inside the box counts as a hit right at the start
            Optional<Vec3> at = eb.contains(start) ? Optional.of(start) : eb.clip(start, end);
            if (at.isEmpty()) continue;
            double d = start.distanceToSqr(at.get());
            if (hitEntity == null ? d <= best : d < best) {
                best = d;
                hitEntity = e;
                hitAt = at.get();
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitAt);
    }
}
