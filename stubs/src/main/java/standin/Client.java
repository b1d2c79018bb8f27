// Part of the host stand-in (not host API): the client's loop — ticks, frames and input delivered to the open screen.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Client {
    private static final Minecraft MC = Minecraft.getInstance();
    private static int mouseX, mouseY;
    private static CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private static CommandSourceStack source;

    private Client() {}

    /** The client joins as the server player's profile; both sides share its inventory. */
    public static void join(ServerPlayer serverPlayer, Map<Identifier, RecipeHolder<?>> recipes) {
        LocalPlayer p = new LocalPlayer(new ClientLevel(), serverPlayer);
        MC.join(p, serverPlayer.level().getServer());
        Network.clientPlayer = () -> MC.player;
        NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(recipes));
        commands = new CommandDispatcher<>();
        source = new CommandSourceStack(serverPlayer);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    /** Runs a typed command line if it is a client command; false sends it on to the server. */
    public static boolean command(String line) {
        try {
            commands.execute(line.startsWith("/") ? line.substring(1) : line, source);
            return true;
        } catch (CommandSyntaxException e) {
            return false;
        }
    }

    public static void leave() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MC.gui.setScreen(null);
        MC.join(null, null);
    }

    /** One client tick: ClientTickEvent.Pre, the screen's tick, queued client work, ClientTickEvent.Post. */
    public static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen s = MC.gui.screen();
        if (s != null) s.tick();
        Network.runWork(Network.CLIENT_WORK);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Draws one frame: the world (players, first-person arm) and the HUD while in a world, then the open screen. */
    public static GuiGraphicsExtractor frame() {
        if (MC.level != null) MC.gameRenderer.renderLevel(MC.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(MC.getWindow().getGuiScaledWidth(), MC.getWindow().getGuiScaledHeight());
        if (MC.player != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        Screen s = MC.gui.screen();
        if (s != null) {
            s.extractRenderState(g, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, mouseX, mouseY));
        }
        return g;
    }

    /** The frame as text lines, then the open screen's visible widgets with bounds and labels. */
    public static List<String> print() {
        List<String> out = new ArrayList<>(frame().lines());
        Screen s = MC.gui.screen();
        out.add(0, "== " + (s == null ? "HUD" : s.getClass().getSimpleName()) + " " + MC.getWindow().getGuiScaledWidth() + "x" + MC.getWindow().getGuiScaledHeight());
        if (s != null) for (GuiEventListener c : s.children())
            if (c instanceof AbstractWidget w && w.visible)
                out.add(String.format("widget %d,%d %dx%d%s %s", w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.active ? "" : " (inactive)", w.describe()));
        return out;
    }

    /** A key press (scancode, SDL modifier bits): to the open screen, else counted by the key mappings. */
    public static void key(int code, int modifiers) {
        MC.modifiers = modifiers;
        Screen s = MC.gui.screen();
        if (s != null) s.keyPressed(new KeyEvent(code, code, modifiers));
        else if (code == 41 && MC.player != null) MC.gui.setScreen(new PauseScreen());
        else for (KeyMapping k : KeyMapping.ALL) if (k.getDefaultKey() == code) k.click();
        NeoForge.EVENT_BUS.post(new InputEvent.Key());
    }

    /** Presses the key of the mapping with this name; false when there is none. */
    public static boolean key(String mapping, int modifiers) {
        for (KeyMapping k : KeyMapping.ALL) if (k.getName().equals(mapping)) { key(k.getDefaultKey(), modifiers); return true; }
        return false;
    }

    public static void type(String text) {
        Screen s = MC.gui.screen();
        if (s != null) text.codePoints().forEach(cp -> s.charTyped(new CharacterEvent(cp)));
    }

    /** A click (press and release) at a GUI position; the position stays the mouse position. */
    public static void click(int x, int y, int button) {
        mouseX = x;
        mouseY = y;
        Screen s = MC.gui.screen();
        if (s == null) return;
        frame(); // the host draws a frame with the mouse there before the press, as every frame
        MouseButtonEvent e = new MouseButtonEvent(x, y, button);
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(s, x, y, button)).isCanceled()) s.mouseClicked(e, false);
        if (MC.gui.screen() == s && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(s, x, y, button)).isCanceled())
            s.mouseReleased(e);
    }
}
