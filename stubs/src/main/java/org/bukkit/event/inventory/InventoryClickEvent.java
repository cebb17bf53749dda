// Stand-in for the Bukkit API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends PlayerEvent {
	private ItemStack cursor;

	public InventoryClickEvent(Player player) {
		super(player);
	}

	public Player getWhoClicked() {
		return getPlayer();
	}

	public void setCursor(ItemStack cursor) {
		this.cursor = cursor;
	}
}
