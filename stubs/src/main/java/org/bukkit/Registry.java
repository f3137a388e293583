// Stand-in for the Bukkit API: lookups by key.
package org.bukkit;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T> {

    /** The entry with this key, or null. */
    T get(NamespacedKey key);

    Registry<PotionEffectType> EFFECT = PotionEffectType::byKey;
}
