/*
 * Handles the /comfy command and its tab completion. onCommand matches the first argument without
 * regard to case and sends it to the dart scoreboard, to the admin-only give or reload, or to the
 * help text for anything else. It always returns true, so the server never prints its own usage
 * line. give and reload check the admin permission first, and admin sends the refusal message
 * itself. Every reply goes through say, which adds the pink prefix and translates & colour codes.
 * Tab completion offers the same words, filtered by the argument being typed, and only admins are
 * shown give, reload and the give arguments.
 */
package com.syvilix.comfycourtesy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** /comfy - dart scores for everyone, give and reload for admins. */
final class ComfyCommand implements CommandExecutor, TabCompleter {

    private final ComfyPlugin plugin;

    ComfyCommand(ComfyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }

        // Locale.ROOT keeps lower-casing the same under any server default locale; an unknown
        // subcommand falls through to help.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "darts" -> scoreboard(sender);
            case "give" -> {
                // A sender without the admin permission gets only the refusal message from admin,
                // and nothing is given or reloaded.
                if (!admin(sender)) return true;
                give(sender, args);
            }
            case "reload" -> {
                if (!admin(sender)) return true;
                plugin.reloadAll();
                say(sender, "&aReloaded the config.");
            }
            default -> help(sender);
        }
        return true;
    }

    private void help(CommandSender sender) {
        say(sender, "&dComfy Courtesy");
        say(sender, "&7/comfy darts &8- the best dart scores");
        // The admin lines are shown only to senders who could run them.
        if (sender.hasPermission(ComfyPlugin.ADMIN_PERMISSION)) {
            say(sender, "&7/comfy give <heater|shower|darts> [player] [amount]");
            say(sender, "&7/comfy reload");
        }
    }

    private void scoreboard(CommandSender sender) {
        List<DartsManager.Score> top = plugin.darts().top(5);
        // With no scores at all, one message is sent instead of an empty table.
        if (top.isEmpty()) {
            say(sender, "&7Nobody has finished a round of darts yet.");
            return;
        }
        say(sender, "&dBest dart rounds");
        int place = 1;
        for (DartsManager.Score score : top) {
            say(sender, "&e" + place + ". &f" + score.name() + " &7- &e" + score.best());
            place++;
        }
        // A console sender sees only the table; a player also sees their own best, but only when
        // bestOf returns more than zero.
        if (sender instanceof Player player) {
            int mine = plugin.darts().bestOf(player.getUniqueId());
            if (mine > 0) say(sender, "&7Your best: &e" + mine);
        }
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 2) {
            say(sender, "&7Usage: /comfy give <heater|shower|darts> [player] [amount]");
            return;
        }

        String what = args[1].toLowerCase(Locale.ROOT);

        // The target is the named online player, otherwise the sender if they are a player; a
        // console that names nobody is refused. getPlayerExact needs the whole name, not a prefix.
        Player target;
        if (args.length >= 3) {
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                say(sender, "&cThere's no player called " + args[2] + " online.");
                return;
            }
        } else if (sender instanceof Player self) {
            target = self;
        } else {
            say(sender, "&cName a player to give it to.");
            return;
        }

        int amount = 1;
        if (args.length >= 4) {
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                say(sender, "&c'" + args[3] + "' is not a number.");
                return;
            }
        }
        // Amounts are clamped to 1..64, so 0 or -5 gives one item and 100 gives 64; make clamps
        // the same way, so the number in the reply matches the stack handed out.
        amount = Math.max(1, Math.min(64, amount));

        ItemStack stack;
        String name;
        // Each item takes two spellings; the default branch returns before anything is given.
        switch (what) {
            case "heater", "spa_heater" -> {
                stack = plugin.items().heater(amount);
                name = "Spa Heater";
            }
            case "shower", "shower_head" -> {
                stack = plugin.items().showerHead(amount);
                name = "Shower Head";
            }
            case "darts", "dart" -> {
                stack = plugin.items().darts(amount);
                name = "Darts";
            }
            default -> {
                say(sender, "&cI don't know '" + args[1] + "'. Try heater, shower or darts.");
                return;
            }
        }

        // addItem returns whatever did not fit, and those stacks are dropped at the target's feet,
        // so a full inventory loses nothing.
        Map<Integer, ItemStack> leftover = target.getInventory().addItem(stack);
        for (ItemStack spill : leftover.values()) {
            target.getWorld().dropItem(target.getLocation(), spill);
        }
        say(sender, "&aGave " + amount + " " + name + " to " + target.getName() + ".");
    }

    private boolean admin(CommandSender sender) {
        if (sender.hasPermission(ComfyPlugin.ADMIN_PERMISSION)) return true;
        say(sender, "&cYou are not allowed to do that.");
        return false;
    }

    private static void say(CommandSender sender, String message) {
        sender.sendMessage(ComfyPlugin.c("&d[Comfy] &r") + ComfyPlugin.c(message));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The admin check decides which words are offered at all; a non-admin typing give gets no
        // further suggestions.
        boolean admin = sender.hasPermission(ComfyPlugin.ADMIN_PERMISSION);
        List<String> options = new ArrayList<>();

        if (args.length == 1) {
            options.add("darts");
            options.add("help");
            if (admin) {
                options.add("give");
                options.add("reload");
            }
        } else if (admin && args[0].equalsIgnoreCase("give")) {
            if (args.length == 2) {
                options.add("heater");
                options.add("shower");
                options.add("darts");
            } else if (args.length == 3) {
                for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            } else if (args.length == 4) {
                options.add("1");
                options.add("16");
                options.add("64");
            }
        }

        // The last argument is the word being typed, and only options starting with it, ignoring
        // case, are kept; for example "re" leaves reload for an admin and nothing for anyone else.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) out.add(option);
        }
        return out;
    }
}
