// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.ChatVisiblity;

/** The client's settings: option values, key mappings and a few plain flags; saved to options.txt. */
public class Options {
    private final Minecraft minecraft;
    private final File optionsFile;
    private final List<OptionInstance<?>> all = new ArrayList<>();
    private final Map<SoundSource, OptionInstance<Double>> soundSources = new HashMap<>();

    // ---- option values ----
    private final OptionInstance<Integer> fov = opt("options.fov", 70);
    private final OptionInstance<Integer> renderDistance = opt("options.renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = opt("options.simulationDistance", 12);
    private final OptionInstance<Integer> framerateLimit = opt("options.framerateLimit", 120);
    private final OptionInstance<Integer> guiScale = opt("options.guiScale", 0);
    private final OptionInstance<Integer> biomeBlendRadius = opt("options.biomeBlendRadius", 2);
    private final OptionInstance<Integer> weatherRadius = opt("options.weatherRadius", 10);
    private final OptionInstance<Integer> menuBackgroundBlurriness = opt("options.accessibility.menu_background_blurriness", 5);
    private final OptionInstance<Double> entityDistanceScaling = opt("options.entityDistanceScaling", 1.0);
    private final OptionInstance<Double> gamma = opt("options.gamma", 0.5);
    private final OptionInstance<Double> screenEffectScale = opt("options.screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = opt("options.fovEffectScale", 1.0);
    private final OptionInstance<Double> damageTiltStrength = opt("options.damageTiltStrength", 1.0);
    private final OptionInstance<Double> glintStrength = opt("options.glintStrength", 0.75);
    private final OptionInstance<Double> chunkSectionFadeInTime = opt("options.chunkFade", 0.75);
    private final OptionInstance<Double> chatScale = opt("options.chat.scale", 1.0);
    private final OptionInstance<Double> chatWidth = opt("options.chat.width", 1.0);
    private final OptionInstance<Double> chatHeightFocused = opt("options.chat.height.focused", 1.0);
    private final OptionInstance<Double> textBackgroundOpacity = opt("options.accessibility.text_background_opacity", 0.5);
    private final OptionInstance<Boolean> toggleCrouch = opt("options.key.toggleSneak", false);
    private final OptionInstance<Boolean> toggleSprint = opt("options.key.toggleSprint", false);
    private final OptionInstance<Boolean> toggleAttack = opt("options.key.toggleAttack", false);
    private final OptionInstance<Boolean> toggleUse = opt("options.key.toggleUse", false);
    private final OptionInstance<Boolean> autoJump = opt("options.autoJump", false);
    private final OptionInstance<Boolean> rawMouseInput = opt("options.rawMouseInput", true);
    private final OptionInstance<Boolean> discreteMouseScroll = opt("options.discrete_mouse_scroll", false);
    private final OptionInstance<Boolean> highContrastBlockOutline = opt("options.accessibility.high_contrast_block_outline", false);
    private final OptionInstance<Boolean> bobView = opt("options.viewBobbing", true);
    private final OptionInstance<Boolean> entityShadows = opt("options.entityShadows", true);
    private final OptionInstance<Boolean> vignette = opt("options.vignette", true);
    private final OptionInstance<Boolean> ambientOcclusion = opt("options.ao", true);
    private final OptionInstance<Boolean> cutoutLeaves = opt("options.cutoutLeaves", true);
    private final OptionInstance<Boolean> improvedTransparency = opt("options.improvedTransparency", false);
    private final OptionInstance<Boolean> hideLightningFlash = opt("options.hideLightningFlashes", false);
    private final OptionInstance<Boolean> showSubtitles = opt("options.showSubtitles", false);
    private final OptionInstance<Boolean> reducedDebugInfo = opt("options.reducedDebugInfo", false);
    private final OptionInstance<Boolean> touchscreen = opt("options.touchscreen", false);
    private final OptionInstance<Boolean> fullscreen = opt("options.fullscreen", false);
    private final OptionInstance<Boolean> enableVsync = opt("options.vsync", true);
    private final OptionInstance<CloudStatus> cloudStatus = opt("options.renderClouds", CloudStatus.FANCY);
    private final OptionInstance<ParticleStatus> particles = opt("options.particles", ParticleStatus.ALL);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = opt("options.attackIndicator", AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<NarratorStatus> narrator = opt("options.narrator", NarratorStatus.OFF);
    private final OptionInstance<ChatVisiblity> chatVisibility = opt("options.chat.visibility", ChatVisiblity.FULL);

    // ---- plain flags ----
    public boolean hideGui;
    public boolean smoothCamera;
    public boolean pauseOnLostFocus = true;
    public boolean backgroundForChatOnly = true;
    public final List<String> resourcePacks = new ArrayList<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    // ---- key mappings ----
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new ToggleKeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT,
            KeyMapping.Category.MOVEMENT, () -> toggleCrouch.get());
    public final KeyMapping keySprint = new ToggleKeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL,
            KeyMapping.Category.MOVEMENT, () -> toggleSprint.get());
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", GLFW.GLFW_KEY_F2, KeyMapping.Category.MISC);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, KeyMapping.Category.MISC);
    /** All mappings shown in the controls screen; mods append theirs. */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift,
            keySprint, keyDrop, keyInventory, keySwapOffhand, keyChat, keyPlayerList, keyScreenshot,
            keyTogglePerspective};

    /**
     * Nothing is read from options.txt here, so every option keeps the default shown above; the
     * game's constructor loads the saved values.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        this.minecraft = minecraft;
        this.optionsFile = new File(gameDirectory, "options.txt");
        // mod mappings registered before the options existed (Fabric API appends these in the game)
        List<KeyMapping> modded = KeyMappingHelper.getModdedKeyMappings();
        if (!modded.isEmpty()) {
            KeyMapping[] withModded = Arrays.copyOf(keyMappings, keyMappings.length + modded.size());
            for (int i = 0; i < modded.size(); i++) withModded[keyMappings.length + i] = modded.get(i);
            keyMappings = withModded;
        }
    }

    private <T> OptionInstance<T> opt(String caption, T initial) {
        OptionInstance<T> o = new OptionInstance<>(caption, initial);
        all.add(o);
        return o;
    }

    // ---- accessors ----
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
    public OptionInstance<Double> damageTiltStrength() { return damageTiltStrength; }
    public OptionInstance<Double> glintStrength() { return glintStrength; }
    public OptionInstance<Double> chunkSectionFadeInTime() { return chunkSectionFadeInTime; }
    public OptionInstance<Double> chatScale() { return chatScale; }
    public OptionInstance<Double> chatWidth() { return chatWidth; }
    public OptionInstance<Double> chatHeightFocused() { return chatHeightFocused; }
    public OptionInstance<Boolean> toggleCrouch() { return toggleCrouch; }
    public OptionInstance<Boolean> toggleSprint() { return toggleSprint; }
    public OptionInstance<Boolean> toggleAttack() { return toggleAttack; }
    public OptionInstance<Boolean> toggleUse() { return toggleUse; }
    public OptionInstance<Boolean> autoJump() { return autoJump; }
    public OptionInstance<Boolean> rawMouseInput() { return rawMouseInput; }
    public OptionInstance<Boolean> discreteMouseScroll() { return discreteMouseScroll; }
    public OptionInstance<Boolean> highContrastBlockOutline() { return highContrastBlockOutline; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Boolean> vignette() { return vignette; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }
    public OptionInstance<Boolean> showSubtitles() { return showSubtitles; }
    public OptionInstance<Boolean> reducedDebugInfo() { return reducedDebugInfo; }
    public OptionInstance<Boolean> touchscreen() { return touchscreen; }
    public OptionInstance<Boolean> fullscreen() { return fullscreen; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<AttackIndicatorStatus> attackIndicator() { return attackIndicator; }
    public OptionInstance<NarratorStatus> narrator() { return narrator; }
    public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }

    /**
     * The option for a source is made on first request and only from then on written by save; the
     * game makes one for every source up front.
     */
    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSources.computeIfAbsent(source, s -> opt("soundCategory." + s.name().toLowerCase(Locale.ROOT), 1.0));
    }

    public float getSoundSourceVolume(SoundSource source) {
        return getSoundSourceOptionInstance(source).get().floatValue();
    }

    /**
     * This stub always gives the player's own setting, while the game caps it by the distance a
     * server sent, when there is one.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }

    // ---- text background ----

    public float getBackgroundOpacity(float chatOpacity) {
        return backgroundForChatOnly ? chatOpacity : textBackgroundOpacity.get().floatValue();
    }

    public int getBackgroundColor(float chatOpacity) {
        return (int) (getBackgroundOpacity(chatOpacity) * 255.0f) << 24;
    }

    public int getBackgroundColor(int chatColor) {
        return backgroundForChatOnly ? chatColor : (int) (textBackgroundOpacity.get() * 255.0) << 24;
    }

    // ---- packs / saving ----

    /** Takes the selected packs of the repository, saves and reloads the resources. */
    public void updateResourcePacks(PackRepository repository) {
        // This stub keeps every selected pack and always reloads, while the game leaves out
        // fixed-position packs and reloads only when the list changed.
        resourcePacks.clear();
        resourcePacks.addAll(repository.getSelectedIds());
        save();
        minecraft.reloadResourcePacks();
    }

    /** Writes "name:value" lines for every option and key mapping to options.txt. */
    public void save() {
        // Lines here are keyed by the caption, while the game's options.txt uses its own option
        // names and also writes a version line.
        StringBuilder out = new StringBuilder();
        for (OptionInstance<?> o : all) {
            Object v = o.get();
            out.append(o.getCaption()).append(':').append(v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : v).append('\n');
        }
        out.append("hideGui:").append(hideGui).append('\n');
        out.append("pauseOnLostFocus:").append(pauseOnLostFocus).append('\n');
        out.append("resourcePacks:").append(resourcePacks).append('\n');
        for (KeyMapping k : keyMappings) out.append("key_").append(k.getName()).append(':').append(k.saveString()).append('\n');
        try {
            File dir = optionsFile.getParentFile();
            if (dir != null) dir.mkdirs();
            Files.writeString(optionsFile.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // the game only logs a failed save
        }
    }
}
