// Stand-in for the Bukkit API, not the real one.
package org.bukkit.inventory;

public class ItemStack {
	private int amount;

	public ItemStack(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
