// Stand-in for the Bukkit API: a dropped item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public final class Item extends Entity {

    private final ItemStack stack;

    public Item(Location at, ItemStack stack) {
        super(EntityType.ITEM, at);
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack.clone();
    }
}
