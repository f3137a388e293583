// Stand-in for the Bukkit API: 36 slots, the selected one (0) being the main hand, and an off hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory extends Inventory {

    private ItemStack offHand;

    public PlayerInventory() {
        super(36, null);
    }

    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(0);
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    public ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item == null || item.getType() == Material.AIR ? null : item;
    }
}
