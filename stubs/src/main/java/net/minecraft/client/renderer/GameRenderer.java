// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

/** Draws each frame: holds the camera, the per-frame render state and the cross-frame resource pool. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final CrossFrameResourcePool resourcePool = new CrossFrameResourcePool();
    private GuiRenderState guiRenderState = new GuiRenderState();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }

    /** One frame: the level seen through the camera while a world is open, then the HUD and the open screen over it. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.getCameraEntity() != null) renderLevel(deltaTracker);
        Window window = mc.getWindow();
        int mouseX = (int) mc.mouseHandler.getScaledXPos(window), mouseY = (int) mc.mouseHandler.getScaledYPos(window);
        guiRenderState = new GuiRenderState();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc, guiRenderState, mouseX, mouseY);
        mc.gui.extractRenderState(graphics, deltaTracker);
        if (mc.screen != null) {
            graphics.nextStratum();
            mc.screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    /** What the last frame's GUI drew. */
    public GuiRenderState getGuiRenderState() {
        return guiRenderState;
    }

    /** Places the camera for the frame, then the level renderer's pass through it. */
    public void renderLevel(DeltaTracker deltaTracker) {
        mainCamera.update(deltaTracker);
        Minecraft.getInstance().levelRenderer.renderLevel(mainCamera, deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    /** What the crosshair points at, by the player's own raycast from the camera entity. */
    public void pick(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        if (camera == null || mc.player == null) return;
        mc.hitResult = mc.player.raycastHitResult(partialTick, camera);
        mc.crosshairPickEntity = mc.hitResult instanceof EntityHitResult hit ? hit.getEntity() : null;
    }

    /** Called when the window size changes; there are no size-dependent targets here. */
    public void resize(int width, int height) {
    }
}
