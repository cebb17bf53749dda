// Stand-in for the Bukkit API, not the real one.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Bukkit {
	public static Server server;

	public static Player getPlayerExact(String name) {
		return server.players.get(name);
	}

	public static PluginManager getPluginManager() {
		return server.pluginManager;
	}
}
