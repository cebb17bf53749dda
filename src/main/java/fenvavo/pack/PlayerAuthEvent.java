/*
 * Bukkit event that Main fires with the player, their AuthResult and the command label used; the
 * static HandlerList and getHandlerList form the pair Bukkit needs to register listeners.
 */
package fenvavo.pack;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerAuthEvent extends Event {
	private Player p;
	private Main.AuthResult result;
	private String command;
	private static final HandlerList handlers = new HandlerList();

	
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
	
	/**
	 * command holds the label as typed, which may be an alias.
	 */
	public PlayerAuthEvent(Player p, Main.AuthResult result, String command) {
		this.p = p;
		this.result = result;
		this.command = command;
	}
	
	public Player getPlayer() {
		return p;
	}
	
	public Main.AuthResult getResult() {
		return result;
	}
	
	public String getCommandName() {
		return command;
	}

}
