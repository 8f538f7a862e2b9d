/*
 * Renders the local player through the game's AvatarRenderer into Recorder, a SubmitNodeCollector
 * that keeps what each submit call passed instead of drawing it. Each test joins a world and
 * changes a module flag, a dev override or the player's saved OutStyle. It then builds a render
 * state, sometimes altered by tagged or caped, and submits it through draw or drawItem. The
 * recorded models, model parts, custom geometry vertices, name tags and text backgrounds then show
 * what the mod added or removed. Module flags, dev overrides, equipment and the saved style are
 * global, so every test restores them in finally.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** The player renderer as the mixins join the mod to it: the local player drawn into a recorder. */
class PlayerRenderJoinsTest {

    @Test // job 105 (the hat of the cosmetics module), job 106 (the skin eyes)
    void ownStyleReachesTheRenderStateAndTheLayersDrawIt() throws Exception {
        LocalPlayer player = Host.joinWorld();
        Modules.Module cosmetics = Modules.byId("cosmetics"), eyes = Modules.byId("skineyes");
        boolean cosWas = cosmetics.enabled, eyesWas = eyes.enabled;
        // A copy of the style as it was, saved back in finally so other tests see the original.
        OutStyle was = OutStyle.self().copy();
        try {
            cosmetics.enabled = true;
            eyes.enabled = true;
            // Any value but -1 forces the lids; finally sets -1 again.
            SkinEyes.devForce = 1;   // lids shut
            OutStyle s = OutStyle.self().copy();
            s.hat = "halo";
            s.eyes = "0000000000240000";
            OutStyle.saveSelf(s);

            AvatarRenderer renderer = new AvatarRenderer(false);
            List<Class<?>> layers = new ArrayList<>();
            // The layer list is private to LivingEntityRenderer. Reading it by reflection shows
            // that the mod's three layers are attached to a plain new renderer.
            var field = LivingEntityRenderer.class.getDeclaredField("layers");
            field.setAccessible(true);
            for (Object l : (List<?>) field.get(renderer)) layers.add(l.getClass());
            assertTrue(layers.containsAll(List.of(CosmeticsLayer.class, SkinEyes.Layer.class, TalkMouth.Layer.class)));

            AvatarRenderState state = renderer.createRenderState(player, 1f);
            // The cast succeeds because the state carries Cosmetics.Styled. The style it holds is
            // the very OutStyle.self() object, and the id is the player's UUID.
            Cosmetics.Styled styled = (Cosmetics.Styled) state;
            assertSame(OutStyle.self(), styled.noway$cos());
            assertEquals(player.getUUID(), styled.noway$cosId());

            Recorder out = draw(renderer, state);
            // The halo floats above the head: head pixels, the head's top at y = -8.
            List<float[]> halo = out.vertices(Cosmetics.glow());
            assertFalse(halo.isEmpty());
            for (float[] v : halo) assertTrue(v[1] < -8f, "halo vertex at y " + v[1]);
            RenderType lids = RenderTypes.entityTranslucent(state.skin.body().texturePath());
            // Two quads of four vertices each, one lid per eye.
            assertEquals(2 * 4, out.vertices(lids).size());

            // Module off: no style on the state, so no hat; the eyes go by the id and stay.
            cosmetics.enabled = false;
            state = renderer.createRenderState(player, 1f);
            assertNull(((Cosmetics.Styled) state).noway$cos());
            out = draw(renderer, state);
            assertTrue(out.vertices(Cosmetics.glow()).isEmpty());
            // The lids stay at the same eight vertices with cosmetics off.
            assertEquals(2 * 4, out.vertices(lids).size());
        } finally {
            cosmetics.enabled = cosWas;
            eyes.enabled = eyesWas;
            SkinEyes.devForce = -1;
            OutStyle.saveSelf(was);
        }
    }

    @Test // job 108
    void nameEffectTakesThePlayersTagFromVanilla() {
        LocalPlayer player = Host.joinWorld();
        OutStyle was = OutStyle.self().copy();
        try {
            AvatarRenderer renderer = new AvatarRenderer(false);
            OutStyle s = OutStyle.self().copy();
            s.fx = "wave";
            OutStyle.saveSelf(s);
            // With the "wave" effect the mod draws the tag as text. Vanilla's submitNameTag is
            // never reached, and the mod's text passes are recorded.
            Recorder out = draw(renderer, tagged(renderer, player));
            assertEquals(0, out.nameTags);
            assertFalse(out.textBackgrounds.isEmpty());

            s.fx = "none";
            OutStyle.saveSelf(s);
            out = draw(renderer, tagged(renderer, player));
            // With "none" the tag goes back to vanilla: one name-tag submit and no text from the
            // mod.
            assertEquals(1, out.nameTags);
            assertTrue(out.textBackgrounds.isEmpty());
        } finally {
            OutStyle.saveSelf(was);
        }
    }

    @Test // job 112
    void wavyCapeReplacesTheCapeModelNearby() {
        LocalPlayer player = Host.joinWorld();
        Modules.Module wavy = Modules.byId(WavyCapes.ID);
        boolean wavyWas = wavy.enabled;
        Identifier cape = Identifier.fromNamespaceAndPath("noway", "textures/cape/test.png");
        RenderType capeType = RenderTypes.entitySolid(cape);
        try {
            AvatarRenderer renderer = new AvatarRenderer(false);
            wavy.enabled = true;
            // Wavy on: no cape model is submitted; one custom geometry of the cape's render type
            // takes its place.
            Recorder out = draw(renderer, caped(renderer, player, cape));
            assertEquals(0, out.models(capeType).size());
            assertEquals(1, out.geometry.stream().filter(g -> g.type() == capeType).count());

            wavy.enabled = false;
            out = draw(renderer, caped(renderer, player, cape));
            // Wavy off: the vanilla cape model returns as one model submit.
            assertEquals(1, out.models(capeType).size());
        } finally {
            wavy.enabled = wavyWas;
        }
    }

    @Test // job 113
    void hiddenArmorIsSkippedAndFadedArmorDrawnTranslucent() {
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = HideArmor.M;
        boolean was = m.enabled;
        // The option values are saved so finally can put them back.
        Integer helmetWas = m.o.nums.get("Helmet"), chestWas = m.o.nums.get("Chestplate");
        Identifier chest = Identifier.withDefaultNamespace("textures/entity/equipment/humanoid/diamond_chestplate.png");
        Identifier helmet = Identifier.withDefaultNamespace("textures/entity/equipment/humanoid/diamond_helmet.png");
        try {
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
            AvatarRenderer renderer = new AvatarRenderer(false);
            // Helmet at 0 hides the piece, and Chestplate at 40 fades it. 40% of 255 is 102, or
            // 0x66, the alpha checked below on a white tint.
            m.o.nums.put("Helmet", 0);
            m.o.nums.put("Chestplate", 40);
            m.enabled = true;
            Recorder out = draw(renderer, renderer.createRenderState(player, 1f));
            // Neither the opaque nor the translucent helmet type was submitted, so the helmet is
            // skipped entirely.
            assertEquals(0, out.models(RenderTypes.armorCutoutNoCull(helmet)).size()
                    + out.models(RenderTypes.armorTranslucent(helmet)).size());
            List<Recorder.ModelCall> faded = out.models(RenderTypes.armorTranslucent(chest));
            assertEquals(1, faded.size());
            assertEquals(0x66FFFFFF, faded.get(0).tint());
            // Once the frame's submits are done, cur reads -1.
            assertEquals(-1f, HideArmor.cur);

            m.enabled = false;
            out = draw(renderer, renderer.createRenderState(player, 1f));
            // Module off: the chestplate goes back to the opaque type with tint -1, plain white.
            assertEquals(-1, out.models(RenderTypes.armorCutoutNoCull(chest)).get(0).tint());
            assertEquals(1, out.models(RenderTypes.armorCutoutNoCull(helmet)).size());
        } finally {
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            m.enabled = was;
            m.o.nums.put("Helmet", helmetWas);
            m.o.nums.put("Chestplate", chestWas);
        }
    }

    @Test
    void shieldInHandTakesItsStatusColour() {
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = ShieldStatus.M;
        boolean was = m.enabled;
        ItemStack shield = new ItemStack(Items.SHIELD);
        try {
            player.setItemSlot(EquipmentSlot.OFFHAND, shield);
            m.enabled = true;
            // A fresh item state, filled by drawItem through the game's model resolver.
            ItemStackRenderState item = new ItemStackRenderState();
            Recorder out = drawItem(item, shield, player);
            assertFalse(out.parts.isEmpty());
            // Every part of the shield takes the configured "Ready color".
            for (Recorder.PartCall p : out.parts) assertEquals(m.colorVal("Ready color"), p.tint());
            // The first colour shows at once but counts as a fade, so the item is not cached yet.
            assertTrue(item.isAnimated());
            assertEquals(0, ShieldStatus.cur);

            m.enabled = false;
            out = drawItem(item, shield, player);
            // Module off: every part is drawn untinted, -1.
            for (Recorder.PartCall p : out.parts) assertEquals(-1, p.tint());
        } finally {
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            m.enabled = was;
        }
    }

    @Test // job 107
    void talkingPlayersMouthOpensOnTheirFace() {
        LocalPlayer player = Host.joinWorld();
        Modules.Module talk = Modules.byId("talkmouth");
        boolean was = talk.enabled;
        RenderType mouth = RenderTypes.entityTranslucent(Identifier.fromNamespaceAndPath("noway", "talkmouth"));
        try {
            talk.enabled = true;
            TalkMouth.devForce = 1f;   // the voice level that the voice chat mod (absent here) would report
            Host.tick(2);
            AvatarRenderer renderer = new AvatarRenderer(false);
            // Wide open: the mouth and the tongue, just in front of the face (head pixels, z = -4).
            List<float[]> open = draw(renderer, renderer.createRenderState(player, 1f)).vertices(mouth);
            // Two quads of four vertices: the mouth and the tongue.
            assertEquals(2 * 4, open.size());
            for (float[] v : open) assertTrue(v[2] < -4f, "mouth vertex at z " + v[2]);

            talk.enabled = false;
            // With the module off, no geometry of the mouth's type is submitted.
            assertTrue(draw(renderer, renderer.createRenderState(player, 1f)).vertices(mouth).isEmpty());
        } finally {
            talk.enabled = was;
            TalkMouth.devForce = -1f;
            Host.tick(10);   // the mouth closes
        }
    }

    @Test // job 109; job 110: tier tags are off as written, so the tag carries no tier
    void ownNameTagShowsTheLogoInThirdPersonAndClearNameTagDropsItsBox() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module own = Modules.byId("nametag"), clear = Modules.byId("clearnametag");
        boolean ownWas = own.enabled, clearWas = clear.enabled;
        CameraType camera = mc.options.getCameraType();
        OutStyle was = OutStyle.self().copy();
        try {
            own.enabled = true;
            clear.enabled = false;
            AvatarRenderer renderer = new AvatarRenderer(false);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // In first person the player's own state carries no name tag.
            assertNull(renderer.createRenderState(player, 1f).nameTag);
            UserInput.key(mc, GLFW.GLFW_KEY_F5, 0);   // the view behind the player
            // One tick lets the camera change from F5 take effect before the state is built.
            Host.tick(1);
            AvatarRenderState state = renderer.createRenderState(player, 1f);
            String tag = state.nameTag.getString();
            // The tag starts with one char in U+E000 to U+E020, the Unicode private use area,
            // followed by a space and the name.
            assertTrue(tag.charAt(0) >= 0xE000 && tag.charAt(0) <= 0xE020, "logo glyph first");
            assertEquals(" " + player.getScoreboardName(), tag.substring(1));

            // With a name effect the mod draws the tag: its first pass carries the background box.
            OutStyle s = OutStyle.self().copy();
            s.fx = "wave";
            OutStyle.saveSelf(s);
            // 0x3F000000 is black at alpha 0x3F. With clearnametag on, the same first pass gets 0,
            // no box.
            assertEquals(0x3F000000, draw(renderer, state).textBackgrounds.get(0));
            clear.enabled = true;
            assertEquals(0, draw(renderer, state).textBackgrounds.get(0));
        } finally {
            own.enabled = ownWas;
            clear.enabled = clearWas;
            mc.options.setCameraType(camera);
            OutStyle.saveSelf(was);
        }
    }

    @Test // job 111: the segmented cape, hidden while an emote that hides it plays
    void capeHangsAsAChainOfStripsAndHidesDuringEmotesThatHideIt() {
        LocalPlayer player = Host.joinWorld();
        Modules.Module wavy = Modules.byId(WavyCapes.ID);
        boolean wavyWas = wavy.enabled;
        Identifier cape = Identifier.fromNamespaceAndPath("noway", "textures/cape/test.png");
        try {
            wavy.enabled = false;
            AvatarRenderer renderer = new AvatarRenderer(false);
            AvatarRenderState state = caped(renderer, player, cape);
            // The first cape model submit is the PlayerModel; its cape part roots the chain.
            PlayerModel model = (PlayerModel) draw(renderer, state).models(RenderTypes.entitySolid(cape)).get(0).model();
            ModelPart strip = model.body.getChild("cape");
            // s1 to s7 under the root: eight strips in all, each nested in the one above.
            for (int i = 1; i < 8; i++) {
                strip = strip.getChild("s" + i);
                assertEquals(2f, strip.y);   // each strip hangs below the one before
            }
            // The game poses a submitted model as it draws it.
            model.setupAnim(state);
            assertTrue(model.body.getChild("cape").visible);
            // Playing moonwalk and posing again hides the cape, since setupAnim recomputes
            // visibility from the emote.
            Emotes.play(Emotes.byId("moonwalk"));
            model.setupAnim(state);
            assertFalse(model.body.getChild("cape").visible);
        } finally {
            // Stops the emote, so later tests do not pose under it.
            Emotes.stop();
            wavy.enabled = wavyWas;
        }
    }

    // ---------------------------------------------------------------------------------------

    private static Recorder draw(AvatarRenderer renderer, AvatarRenderState state) {
        Recorder out = new Recorder();
        // A fresh pose stack and a default camera state, so every test starts from the same frame.
        renderer.submit(state, new PoseStack(), out, new CameraRenderState());
        return out;
    }

    private static Recorder drawItem(ItemStackRenderState item, ItemStack stack, LocalPlayer owner) {
        // Fills the item state from the stack as held in the left hand in first person, in the
        // client's current level.
        new ItemModelResolver().updateForTopItem(item, stack, ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                Minecraft.getInstance().level, owner, 0);
        Recorder out = new Recorder();
        // 0xF000F0 is full block and sky light, so lighting never changes the recorded tints.
        item.submit(new PoseStack(), out, 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
        return out;
    }

    /** The player's state with a name tag, as another player's would have. */
    private static AvatarRenderState tagged(AvatarRenderer renderer, LocalPlayer player) {
        AvatarRenderState state = renderer.createRenderState(player, 1f);
        // The local player's own state may lack a tag, as the first-person check shows. The name
        // and an attachment 2.3 above the feet are set by hand.
        state.nameTag = Component.literal(player.getScoreboardName());
        state.nameTagAttachment = new Vec3(0, 2.3, 0);
        return state;
    }

    /** The player's state wearing a cape, close to the camera. */
    private static AvatarRenderState caped(AvatarRenderer renderer, LocalPlayer player, Identifier cape) {
        AvatarRenderState state = renderer.createRenderState(player, 1f);
        // Keeps the body texture and model type from the player's skin and puts the test cape
        // texture in the cape slot.
        state.skin = new PlayerSkin(state.skin.body(), new ClientAsset.ResourceTexture(cape, cape), null,
                state.skin.model(), false);
        state.showCape = true;
        // A squared distance of 4.0 is two blocks, which keeps the player near the camera as the
        // wavy cape test requires.
        state.distanceToCameraSq = 4.0;
        return state;
    }

    /** What one frame submitted. */
    private static final class Recorder implements SubmitNodeCollector {
        record Geo(RenderType type, CustomGeometryRenderer renderer) {}
        record ModelCall(RenderType type, int tint, Model<?> model) {}
        record PartCall(RenderType type, int tint) {}

        final List<Geo> geometry = new ArrayList<>();
        final List<ModelCall> models = new ArrayList<>();
        final List<PartCall> parts = new ArrayList<>();
        /** The background colour of each text submitted. */
        final List<Integer> textBackgrounds = new ArrayList<>();
        /**
         * Counts submitNameTag calls; the name and position passed are not kept.
         */
        int nameTags;

        /** The raw vertices of every geometry of this type, emitted as when it is drawn. */
        List<float[]> vertices(RenderType type) {
            List<float[]> out = new ArrayList<>();
            // Keeps only vertex positions; colour, UV, overlay, light and normal calls are ignored
            // and return the consumer so chains continue.
            VertexConsumer vc = new VertexConsumer() {
                @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                    out.add(new float[] {x, y, z});
                    return this;
                }
                @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setOverlay(int overlay) { return this; }
                @Override public VertexConsumer setLight(int light) { return this; }
                @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
            };
            // Types are compared by identity, so the caller must pass the same RenderType instance
            // the renderer submitted.
            for (Geo g : geometry) if (g.type() == type) g.renderer().render(new PoseStack().last(), vc);
            return out;
        }

        List<ModelCall> models(RenderType type) {
            return models.stream().filter(m -> m.type() == type).toList();
        }

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            // The renderer is kept rather than run at once, so vertices() can replay it later for
            // any render type.
            geometry.add(new Geo(renderType, renderer));
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                int lightCoords, int overlayCoords, int tintColor, int outlineColor) {
            // Keeps the model itself, so a test can walk its parts and pose it after the frame.
            models.add(new ModelCall(renderType, tintColor, model));
        }

        @Override
        public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                int overlayCoords, int tintColor) {
            parts.add(new PartCall(renderType, tintColor));
        }

        @Override
        public void submitNameTag(PoseStack poseStack, Vec3 nameTagAttachment, int offsetY, Component name,
                boolean seeThrough, int lightCoords, double distanceToCameraSq, CameraRenderState camera) {
            nameTags++;
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
            textBackgrounds.add(backgroundColor);
        }
    }
}
