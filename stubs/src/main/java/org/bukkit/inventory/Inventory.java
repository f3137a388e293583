// Stand-in for the Bukkit API: numbered slots of item stacks, with the block that holds them if any.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.Material;

public class Inventory {

    private final ItemStack[] slots;
    private final Location location;

    public Inventory(int size, Location location) {
        this.slots = new ItemStack[size];
        this.location = location;
    }

    public int getSize() { return slots.length; }

    /** Where the holding block is, or null for an inventory of no block. */
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    /** Fills similar stacks up to their limit, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int s = 0; s < slots.length && left > 0; s++) {
                    ItemStack slot = slots[s];
                    if (pass == 0 && slot != null && slot.isSimilar(items[i])) {
                        int moved = Math.min(left, slot.getMaxStackSize() - slot.getAmount());
                        slot.setAmount(slot.getAmount() + Math.max(0, moved));
                        left -= Math.max(0, moved);
                    } else if (pass == 1 && slot == null) {
                        ItemStack put = items[i].clone();
                        put.setAmount(Math.min(left, put.getMaxStackSize()));
                        slots[s] = put;
                        left -= put.getAmount();
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
