// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import standin.Host;
import standin.Network;

/** The client: one per JVM, driven by standin.Client. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final File gameDirectory = Host.runDir().toFile();
    /** SDL modifier bits of the last key event (Shift 3, Ctrl 0xC0). */
    public int modifiers;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ClientPacketListener connection;

    private Minecraft() { window.setGuiScale(window.calculateScale(options.guiScale().get(), false)); }

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    /**
     * The partial tick is always 0 in this stub, unlike the game, where it is the fraction of the
     * current tick that has elapsed.
     */
    public DeltaTracker getDeltaTracker() { return runsNormally -> 0f; }
    public ClientPacketListener getConnection() { return connection; }
    /**
     * This is fixed at true in this stub, unlike the game, where it holds only while an integrated
     * server runs.
     */
    public boolean hasSingleplayerServer() { return true; }
    public boolean isEnforceUnicode() { return false; }
    /**
     * This is fixed at 60, unlike the game, which reports the measured frame rate.
     */
    public int getFps() { return 60; }
    public boolean hasShiftDown() { return (modifiers & 3) != 0; }
    public boolean hasControlDown() { return (modifiers & 0xC0) != 0; }

    /** Runs the task on the client's next tick. */
    public void execute(Runnable task) { synchronized (Network.CLIENT_WORK) { Network.CLIENT_WORK.add(task); } }

    /** Text input has no platform side here. */
    public void onTextInputFocusChange(Screen screen, boolean wanted) {}

    /** Joins the server's world as the given player (null leaves it). */
    public void join(LocalPlayer player, MinecraftServer server) {
        this.player = player;
        level = player == null ? null : (ClientLevel) player.level();
        connection = player == null ? null : new ClientPacketListener(server);
        gameMode = player == null ? null : new MultiPlayerGameMode();
    }

    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final ResourceManager resourceManager = new ResourceManager();

    public ResourceManager getResourceManager() { return resourceManager; }
    /** The integrated server keeps running while screens are open. */
    public boolean isPaused() { return false; }
}
