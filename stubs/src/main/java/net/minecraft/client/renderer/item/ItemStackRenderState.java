// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** What is drawn for one item stack: a list of model layers, each with its own transform and extents. */
public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private int activeLayerCount;
    private LayerRenderState[] layers = {new LayerRenderState()};
    private boolean oversizedInGui;
    private boolean animated;
    private AABB cachedModelBoundingBox;
    private final List<Object> modelIdentityElements = new ArrayList<>();

    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        for (int i = 0; i < activeLayerCount; i++) layers[i].clear();
        activeLayerCount = 0;
        oversizedInGui = false;
        animated = false;
        cachedModelBoundingBox = null;
        modelIdentityElements.clear();
    }

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = Arrays.copyOf(layers, layers.length * 2);
            for (int i = activeLayerCount; i < layers.length; i++) layers[i] = new LayerRenderState();
        }
        cachedModelBoundingBox = null;
        return layers[activeLayerCount++];
    }

    public boolean isEmpty() {
        return activeLayerCount == 0;
    }

    /** Adds a value that tells this state's look apart from others, e.g. for caching drawn items. */
    public void appendModelIdentityElement(Object element) {
        modelIdentityElements.add(element);
    }

    /** Marks the look as changing from frame to frame, so a drawn copy of it is not kept. */
    public void setAnimated() {
        animated = true;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setOversizedInGui(boolean oversizedInGui) {
        this.oversizedInGui = oversizedInGui;
    }

    /** Hands every layer's extent points, moved by that layer's transform, to the visitor. */
    public void visitExtents(Consumer<Vector3fc> visitor) {
        Vector3f scratch = new Vector3f();
        for (int i = 0; i < activeLayerCount; i++) {
            PoseStack.Pose pose = new PoseStack().last();
            LayerRenderState layer = layers[i];
            layer.applyTransform(pose);
            for (Vector3fc extent : layer.extents) {
                visitor.accept(pose.pose().transformPosition(scratch.set(extent)));
            }
        }
    }

    /** The box around all extents; null when there are none. Kept until the layers change. */
    public AABB getModelBoundingBox() {
        if (cachedModelBoundingBox == null) {
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            visitExtents(p -> {
                box[0] = Math.min(box[0], p.x());
                box[1] = Math.min(box[1], p.y());
                box[2] = Math.min(box[2], p.z());
                box[3] = Math.max(box[3], p.x());
                box[4] = Math.max(box[4], p.y());
                box[5] = Math.max(box[5], p.z());
            });
            if (box[0] > box[3]) return null;
            cachedModelBoundingBox = new AABB(box[0], box[1], box[2], box[3], box[4], box[5]);
        }
        return cachedModelBoundingBox;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
            int outlineColor) {
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].submit(poseStack, collector, lightCoords, overlayCoords, outlineColor);
        }
    }

    /** One model layer: its local transform and the corner points it covers (model space). */
    public class LayerRenderState {
        /**
         * The game's layer also holds baked quads, a render type, tints and a glint kind; here
         * there are only a transform, extents and a special model.
         */
        private final Matrix4f localTransform = new Matrix4f();
        private Vector3fc[] extents = new Vector3fc[0];
        private SpecialModelRenderer<Object> specialRenderer;
        private Object argument;

        public void clear() {
            localTransform.identity();
            extents = new Vector3fc[0];
            specialRenderer = null;
            argument = null;
        }

        /** Draws this layer with a special renderer, given the argument taken from the stack. */
        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.specialRenderer = (SpecialModelRenderer<Object>) renderer;
            this.argument = argument;
        }

        public void setExtents(Vector3fc... extents) {
            this.extents = extents.clone();
            cachedModelBoundingBox = null;
        }

        public void applyTransform(PoseStack.Pose pose) {
            pose.mulPose(localTransform);
        }

        /** Moves into the layer's space and submits the special model, if the layer has one. */
        void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                int outlineColor) {
            poseStack.pushPose();
            applyTransform(poseStack.last());
            // A layer with no special renderer submits nothing here, so plain item models are
            // never drawn, unlike the game, which submits their quads.
            if (specialRenderer != null) {
                specialRenderer.submit(argument, displayContext, poseStack, collector, lightCoords, overlayCoords,
                        outlineColor);
            }
            poseStack.popPose();
        }
    }
}
