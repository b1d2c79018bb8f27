/*
 * Ties server lifecycle events to item valuation, roulette, pending rewards and mail, and adds an
 * op-only CSV price export. On start, the server's recipes and registry access go to ItemValues
 * and the catalog is written. On stopping, roulette stakes are taken and pending rewards flushed
 * while the server is still running, mail is saved and the PvP duel state is cleared. Mail is
 * cleared only after the server has fully stopped, so the save always comes before the clear.
 */
package com.telmelio.telmelio.common.event;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.data.DuelPvpServer;
import com.telmelio.telmelio.common.data.MailServer;
import com.telmelio.telmelio.common.value.ItemValues;

import java.util.ArrayList;
import java.util.Collections;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "telmelio")
public class PriceEvents {

    // Hand the server's recipes to the item valuation once the server has started.
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // Registry access is passed along with the recipe manager because both are read from the
        // running server, which is why this waits for the started event.
        ItemValues.setRecipes(e.getServer().getRecipeManager(), e.getServer().registryAccess());
        GameplayConfig.writeCatalog();
    }

    // Settle live roulette stakes and pending rewards, and save mail, before the server stops.
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        com.telmelio.telmelio.common.data.RouletteServer.takeAll(e.getServer());
        com.telmelio.telmelio.common.data.PendingRewards.flushAll(e.getServer());
        MailServer.saveAll(e.getServer());
        DuelPvpServer.clear();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // This runs after onStopping has already saved mail.
        MailServer.clear(e.getServer());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("chegoprices")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(ctx -> {
                    // The CSV has one row per registered item, with the columns named in this
                    // header.
                    StringBuilder sb = new StringBuilder("id,unit_value,tier,sell_price_each\n");
                    ArrayList<Identifier> ids = new ArrayList<>(BuiltInRegistries.ITEM.keySet());
                    // Rows are sorted by identifier so repeated exports list items in the same
                    // order and can be compared line by line.
                    Collections.sort(ids);
                    for (Identifier id : ids) {
                        Item item = BuiltInRegistries.ITEM.getValue(id);
                        double u = ItemValues.unitValue(item);
                        // The unit value is written with Double's default text, while the sell
                        // price uses Locale.ROOT with two decimals, so a value of 1.234 becomes
                        // "1.23" and never uses a comma separator that would split the CSV field.
                        sb.append(id).append(',').append(u).append(',')
                                .append(ItemValues.tier(u)).append(',')
                                .append(String.format(java.util.Locale.ROOT, "%.2f", u * ItemValues.SELL_RATE)).append('\n');
                    }
                    try {
                        // The file goes in the game directory, and Files.writeString with no
                        // options creates it or truncates it, so each export replaces the last
                        // one.
                        java.nio.file.Path out = FMLPaths.GAMEDIR.get().resolve("telmelio_prices.csv");
                        java.nio.file.Files.writeString(out, sb.toString());
                        ctx.getSource().sendSuccess(() -> Component.literal("Saved " + ids.size() + " prices to " + out), false);
                    } catch (java.io.IOException ex) {
                        // A failed write reports its message, but the command still returns 1.
                        ctx.getSource().sendFailure(Component.literal("Write failed: " + ex.getMessage()));
                    }
                    return 1;
                }));
    }
}
