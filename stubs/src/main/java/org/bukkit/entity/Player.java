// Stand-in for the Bukkit API, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerQuitEvent;

public class Player extends CommandSender {
	public Location location = new Location(0);
	public int hand = 64;

	public Player(Server server, String name) {
		super(server, name);
	}

	public boolean hasPermission(String name) {
		// Unlike Bukkit, a 'not op' default never grants the permission here.
		String value = server.permissions.getOrDefault(name, "op");
		return value.equals("true") || value.equals("op") && server.ops.contains(getName());
	}

	public boolean isOnline() {
		return server.players.get(getName()) == this;
	}

	@Override
	public void sendMessage(String message) {
		if (isOnline()) {
			super.sendMessage(message);
		}
	}

	public void kickPlayer(String message) {
		server.players.remove(getName());
		server.out.println(getName() + " was kicked: " + message);
		server.pluginManager.callEvent(new PlayerQuitEvent(this));
	}

	public void teleport(Location location) {
		this.location = location;
	}

	public void updateInventory() {
		// No game client here to send the inventory to.
	}
}
