// Stand-in for a Minecraft server's console: starts the stand-in server with a plug-in jar and reads lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

public final class Console {

    private Console() {
    }

    /** java -jar bukkit-standin.jar PLUGIN.jar: the plug-in's data goes under ./plugins. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = args.length == 0 ? Console.class.getClassLoader()
                : new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        StandinServer server = new StandinServer(new File("."), loader, System.out::println);
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!run(server, line)) return;
        }
        server.disable();
    }

    /** Carries out one console line; false after stop. */
    public static boolean run(StandinServer server, String line) {
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return true;
        String[] w = line.trim().split("\\s+");
        World world = server.world();
        try {
            // Apart from stop and the default case, these words are not a real console's commands
            // but act out what players, blocks and the world would do. Where a name matches a game
            // command, as gamemode does, the argument order can differ: the player comes before
            // the mode.
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> server.quit(player(server, w[1]));
                case "as" -> server.command(player(server, w[1]), rest(line, 2));
                case "tab" -> server.print(String.join(", ", server.tab(player(server, w[1]), rest(line, 2))));
                case "tick" -> server.tick(Integer.parseInt(w[1]));
                case "look" -> look(server, w);
                case "reload" -> server.reload();
                case "stop" -> {
                    server.disable();
                    return false;
                }
                case "fill" -> fill(world, w);
                case "hold" -> {
                    Material m = material(w[2]);
                    player(server, w[1]).getInventory().setItemInMainHand(
                            new ItemStack(m, w.length > 3 ? Integer.parseInt(w[3]) : 1));
                }
                case "place" -> server.place(player(server, w[1]), block(world, w, 2));
                case "break" -> server.breakBlock(player(server, w[1]), block(world, w, 2));
                case "gamemode" -> player(server, w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "tp" -> player(server, w[1]).teleport(new Location(world, d(w[2]), d(w[3]), d(w[4]),
                        w.length > 5 ? (float) d(w[5]) : 0f, w.length > 6 ? (float) d(w[6]) : 0f));
                case "use" -> server.use(player(server, w[1]), w.length > 4 ? block(world, w, 2) : null);
                case "effect" -> player(server, w[1]).addPotionEffect(new PotionEffect(effect(w[2]),
                        Integer.parseInt(w[3]) * 20, w.length > 4 ? Integer.parseInt(w[4]) : 0));
                case "fire" -> player(server, w[1]).setFireTicks(Integer.parseInt(w[2]) * 20);
                case "sneak" -> server.sneak(player(server, w[1]));
                case "damage" -> server.damage(player(server, w[1]), d(w[2]));
                case "ride" -> server.ride(player(server, w[1]));
                case "perm" -> player(server, w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
                case "craft" -> craft(server, w);
                case "explode" -> server.explode(block(world, w, 1).getLocation(), d(w[4]),
                        w.length > 5 && w[5].equals("block"));
                case "change" -> server.entityChange(block(world, w, 1), material(w[4]));
                case "put" -> world.inventoryAt(i(w[1]), i(w[2]), i(w[3])).addItem(
                        new ItemStack(material(w[4]), w.length > 5 ? Integer.parseInt(w[5]) : 1));
                case "hopper" -> server.print(server.moveItem(block(world, w, 1), block(world, w, 4))
                        ? "moved" : "did not move");
                case "pickup" -> server.print(server.pickup(block(world, w, 1)) ? "picked up" : "did not pick up");
                case "unload", "load" -> server.setChunkLoaded(i(w[1]), i(w[2]), w[0].equals("load"));
                default -> server.command(server.console, line);
            }
        } catch (RuntimeException e) {
            server.print("Cannot do that: " + e.getMessage());
        }
        return true;
    }

    private static String rest(String line, int words) {
        String[] split = line.split("\\s+", words + 1);
        return split.length > words ? split[words] : "";
    }

    private static Player player(StandinServer server, String name) {
        Player p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static Block block(World world, String[] w, int at) {
        return world.getBlockAt(i(w[at]), i(w[at + 1]), i(w[at + 2]));
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }

    private static PotionEffectType effect(String name) {
        PotionEffectType type = PotionEffectType.byKey(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
        if (type == null) throw new IllegalArgumentException("no effect " + name);
        return type;
    }

    /** fill X1 Y1 Z1 X2 Y2 Z2 MATERIAL[facing=..,half=..], with no events, like the game's /fill. */
    private static void fill(World world, String[] w) {
        String spec = w[7];
        int bracket = spec.indexOf('[');
        BlockData data = BlockData.of(material(bracket < 0 ? spec : spec.substring(0, bracket)));
        // Only stairs take the bracketed facing and half here, and for any other block the
        // brackets are ignored, whereas the game's /fill applies or rejects every state given.
        if (bracket >= 0 && data instanceof Stairs stairs) {
            for (String state : spec.substring(bracket + 1, spec.length() - 1).split(",")) {
                String[] kv = state.split("=");
                String value = kv[1].toUpperCase(Locale.ROOT);
                if (kv[0].equals("facing")) stairs.setFacing(BlockFace.valueOf(value));
                if (kv[0].equals("half")) stairs.setHalf(Bisected.Half.valueOf(value));
            }
        }
        for (int x = Math.min(i(w[1]), i(w[4])); x <= Math.max(i(w[1]), i(w[4])); x++) {
            for (int y = Math.min(i(w[2]), i(w[5])); y <= Math.max(i(w[2]), i(w[5])); y++) {
                for (int z = Math.min(i(w[3]), i(w[6])); z <= Math.max(i(w[3]), i(w[6])); z++) {
                    world.getBlockAt(x, y, z).setBlockData(data);
                }
            }
        }
    }

    /** craft NAME ROW ROW ROW, each row three comma-separated materials or - for an empty cell. */
    private static void craft(StandinServer server, String[] w) {
        Material[][] grid = new Material[3][3];
        for (int r = 0; r < 3; r++) {
            String[] cells = w[2 + r].split(",");
            for (int c = 0; c < 3; c++) grid[r][c] = cells[c].equals("-") ? null : material(cells[c]);
        }
        ItemStack result = server.craft(player(server, w[1]), grid);
        server.print(result == null ? "No recipe matches that grid." : w[1] + " crafted " + result);
    }

    private static void look(StandinServer server, String[] w) {
        World world = server.world();
        if (w.length == 1) {
            for (Entity e : world.getEntities()) {
                String what = e instanceof Item item ? "item " + item.getItemStack()
                        : e instanceof Player p ? "player " + p.getName() : e.getType().name().toLowerCase(Locale.ROOT);
                server.print(what + " at " + e.getLocation() + tags(e.getPersistentDataContainer().getKeys())
                        + (e.getPassengers().isEmpty() ? "" : " carrying " + e.getPassengers().size()));
            }
        } else if (w.length == 2) {
            Player p = player(server, w[1]);
            server.print(p.getName() + " at " + p.getLocation() + " facing " + p.getLocation().getYaw() + " "
                    + p.getLocation().getPitch() + ", " + p.getGameMode().name().toLowerCase(Locale.ROOT)
                    + ", health " + p.getHealth() + (p.isOp() ? ", op" : "") + (p.isSneaking() ? ", sneaking" : "")
                    + (p.isInsideVehicle() ? ", riding " + p.getVehicle().getType().name().toLowerCase(Locale.ROOT) : "")
                    + (p.getFireTicks() > 0 ? ", burning" : ""));
            StringJoiner effects = new StringJoiner(", ", "effects: ", "");
            for (PotionEffect e : p.getActivePotionEffects()) {
                effects.add(e.getType() + " " + (e.getAmplifier() + 1) + " (" + e.getDuration() / 20 + "s)");
            }
            server.print(effects.toString());
            server.print(contents("inventory: ", p.getInventory()) + ", off hand " + p.getInventory().getItemInOffHand());
            server.print("recipes: " + p.getDiscoveredRecipes());
        } else {
            Block b = block(world, w, 1);
            server.print(b.getBlockData().getAsString() + tags(world.tileDataAt(b.getX(), b.getY(), b.getZ()).getKeys()));
            Inventory inv = world.inventoryAt(b.getX(), b.getY(), b.getZ());
            if (inv != null) server.print(contents("holds: ", inv));
        }
    }

    private static String tags(java.util.Set<NamespacedKey> keys) {
        return keys.isEmpty() ? "" : " " + keys;
    }

    private static String contents(String prefix, Inventory inv) {
        StringJoiner out = new StringJoiner(", ", prefix, "");
        for (int s = 0; s < inv.getSize(); s++) {
            if (inv.getItem(s) != null) out.add(s + ": " + inv.getItem(s));
        }
        return out.toString();
    }
}
