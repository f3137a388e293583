/*
 * Exercises the comfy command from start-up to stop. Enabling writes the config, registers comfy
 * but no spa command and adds seven listeners. The tests then cover help lines that depend on
 * permission, give with its defaults, clamping and error messages, reload, the empty darts board
 * and tab completion. Lines starting with a player's name in brackets went to that player; lines
 * without one went to the console.
 */
package com.syvilix.comfycourtesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComfyCommandTest {

    @TempDir
    Path dir;

    @Test
    void startWritesConfigRegistersCommandAndListenersAndStopsCleanly() {
        // This test does not use try-with-resources because it stops the server itself and then
        // checks that every listener is gone.
        Running r = new Running(dir);
        assertTrue(Files.exists(dir.resolve("plugins/ComfyCourtesy/config.yml")));
        assertNotNull(r.plugin().getCommand("comfy"));
        assertNull(r.plugin().getCommand("spa"));
        // The plug-in registers seven listeners on enable, so adding or removing one changes this
        // count.
        assertEquals(7, r.server.listeners().size());
        List<String> out = r.run("stop");
        // Stopping prints only the disable line and unregisters every listener.
        assertEquals(List.of("[INFO] Disabling ComfyCourtesy"), out);
        assertTrue(r.server.listeners().isEmpty());
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        try (Running r = new Running(dir)) {
            // The op word makes Alex an admin; Bob joins without it.
            r.run("join Alex op", "join Bob");
            // Alex, an admin, sees four help lines, while Bob sees two: the title and the darts
            // line.
            assertEquals(4, r.run("as Alex comfy help").size());
            List<String> bob = r.run("as Bob comfy");
            assertEquals(List.of("[Bob] [Comfy] Comfy Courtesy", "[Bob] [Comfy] /comfy darts - the best dart scores"), bob);
            // The console counts as an admin too, and its fourth help line is the reload entry.
            assertEquals("[Comfy] /comfy reload", r.run("comfy").get(3));
        }
    }

    @Test
    void giveHandsOutItemsAndReportsEachError() {
        try (Running r = new Running(dir)) {
            r.run("join Alex op", "join Bob");
            // The console gives two heaters, which land in slot 0 as one blast furnace stack
            // carrying the heater tag, display name and four lore lines.
            assertEquals(List.of("[Comfy] Gave 2 Spa Heater to Alex."), r.run("comfy give heater Alex 2"));
            ItemStack heater = r.player("Alex").getInventory().getItem(0);
            assertEquals(Material.BLAST_FURNACE, heater.getType());
            assertEquals(2, heater.getAmount());
            assertEquals(ComfyItems.HEATER, r.plugin().items().typeOf(heater));
            assertEquals("§6§lSpa Heater", heater.getItemMeta().getDisplayName());
            assertEquals(4, heater.getItemMeta().getLore().size());

            // An amount of 200 becomes 64 and -5 becomes 1, so amounts are clamped to 1 to 64;
            // shower_head and dart are accepted for shower and darts.
            assertEquals(List.of("[Alex] [Comfy] Gave 64 Shower Head to Alex."), r.run("as Alex comfy give shower_head Alex 200"));
            assertEquals(List.of("[Alex] [Comfy] Gave 1 Darts to Bob."), r.run("as Alex comfy give dart Bob -5"));
            assertEquals(ComfyItems.DARTS, r.plugin().items().typeOf(r.player("Bob").getInventory().getItem(0)));
            // Each bad call prints exactly one line: no permission, no type given, an unknown
            // type, a player who is offline, a non-numeric amount, and a console give that names
            // no player.
            assertEquals(List.of(
                    "[Bob] [Comfy] You are not allowed to do that.",
                    "[Alex] [Comfy] Usage: /comfy give <heater|shower|darts> [player] [amount]",
                    "[Alex] [Comfy] I don't know 'lamp'. Try heater, shower or darts.",
                    "[Alex] [Comfy] There's no player called Carl online.",
                    "[Alex] [Comfy] 'x' is not a number.",
                    "[Comfy] Name a player to give it to."),
                    r.run("as Bob comfy give heater", "as Alex comfy give", "as Alex comfy give lamp",
                            "as Alex comfy give heater Carl", "as Alex comfy give heater Bob x", "comfy give heater"));

            Player bob = r.player("Bob");
            // All 36 storage slots are filled with full stacks of stone, so the three heaters
            // cannot fit and drop into the world as one stack of three.
            for (int slot = 0; slot < 36; slot++) bob.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
            r.run("comfy give heater Bob 3");
            Item dropped = r.world().getEntitiesByClass(Item.class).get(0);
            assertEquals(3, dropped.getItemStack().getAmount());
            assertEquals(ComfyItems.HEATER, r.plugin().items().typeOf(dropped.getItemStack()));
        }
    }

    @Test
    void reloadRereadsTheConfigForAdminsOnly() throws Exception {
        try (Running r = new Running(dir)) {
            r.run("join Bob");
            Path config = dir.resolve("plugins/ComfyCourtesy/config.yml");
            // The file is changed on disk before either reload, so the refused reload by Bob must
            // leave the old round size of 3 in place.
            Files.writeString(config, Files.readString(config).replace("round-size: 3", "round-size: 5"));
            assertEquals(List.of("[Bob] [Comfy] You are not allowed to do that."), r.run("as Bob comfy reload"));
            assertEquals(3, r.plugin().settings().dartRoundSize);
            assertEquals(List.of("[Comfy] Reloaded the config."), r.run("comfy reload"));
            assertEquals(5, r.plugin().settings().dartRoundSize);
        }
    }

    @Test
    void dartsBoardSaysWhenNobodyHasPlayed() {
        try (Running r = new Running(dir)) {
            r.run("join Bob");
            assertEquals(List.of("[Bob] [Comfy] Nobody has finished a round of darts yet."), r.run("as Bob comfy darts"));
        }
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        try (Running r = new Running(dir)) {
            r.run("join Alex op", "join Bob");
            // Completion offers only the subcommands the sender may use; give offers Bob nothing,
            // and the typed H still matches heater.
            assertEquals(List.of("darts, help, give, reload"), r.run("tab Alex comfy "));
            assertEquals(List.of("darts, help"), r.run("tab Bob comfy "));
            assertEquals(List.of(""), r.run("tab Bob comfy give "));
            assertEquals(List.of("heater"), r.run("tab Alex comfy give H"));
            assertEquals(List.of("Alex, Bob"), r.run("tab Alex comfy give heater "));
            // For the amount argument, only the suggestions that start with the typed 1 are kept:
            // 1 and 16.
            assertEquals(List.of("1, 16"), r.run("tab Alex comfy give heater Bob 1"));
            // Matching is by prefix, so darts, which contains an r but does not start with one, is
            // left out.
            assertFalse(r.run("tab Alex comfy r").get(0).contains("darts"));
        }
    }
}
