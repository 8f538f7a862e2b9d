package com.fenrelix.client.mixin;

import com.fenrelix.client.Emotes;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Segmented cape. Replaces PlayerCapeModel's cape with a chain of 8 two-unit strips; setupAnim places
 * the joints one by one, choosing angles that keep them out of the body and legs, and hides the cape
 * when Emotes says so.
 */
@Mixin(PlayerCapeModel.class)
public abstract class CapeEmoteMixin {

    /**
     * SEG strips of H units each give a 16-unit cape; TWIST scales body roll into cape twist when
     * the body lies on its side.
     */
    @Unique private static final int SEG = 8;
    @Unique private static final float H = 2.0F;
    @Unique private static final float TWIST = 0.75F;

    @Shadow @Final private ModelPart cape;
    /**
     * Null until setupAnim has resolved all SEG parts.
     */
    @Unique private ModelPart[] noway$seg;
    /** Per-joint angle about local X. */
    @Unique private final float[] noway$phi = new float[SEG];

    /** Segmented layer: the cape plate plus 7 chained two-unit strips. */
    @Inject(method = "createCapeLayer", at = @At("HEAD"), cancellable = true)
    private static void noway$curtainLayer(CallbackInfoReturnable<LayerDefinition> cir) {
        // Replaces the vanilla layer entirely. The plate is turned by pi about Y, and each strip
        // hangs H below its parent, forming one chain.
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, false);
        PartDefinition p = mesh.getRoot().clearRecursively().getChild("body").addOrReplaceChild(
                "cape", noway$strip(0), PartPose.offsetAndRotation(0F, 0F, 2F, 0F, (float) Math.PI, 0F));
        for (int i = 1; i < SEG; i++) {
            p = p.addOrReplaceChild("s" + i, noway$strip(i), PartPose.offset(0F, H, 0F));
        }
        cir.setReturnValue(LayerDefinition.create(mesh, 64, 64));
    }

    @Unique
    private static CubeListBuilder noway$strip(int i) {
        // Strip i starts its texture at v = i * H, so successive strips step down the cape texture
        // by their own height.
        return CubeListBuilder.create().texOffs(0, (int) (i * H)).addBox(-5F, 0F, -1F, 10F, H, 1F,
                CubeDeformation.NONE, 1.0f, 0.5f);
    }

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("RETURN"))
    private void noway$drape(AvatarRenderState state, CallbackInfo ci) {
        // If any child is missing, nothing is cached and this call leaves the vanilla pose; the
        // next call tries again.
        if (noway$seg == null) {
            ModelPart[] chain = new ModelPart[SEG];
            chain[0] = this.cape;
            try { // resolve the segment chain; cached only when complete
                for (int i = 1; i < SEG; i++) chain[i] = chain[i - 1].getChild("s" + i);
            } catch (Exception ignored) {
                return;
            }
            noway$seg = chain;
        }

        Minecraft mc = Minecraft.getInstance();
        boolean hide = Emotes.capeHidden(state,
                mc.player != null && state.id == mc.player.getId());

        this.cape.visible = !hide;
        if (hide) return;

        // ---- solve joints starting at the shoulder attachment
        PlayerModel model = (PlayerModel) (Object) this;
        ModelPart bm = model.body;
        float torso = bm.xRot;
        float sin = Mth.sin(torso), cos = Mth.cos(torso);
        // Starts one strip length from the body pivot along the torso tilt. At xRot 0 this gives
        // by = body.y and bz = body.z + 2.
        float by = bm.y - H * sin;
        float bz = bm.z + H * cos;

        // how hard the cape swings backward
        float target = (6.0F + state.capeLean / 2.0F + state.capeFlap) * Mth.DEG_TO_RAD;
        float[] phi = noway$phi;
        float p = torso;
        // Wraps the roll into -180..180 degrees first, so full turns do not trip the 0.8 radian
        // side check.
        float roll = Mth.wrapDegrees(bm.zRot * 57.295776F) * Mth.DEG_TO_RAD;
        float twist = 0.0F;
        // body rolled onto its side: hang every segment straight and twist the cape with the roll
        boolean onSide = Math.abs(roll) > 0.8F;
        if (onSide) {
            Arrays.fill(phi, torso + 0.05F);
            twist = roll * TWIST;
        }
        // per joint, pick the unblocked angle closest to the target, penalising the bend from the previous joint
        for (int i = 0; i < SEG && !onSide; i++) {
            // The target grows along the chain, from 0.6x at the top joint to 1.4x at the bottom
            // joint.
            float t = target * (0.6F + 0.8F * i / (SEG - 1F));
            float best = p, bestCost = Float.MAX_VALUE;
            // 81 candidates cover ±1.6 radians around the previous angle in steps of 0.04. If all
            // are blocked, best stays at p and the strip continues straight.
            for (int d = -40; d <= 40; d++) {
                float cand = p + d * 0.04F;
                float c2 = Mth.cos(cand), s2 = Mth.sin(cand);
                // Both the strip end and a point 1 unit along it must be free, so a strip cannot
                // cut across a box corner.
                if (!noway$blocked(model, by + H * c2, bz + H * s2, by)
                        && !noway$blocked(model, by + 1.0F * c2, bz + 1.0F * s2, by)) {
                    // Distance to the target plus half the bend from the previous joint, which
                    // favours smooth curves.
                    float cost = Math.abs(cand - t) + 0.5F * Math.abs(cand - p);
                    if (cost < bestCost) { bestCost = cost; best = cand; }
                }
            }
            phi[i] = best;
            by += H * Mth.cos(best);
            bz += H * Mth.sin(best);
            p = best;
        }

        // ---- compose: first joint angle relative to the torso, side lean, then each segment's bend
        float rz = state.capeLean2 / 2.0F * Mth.DEG_TO_RAD;
        // Clears last frame's rotation before rotateBy, so rotations do not build up from frame to
        // frame.
        this.cape.resetPose();
        this.cape.rotateBy(new Quaternionf()
                .rotateY(-(float) Math.PI)
                .rotateX(phi[0] - torso)
                .rotateZ(rz)
                .rotateY((float) Math.PI - rz + twist));
        for (int i = 1; i < SEG; i++) {
            // Child angles are relative to their parent, so each strip gets only its bend from the
            // previous one, negated for the flipped plate.
            noway$seg[i].xRot = -(phi[i] - phi[i - 1]);
        }
    }

    /**
     * Whether a joint position is blocked: above the height limit, inside the body box (judged in the
     * torso's local frame) or inside a leg.
     */
    @Unique
    private static boolean noway$blocked(PlayerModel model, float ny, float nz, float shoulderY) {
        // Rejects points above 24.2, or above the shoulder start if that is higher, with 0.01 of
        // slack.
        if (ny > Math.max(24.2F, shoulderY) + 0.01F) return true;

        ModelPart bm = model.body;
        float dy = ny - bm.y, dz = nz - bm.z;
        float c = Mth.cos(bm.xRot), s = Mth.sin(bm.xRot);
        // Rotates into the torso frame, with ry along the body and rz across it. The box spans 0.3
        // to 12 along the body and everything with rz below 1.9.
        float ry = dy * c + dz * s;
        float rz = -dy * s + dz * c;
        if (ry > 0.3F && ry < 12.0F && rz < 1.9F) return true; // body box

        return noway$inLeg(model.leftLeg, ny, nz) || noway$inLeg(model.rightLeg, ny, nz);
    }

    @Unique
    private static boolean noway$inLeg(ModelPart leg, float ny, float nz) {
        float dy = ny - leg.y, dz = nz - leg.z;
        float c = Mth.cos(leg.xRot), s = Mth.sin(leg.xRot);
        float ry = dy * c + dz * s;
        float rz = -dy * s + dz * c;
        // Leg box in the leg's own frame: 0 to 12 along the leg and -2.5 to 1.9 across it.
        return ry > 0.0F && ry < 12.0F && rz < 1.9F && rz > -2.5F; // leg box
    }
}
