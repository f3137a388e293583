// Stand-in for the Bukkit API: the potion effect types that config.yml names.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {

    /**
     * Only the thirteen types made below exist here, unlike Bukkit, which has every game effect,
     * so byKey gives null for any other key.
     */
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType REGENERATION = make("regeneration");
    public static final PotionEffectType HASTE = make("haste");
    public static final PotionEffectType RESISTANCE = make("resistance");
    public static final PotionEffectType SPEED = make("speed");
    public static final PotionEffectType POISON = make("poison");
    public static final PotionEffectType WEAKNESS = make("weakness");
    public static final PotionEffectType SLOWNESS = make("slowness");
    public static final PotionEffectType MINING_FATIGUE = make("mining_fatigue");
    public static final PotionEffectType NAUSEA = make("nausea");
    public static final PotionEffectType BLINDNESS = make("blindness");
    public static final PotionEffectType HUNGER = make("hunger");
    public static final PotionEffectType DARKNESS = make("darkness");
    public static final PotionEffectType UNLUCK = make("unluck");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType make(String name) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(name));
        BY_KEY.put(type.key, type);
        return type;
    }

    /** Stand-in: the type with this key, or null; Registry.EFFECT asks here. */
    public static PotionEffectType byKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.getKey();
    }
}
