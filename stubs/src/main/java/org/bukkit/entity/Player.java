// Stand-in for the Bukkit API: an online player, whose chat and action bar go to the server's output.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public final class Player extends Entity implements CommandSender, ProjectileSource {

    /** Chat lines other than the action bar. */
    public final class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = ChatColor.stripColor(BaseComponent.toLegacyText(components));
            out.accept(type == ChatMessageType.ACTION_BAR ? "[" + name + " action bar] " + text : "[" + name + "] " + text);
        }
    }

    private final String name;
    private final Consumer<String> out;
    private final Function<String, String> permissionDefaults;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Set<NamespacedKey> discovered = new LinkedHashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private final Spigot spigot = new Spigot();
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private boolean op;
    private boolean sneaking;
    private boolean online = true;
    private int fireTicks;
    private EquipmentSlot lastSwing;

    /**
     * @param permissionDefaults a permission's plugin.yml default ("true", "false", "op", "not op"), or null
     */
    public Player(String name, UUID id, Location at, Consumer<String> out, Function<String, String> permissionDefaults) {
        super(EntityType.PLAYER, at, id);
        this.name = name;
        this.out = out;
        this.permissionDefaults = permissionDefaults;
    }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) {
        out.accept("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** A permission set for this player wins; else its plugin.yml default; else ops only. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String def = permissionDefaults.apply(permission);
        if ("true".equals(def)) return true;
        if ("false".equals(def)) return false;
        // Only the exact spellings "true", "false" and "not op" are read; others that Bukkit
        // accepts, such as "notop" or "!op", act as op here.
        return "not op".equals(def) != op;
    }

    /** Stand-in: what a permissions plug-in would grant or deny. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public Spigot spigot() { return spigot; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isDead() { return health <= 0; }
    public double getHealth() { return health; }
    /**
     * Bukkit throws for health below zero or above max health; this stub stores any value.
     */
    public void setHealth(double health) { this.health = health; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int fireTicks) { this.fireTicks = fireTicks; }
    public PlayerInventory getInventory() { return inventory; }
    public EquipmentSlot getLastSwing() { return lastSwing; }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute other than max health gives null here, while Bukkit gives an instance for
        // each attribute a player has.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    public Location getEyeLocation() {
        // Eye height is fixed at 1.62, where the game lowers it while sneaking.
        return getLocation().add(0, 1.62, 0);
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        // Location, volume and pitch are ignored and the sound is only counted in the world, where
        // Bukkit plays it to this player.
        getWorld().sounds.merge(sound, 1, Integer::sum);
    }

    // ---- potion effects ---------------------------------------------------

    /** Replaces any effect of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /** Stand-in: one tick of effect and fire countdowns, run by the server. */
    public void countDown() {
        List<PotionEffect> all = new ArrayList<>(effects.values());
        for (PotionEffect e : all) {
            if (e.getDuration() < 0) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
        }
        if (fireTicks > 0) fireTicks--;
    }

    // ---- recipes, projectiles, swings ------------------------------------

    public int discoverRecipes(Collection<NamespacedKey> keys) {
        int added = 0;
        for (NamespacedKey key : keys) {
            if (discovered.add(key)) added++;
        }
        return added;
    }

    public Set<NamespacedKey> getDiscoveredRecipes() {
        return new LinkedHashSet<>(discovered);
    }

    /** A projectile at the eyes, moving with this velocity, shot by this player. */
    public <T extends Projectile> T launchProjectile(Class<T> type, Vector velocity) {
        // Only Snowball can be launched; Bukkit also launches arrows, eggs and other projectile
        // types.
        if (type != Snowball.class) throw new IllegalArgumentException("Cannot launch " + type.getSimpleName());
        Snowball ball = new Snowball(getEyeLocation(), this);
        ball.setVelocity(velocity);
        return type.cast(getWorld().add(ball));
    }

    public void swingMainHand() {
        lastSwing = EquipmentSlot.HAND;
    }

    public void swingOffHand() {
        lastSwing = EquipmentSlot.OFF_HAND;
    }
}
