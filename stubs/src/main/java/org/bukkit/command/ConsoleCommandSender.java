// Stand-in for the Bukkit API, not the real one.
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender extends CommandSender {
	public ConsoleCommandSender(Server server) {
		super(server, "CONSOLE");
	}
}
