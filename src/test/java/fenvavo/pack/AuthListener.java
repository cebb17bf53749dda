/*
 * Prints one 'auth <player> <result> <command>' console line per PlayerAuthEvent, and MainTest
 * keeps just the lines with that 'auth ' prefix.
 */
package fenvavo.pack;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

// Another plug-in, for the tests: tells the console of each PlayerAuthEvent.
public class AuthListener extends JavaPlugin implements Listener {

	@Override
	public void onEnable() {
		// Passing itself twice makes this plug-in both the listener and its owner.
		Bukkit.getPluginManager().registerEvents(this, this);
	}

	@EventHandler
	public void onPlayerAuth(PlayerAuthEvent event) {
		getServer().getConsoleSender().sendMessage("auth " + event.getPlayer().getName() + " "
				+ event.getResult() + " " + event.getCommandName());
	}
}
