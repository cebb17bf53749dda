// Stand-in for the Bukkit API, not the real one.
package org.bukkit.command;

import org.bukkit.Server;

public class CommandSender {
	protected final Server server;
	private final String name;

	public CommandSender(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		server.out.println("[to " + name + "] " + message);
	}
}
