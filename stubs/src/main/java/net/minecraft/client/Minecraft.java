// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Services;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

/**
 * The client: holds the world, player, open screen, options, input handlers and the managers the
 * mod asks for. The host creates it (which makes it the instance), fills in the parts it has, and
 * drives it with runTick().
 */
public class Minecraft {
    private static Minecraft instance;

    // ---- what the mod reads directly ----
    public final File gameDirectory;
    public final Options options;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public Font font;
    public Gui gui;
    public MultiPlayerGameMode gameMode;
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    // ---- behind getters ----
    private final Window window;
    private final User user;
    private final Thread gameThread;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final FramerateLimitTracker framerateLimitTracker;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Entity cameraEntity;
    private Overlay overlay;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private boolean windowActive = true;
    private volatile boolean running = true;
    private int fps;
    private int frames;
    private long fpsStart = System.currentTimeMillis();
    private RenderTarget mainRenderTarget;
    private TextureManager textureManager;
    private SoundManager soundManager;
    private MusicManager musicManager;
    private ToastManager toastManager;
    private ResourceManager resourceManager;
    private PackRepository resourcePackRepository;
    private ShaderManager shaderManager;
    private BlockColors blockColors;
    private EntityRenderDispatcher entityRenderDispatcher;
    private SkinManager skinManager;
    private LanguageManager languageManager;
    private ModelManager modelManager;
    private ReportingContext reportingContext;
    private Services services;

    public Minecraft(File gameDirectory, Window window, User user) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.user = user;
        this.gameThread = Thread.currentThread();
        this.options = new Options(this, gameDirectory);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.framerateLimitTracker = new FramerateLimitTracker(options.framerateLimit().get());
        window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
    }

    public static Minecraft getInstance() { return instance; }

    /** Name tags are drawn unless the GUI is hidden (F1). */
    public static boolean renderNames() { return !instance.options.hideGui; }

    // ---- the loop ----

    /** One frame: queued tasks, mouse movement, then (when advancing) one game tick; the frames of each second give the fps. */
    public void runTick(boolean advanceGameTime) {
        runAllTasks();
        mouseHandler.handleAccumulatedMovement();
        if (advanceGameTime) tick();
        frames++;
        long now = System.currentTimeMillis();
        if (now - fpsStart >= 1000L) {
            fps = frames;
            frames = 0;
            fpsStart = now;
        }
    }

    /**
     * One game tick: what the crosshair points at, the open screen, the HUD, the game's keys (in a
     * world with no screen open), the level (unless paused); Fabric API's tick events around it.
     */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (level != null) gameRenderer.pick(1.0f);
        if (screen != null) {
            Screen s = screen;
            s.tick();
            ScreenEvents.afterTick(s).invoker().afterTick(s);
        }
        if (gui != null) gui.tick();
        if (player != null && screen == null) handleKeybinds();
        if (level != null && !isPaused()) level.tickEntities();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The presses of the game's own keys since the last tick: camera, drop, chat, attack, use. */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        while (options.keyDrop.consumeClick()) {
            // Control held throws the whole stack.
            boolean ctrl = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL)
                    || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL);
            // The game also swings the main hand after a successful drop; nothing follows it here.
            if (!player.isSpectator()) player.drop(ctrl);
        }
        while (options.keyChat.consumeClick()) setScreen(new ChatScreen("", false));
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
    }

    /** Attacks the entity aimed at, or starts digging the block aimed at. */
    private void startAttack() {
        // The game swings the arm on every attack, even when nothing is aimed at; here a miss does
        // nothing.
        if (hitResult instanceof EntityHitResult hit) {
            gameMode.attack(player, hit.getEntity());
        } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && !level.getBlockState(hit.getBlockPos()).isAir()) {
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        }
    }

    /** Each hand in turn uses its item on the block aimed at, then by itself, until one is taken. */
    private void startUseItem() {
        // Entities aimed at are never interacted with here, and no use delay or arm swing follows,
        // unlike the game.
        for (InteractionHand hand : InteractionHand.values()) {
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && gameMode.useItemOn(player, hand, hit) != InteractionResult.PASS) return;
            if (!player.getItemInHand(hand).isEmpty() && gameMode.useItem(player, hand) != InteractionResult.PASS) return;
        }
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    private void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    // ---- screens ----

    /** Closes the old screen and opens the new one at the window's GUI size; null over no world gives the title screen. */
    public void setScreen(Screen next) {
        // Unlike the game, a null screen is not turned into the death screen while the player is
        // dead.
        if (next == null && level == null) next = new TitleScreen();
        Screen old = screen;
        if (old != null && next != old) {
            old.removed();
            ScreenEvents.remove(old).invoker().onRemove(old);
        }
        screen = next;
        if (next != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            if (next != old) next.added();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    /** Opens the pause menu if no screen is open. */
    public void pauseGame(boolean pauseOnly) {
        // The game shows the full menu whenever the world is not an unpublished single-player one,
        // and pauses sounds; here the argument alone decides.
        if (screen == null) setScreen(new PauseScreen(!pauseOnly));
    }

    /** Only a single-player game pauses, and only under a pausing screen. */
    public boolean isPaused() {
        // Overlays and LAN publishing are not checked here; in the game a pausing overlay also
        // pauses, and a world opened to LAN never pauses.
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    public Overlay getOverlay() { return overlay; }

    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    /** Applies the GUI scale option to the window and lays the open screen out again. */
    public void resizeGui() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
        if (screen != null) screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * Always false here; the game returns its force-Unicode-font option.
     */
    public boolean isEnforceUnicode() { return false; }

    // ---- window ----

    public Window getWindow() { return window; }

    public void updateTitle() { window.setTitle(createTitle()); }

    private String createTitle() {
        // The game also adds its version, with an asterisk when modded, and names LAN and Realms
        // games; only two cases are told apart here.
        StringBuilder title = new StringBuilder("Minecraft");
        if (singleplayerServer != null) title.append(" - Singleplayer");
        else if (currentServer != null) title.append(" - Multiplayer (3rd-party Server)");
        return title.toString();
    }

    public boolean isWindowActive() { return windowActive; }

    public int getFps() { return fps; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public FramerateLimitTracker getFramerateLimitTracker() { return framerateLimitTracker; }

    // ---- account / world / server ----

    public User getUser() { return user; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public void setCurrentServer(ServerData server) { this.currentServer = server; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public boolean isLocalServer() { return singleplayerServer != null; }

    /**
     * These three always agree here; in the game isSingleplayer turns false once the world is
     * opened to LAN.
     */
    public boolean isSingleplayer() { return singleplayerServer != null; }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    public void disconnectWithSavingScreen() { disconnectFromWorld(Component.literal("Saving world")); }

    public void disconnectWithProgressScreen() { disconnectFromWorld(Component.literal("Disconnected")); }

    /** Leaves the world (Fabric API's DISCONNECT fires first, the chat is cleared) and goes back to the title screen. */
    public void disconnectFromWorld(Component reason) {
        // The reason is never shown here, and the integrated server is only dropped rather than
        // halted as the game does when leaving.
        if (connection != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        if (gui != null) gui.getChat().clearMessages(false);
        player = null;
        level = null;
        gameMode = null;
        hitResult = null;
        crosshairPickEntity = null;
        cameraEntity = null;
        connection = null;
        currentServer = null;
        singleplayerServer = null;
        setScreen(new TitleScreen());
    }

    // ---- resources ----

    public Path getResourcePackDirectory() { return gameDirectory.toPath().resolve("resourcepacks"); }

    /** Finds the packs again and reloads the resources (the shaders); done at once. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // The game reloads every resource asynchronously behind a loading overlay; here only the
        // packs and shaders, before returning an already completed future.
        resourcePackRepository.reload();
        shaderManager.reload(resourceManager);
        return CompletableFuture.completedFuture(null);
    }

    // ---- managers (the host sets the ones it has) ----

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public void setMainRenderTarget(RenderTarget target) { this.mainRenderTarget = target; }
    public TextureManager getTextureManager() { return textureManager; }
    public void setTextureManager(TextureManager manager) { this.textureManager = manager; }
    public SoundManager getSoundManager() { return soundManager; }
    public void setSoundManager(SoundManager manager) { this.soundManager = manager; }
    public MusicManager getMusicManager() { return musicManager; }
    public void setMusicManager(MusicManager manager) { this.musicManager = manager; }
    public ToastManager getToastManager() { return toastManager; }
    public void setToastManager(ToastManager manager) { this.toastManager = manager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager manager) { this.resourceManager = manager; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public void setResourcePackRepository(PackRepository repository) { this.resourcePackRepository = repository; }
    public ShaderManager getShaderManager() { return shaderManager; }
    public void setShaderManager(ShaderManager manager) { this.shaderManager = manager; }
    public BlockColors getBlockColors() { return blockColors; }
    public void setBlockColors(BlockColors colors) { this.blockColors = colors; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public void setEntityRenderDispatcher(EntityRenderDispatcher dispatcher) { this.entityRenderDispatcher = dispatcher; }
    public SkinManager getSkinManager() { return skinManager; }
    public void setSkinManager(SkinManager manager) { this.skinManager = manager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public void setLanguageManager(LanguageManager manager) { this.languageManager = manager; }
    public ModelManager getModelManager() { return modelManager; }
    public void setModelManager(ModelManager manager) { this.modelManager = manager; }
    public ReportingContext getReportingContext() { return reportingContext; }
    public void setReportingContext(ReportingContext context) { this.reportingContext = context; }
    public Services services() { return services; }
    public void setServices(Services services) { this.services = services; }
}
