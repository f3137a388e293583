/*
 * Reads config.yml into typed final fields once, in the constructor, filling in a default for each
 * missing key and clamping each number to a fixed range. Effect lists go through effects or
 * typeList, which resolve names with lookup and skip bad entries with a logged warning instead of
 * failing. Some limits depend on values read earlier, so the order of assignments matters: the
 * sauna maximum is clamped against the already-clamped minimum, and the afterglow minimum against
 * a cap derived from the ratio and maximum.
 */
package com.syvilix.comfycourtesy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.potion.PotionEffectType;

/**
 * Every value from config.yml, parsed once and kept typed, with numbers
 * clamped to sane ranges.
 */
final class Settings {

    final boolean recipesEnabled;

    final boolean particles;
    final boolean sounds;

    final boolean saunaEnabled;
    final int saunaMinVolume;
    final int saunaMaxVolume;
    final int saunaWoodPercent;
    final List<Effect> saunaEffects;

    final boolean tubEnabled;
    final int tubMaxWater;
    final List<Effect> tubEffects;

    /**
     * Never above sessionCapSeconds(); see the constructor.
     */
    final int afterglowMinSeconds;
    final double afterglowRatio;
    final int afterglowMaxSeconds;
    final List<Effect> afterglowEffects;

    final boolean loylyEnabled;
    final int loylyBonusSeconds;
    final int loylyCooldownSeconds;

    final int showerMaxRunSeconds;
    final int showerRinseSeconds;
    final int showerRinseCooldownSeconds;
    /**
     * Effect types the shower removes; these carry no levels, unlike the Effect lists.
     */
    final List<PotionEffectType> showerCleanse;
    final List<Effect> showerEffects;
    final int showerEffectSeconds;

    final int dartRoundSize;
    final int dartCooldownTicks;
    final double dartSpeed;
    final int dartRoundTimeoutSeconds;
    final int pointsBullseye;
    final int pointsInner;
    final int pointsMiddle;
    final int pointsOuter;
    final int pointsEdge;

    final boolean couchEnabled;
    final boolean couchAllStairs;
    /**
     * Counted in comfortTick runs, one per second.
     */
    final int healIntervalSeconds;
    final double healAmount;
    final double companyRadius;
    final double companyMultiplier;
    /**
     * Added to a seat's target feet height, in blocks, within -1..1.
     */
    final double seatLift;

    /** One effect as it appears in the config: a type and a zero-based level. */
    record Effect(PotionEffectType type, int amplifier) {

        /** Readable name such as "Mining Fatigue", without the namespace or underscores. */
        String label() {
            // Splitting on spaces and skipping empty parts means doubled underscores do not
            // produce doubled spaces in the label.
            String name = type.getKey().getKey().replace('_', ' ');
            StringBuilder out = new StringBuilder();
            for (String part : name.split(" ")) {
                if (!part.isEmpty()) {
                    if (out.length() > 0) {
                        out.append(' ');
                    }
                    out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                }
            }
            return out.toString();
        }
    }

    Settings(ComfyPlugin plugin) {
        // Each getter below supplies its own default, used when the key is absent.
        FileConfiguration c = plugin.getConfig();

        recipesEnabled = c.getBoolean("recipes.enabled", true);
        particles = c.getBoolean("effects.particles", true);
        sounds = c.getBoolean("effects.sounds", true);

        saunaEnabled = c.getBoolean("sauna.enabled", true);
        saunaMinVolume = clamp(c.getInt("sauna.min-volume", 8), 2, 400);
        // The lower bound is the already-clamped minimum, so the maximum is never below it;
        // example: min 50 and a configured max 20 give max 50.
        saunaMaxVolume = clamp(c.getInt("sauna.max-volume", 150), saunaMinVolume, 600);
        saunaWoodPercent = clamp(c.getInt("sauna.wood-percent", 40), 0, 100);
        saunaEffects = effects(plugin, c, "sauna.inside-effects", List.of("regeneration:0"));

        tubEnabled = c.getBoolean("hot-tub.enabled", true);
        tubMaxWater = clamp(c.getInt("hot-tub.max-water-blocks", 60), 2, 300);
        tubEffects = effects(plugin, c, "hot-tub.inside-effects", List.of("regeneration:0"));

        // Clamped before it is used as a divisor, so the ratio is at least 0.1.
        afterglowRatio = clamp(c.getDouble("afterglow.seconds-per-second", 2.0), 0.1, 60.0);
        afterglowMaxSeconds = clamp(c.getInt("afterglow.max-seconds", 300), 5, 3600);
        // Keep the minimum no larger than the session cap, so it can actually be reached.
        int reachable = Math.max(1, (int) Math.ceil(afterglowMaxSeconds / afterglowRatio));
        // Example: max 300 and ratio 2.0 give reachable 150, so a configured minimum of 200
        // becomes 150 while 20 stays 20.
        afterglowMinSeconds = Math.min(clamp(c.getInt("afterglow.min-seconds", 20), 1, 3600), reachable);
        afterglowEffects = effects(plugin, c, "afterglow.effects", List.of("haste:0", "resistance:0"));

        loylyEnabled = c.getBoolean("loyly.enabled", true);
        loylyBonusSeconds = clamp(c.getInt("loyly.bonus-seconds", 20), 0, 600);
        loylyCooldownSeconds = clamp(c.getInt("loyly.cooldown-seconds", 15), 1, 600);

        showerMaxRunSeconds = clamp(c.getInt("shower.max-run-seconds", 120), 5, 3600);
        showerRinseSeconds = clamp(c.getInt("shower.rinse-seconds", 3), 1, 60);
        showerRinseCooldownSeconds = clamp(c.getInt("shower.rinse-cooldown-seconds", 30), 0, 3600);
        showerCleanse = typeList(plugin, c, "shower.cleanse", List.of("poison", "weakness", "slowness",
                "mining_fatigue", "nausea", "blindness", "hunger", "darkness", "unluck"));
        showerEffects = effects(plugin, c, "shower.effects", List.of("speed:0"));
        showerEffectSeconds = clamp(c.getInt("shower.effect-seconds", 45), 1, 3600);

        dartRoundSize = clamp(c.getInt("darts.round-size", 3), 1, 10);
        dartCooldownTicks = clamp(c.getInt("darts.throw-cooldown-ticks", 8), 1, 200);
        dartSpeed = clamp(c.getDouble("darts.speed", 1.7), 0.5, 4.0);
        dartRoundTimeoutSeconds = clamp(c.getInt("darts.round-timeout-seconds", 30), 5, 600);
        pointsBullseye = clamp(c.getInt("darts.points.bullseye", 50), 0, 1000);
        pointsInner = clamp(c.getInt("darts.points.inner", 25), 0, 1000);
        pointsMiddle = clamp(c.getInt("darts.points.middle", 15), 0, 1000);
        pointsOuter = clamp(c.getInt("darts.points.outer", 10), 0, 1000);
        pointsEdge = clamp(c.getInt("darts.points.edge", 5), 0, 1000);

        couchEnabled = c.getBoolean("couch.enabled", true);
        couchAllStairs = c.getBoolean("couch.all-stairs", false);
        healIntervalSeconds = clamp(c.getInt("couch.heal-interval-seconds", 4), 1, 600);
        healAmount = clamp(c.getDouble("couch.heal-amount", 1.0), 0.0, 20.0);
        companyRadius = clamp(c.getDouble("couch.company-radius", 4.0), 1.0, 32.0);
        companyMultiplier = clamp(c.getDouble("couch.company-multiplier", 2.0), 1.0, 10.0);
        seatLift = clamp(c.getDouble("couch.seat-lift", 0.0), -1.0, 1.0);
    }

    /** The session cap implied by afterglow.seconds-per-second and afterglow.max-seconds. */
    int sessionCapSeconds() {
        // Same formula as the limit on afterglowMinSeconds; with max 100 and ratio 0.3, 333.3
        // rounds up to 334, and max(1, ...) keeps the result at least 1.
        return Math.max(1, (int) Math.ceil(afterglowMaxSeconds / afterglowRatio));
    }

    /**
     * "name:level" entries; the level is zero-based and clamped to 0..9, and a
     * missing one means level 0, so regeneration:2 is Regeneration III.
     * Unparseable lines are skipped and logged rather than fatal.
     */
    private static List<Effect> effects(ComfyPlugin plugin, FileConfiguration c, String path, List<String> fallback) {
        // A present key wins even if its list is empty; the fallback applies only when the path is
        // absent.
        List<String> raw = c.contains(path) ? c.getStringList(path) : fallback;
        List<Effect> out = new ArrayList<>();
        for (String entry : raw) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            // Example: " regeneration:2 " gives regeneration and 2; anything after a second colon
            // is ignored, and a lone ":" splits to an empty array, hence the length check.
            String[] parts = entry.trim().split(":");
            if (parts.length == 0 || parts[0].isBlank()) {
                plugin.getLogger().warning("Empty effect '" + entry + "' in " + path + ", skipping it.");
                continue;
            }
            PotionEffectType type = lookup(parts[0]);
            if (type == null) {
                plugin.getLogger().warning("Unknown effect '" + entry + "' in " + path + ", skipping it.");
                continue;
            }
            int level = 0;
            if (parts.length > 1) {
                try {
                    // Out-of-range levels are kept here and clamped below, so regeneration:15
                    // becomes level 9 and -1 becomes 0.
                    level = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Bad level in '" + entry + "' in " + path + ", using 0.");
                }
            }
            out.add(new Effect(type, clamp(level, 0, 9)));
        }
        return out;
    }

    /** A flat list of plain effect names, without levels, for the shower's effect removal. */
    private static List<PotionEffectType> typeList(ComfyPlugin plugin, FileConfiguration c,
            String path, List<String> fallback) {
        // Same present-key rule as effects; entries are bare names, and an entry with a level is
        // looked up whole rather than split.
        List<String> raw = c.contains(path) ? c.getStringList(path) : fallback;
        List<PotionEffectType> out = new ArrayList<>();
        for (String entry : raw) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            PotionEffectType type = lookup(entry);
            if (type == null) {
                plugin.getLogger().warning("Unknown effect '" + entry + "' in " + path + ", skipping it.");
                continue;
            }
            out.add(type);
        }
        return out;
    }

    /** Unknown names, or names that aren't valid keys, give null. */
    private static PotionEffectType lookup(String name) {
        try {
            // Case and spaces are normalised, so "Mining Fatigue" and "mining_fatigue" resolve
            // alike, always in the minecraft namespace.
            String id = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            return Registry.EFFECT.get(NamespacedKey.minecraft(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * If min exceeds max the result is min, since Math.max is applied last.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same bounds rule as the int version.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
