// Stand-in for the Bukkit API, not the real one.
package org.bukkit.inventory;

public class PlayerInventory {
	public ItemStack hand = new ItemStack(64);

	public void setItemInHand(ItemStack item) {
		hand = item;
	}
}
