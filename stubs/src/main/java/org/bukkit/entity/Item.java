// Stand-in for the Bukkit API, not the real one.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public class Item {
	private final ItemStack stack;
	private final List<Item> ground;

	public Item(ItemStack stack, List<Item> ground) {
		this.stack = stack;
		this.ground = ground;
		ground.add(this);
	}

	public ItemStack getItemStack() {
		return stack;
	}

	public void remove() {
		ground.remove(this);
	}
}
