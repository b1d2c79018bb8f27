// Stand-in for the Minecraft/NeoForge host API (see README.md): the game's start class. It boots the host, loads
// the mod, starts the integrated server, logs the player in, then plays one action per line from stdin.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import standin.Client;
import standin.Game;

public final class Main {
    private Main() {}

    /**
     * args are ignored. The game's Main parses its launch options from them and opens the game
     * window.
     */
    public static void main(String[] args) throws IOException {
        Game.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                act(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        Game.stop();
    }

    /** One action, then one host tick so what it sent is answered. */
    private static void act(String line) {
        String[] a = line.split(" ");
        Inventory inv = Game.server().player() == null ? null : Game.server().player().getInventory();
        switch (a[0]) {
            case "tick" -> {
                for (int i = Integer.parseInt(a[1]); i > 1; i--) Game.tick();
            }
            case "key" -> {
                int mods = a.length > 2 ? Integer.decode(a[2]) : 0;
                if (a[1].matches("\\d+")) Client.key(Integer.parseInt(a[1]), mods);
                else if (!Client.key(a[1], mods)) System.out.println("! no key mapping " + a[1]);
            }
            case "type" -> Client.type(line.substring(5));
            case "click" -> Client.click(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1);
            case "screen" -> Client.print().forEach(System.out::println);
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(a[1])).orElseThrow(() -> new IllegalArgumentException("unknown item " + a[1]));
                for (int n = a.length > 2 ? Integer.parseInt(a[2]) : 1; n > 0; ) {
                    int k = Math.min(n, item.getDefaultMaxStackSize());
                    if (!inv.add(new ItemStack(item, k))) break;
                    n -= k;
                }
            }
            case "hold" -> inv.setSelectedSlot(Integer.parseInt(a[1]));
            case "kill" -> {
                ServerPlayer p = Game.server().player();
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(new Zombie(p.level()), new DamageSource(DamageTypes.PLAYER_ATTACK, p, p)));
            }
            case "mine" -> NeoForge.EVENT_BUS.post(new BreakBlockEvent(Game.server().player(), Game.server().player().blockPosition()));
            case "jump" -> NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(Game.server().player()));
            case "walk" -> {
                ServerPlayer p = Game.server().player();
                for (int i = Integer.parseInt(a[1]) * 4; i > 1; i--) {
                    p.setPos(p.getX() + 0.25, p.getY(), p.getZ());
                    Game.tick();
                }
                p.setPos(p.getX() + 0.25, p.getY(), p.getZ());
            }
            case "inv" -> {
                for (int i = 0; i < inv.getContainerSize(); i++)
                    if (!inv.getItem(i).isEmpty()) System.out.println("slot " + i + (i == inv.getSelectedSlot() ? "*" : "") + ": " + inv.getItem(i));
            }
            case "relog" -> {
                Game.leave();
                Game.join();
            }
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("unknown action " + a[0]);
                Game.command(line);
            }
        }
        Game.tick();
    }
}
