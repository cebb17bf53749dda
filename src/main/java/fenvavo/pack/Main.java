/*
 * Bukkit plugin that holds each joining player in a restricted state until they authenticate with
 * a password via /login, /register, /logout, /changepassword and /unregister, plus an admin
 * /fenvavo command. Accounts are stored as name-to-password strings under the config's "accounts"
 * section. readAll copies them into accountsmap, and writeAll rebuilds the section from that map,
 * so command paths reload before comparing. Authenticated players live only in the in-memory
 * loggedplayers list, and each event listener checks it to cancel or undo actions unless the
 * matching "settings." flag is true. Outcomes of /login and forcelogin are broadcast as
 * PlayerAuthEvent.
 */
package fenvavo.pack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

	/**
	 * Result values carried by PlayerAuthEvent; onCommand picks one per /login outcome and uses
	 * LOGGED_IN for /fenvavo forcelogin.
	 */
	public enum AuthResult {
		LOGGED_IN, WRONG_PASSWORD, ALREADY_LOGGED_IN, NOT_REGISTERED
	}

	public Main plugin;
	private ConsoleCommandSender console;
	private String prefix = ChatColor.BLUE + "[FenvaVo] " + ChatColor.RESET;

	/**
	 * Session list; entries are added on login, register, forcelogin or bypass join and removed on
	 * logout, unregister or quit, and nothing here is saved, so a restart leaves it empty. The
	 * copy-on-write list allows the asynchronous chat handler to iterate it while main-thread code
	 * changes it.
	 */
	private List<Player> loggedplayers = new CopyOnWriteArrayList<Player>();
	/**
	 * Cache of the "accounts" config section keyed by player name; readAll replaces it and
	 * writeAll persists it.
	 */
	private Map<String, String> accountsmap = new HashMap<String, String>();

	/**
	 * Dispatches on the command name; each branch first requires "fenvavo.*", "fenvavo.command.*"
	 * or that command's own node, then checks the argument count. Console and other non-player
	 * senders only get a refusal. Always returns true, so Bukkit never prints the plugin.yml usage
	 * text.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(prefix + ChatColor.RED
					+ "You cannot execute this command!");
		} else {
			Player p = (Player) sender;

			if (command.getName().toLowerCase().equalsIgnoreCase("fenvavo")) {
				if (!(p.hasPermission("fenvavo.*")
						|| p.hasPermission("fenvavo.command.*") || p
							.hasPermission("fenvavo.command.main.use"))) {
					p.sendMessage(getMessage("noperm"));
				} else {
					// Accepts one or two arguments: "reload" alone, or "fl"/"forceLogin" followed
					// by a player name.
					if (args.length > 2 || args.length < 1) {
						p.sendMessage(prefix + ChatColor.RED
								+ "Use: /fenvavo [reload, (fl, forcelogin)]");
					} else {

						if (args[0].equalsIgnoreCase("reload")) {
							reloadConfig();
							p.sendMessage(prefix + ChatColor.GREEN
									+ "Configuration has been reloaded.");
						}
						if (args[0].equalsIgnoreCase("forceLogin")
								|| args[0].equalsIgnoreCase("fl")) {
							if (args.length != 2) {
								p.sendMessage(prefix + ChatColor.RED
										+ "Error: Player is not specified.");
							} else {
								Player target = Bukkit.getPlayerExact(args[1]);
								if (target == null) {
									p.sendMessage(prefix + ChatColor.RED
											+ "Error: That player doesn't exist!");
								} else if (!target.isOnline()) {
									p.sendMessage(prefix + ChatColor.RED
											+ "Error: That player isn't online!");
								} else if (alreadyLoggedIn(target)) {
									p.sendMessage(prefix + ChatColor.RED
											+ "Error: That player is already logged in!");
								} else {

									// Force login skips the password check and even the
									// registration check, then fires LOGGED_IN with the label
									// used, e.g. "fenvavo".
									loggedplayers.add(target);
									target.sendMessage(getMessage("logged-in"));
									// The two-argument getMessage replaces %p% here because the
									// target name belongs to an online player.
									p.sendMessage(getMessage("p-logged-in",
											target.getName()));

									PlayerAuthEvent event = new PlayerAuthEvent(target,
											Main.AuthResult.LOGGED_IN, label);
									Bukkit.getPluginManager().callEvent(event);
								}

							}

						}
					}
				}
			}

			if (command.getName().toLowerCase().equalsIgnoreCase("unregister")) {
				if (!(p.hasPermission("fenvavo.*")
						|| p.hasPermission("fenvavo.command.*") || p
							.hasPermission("fenvavo.command.unregister.use"))) {
					p.sendMessage(getMessage("noperm"));
				} else {
					// Requires exactly one argument, the current password.
					if (args.length > 1 || args.length < 1) {
						p.sendMessage(getMessage("unregister-usage"));
					} else {

						if (!registered(p)) {
							p.sendMessage(getMessage("not-registered"));
						} else {
							if (!alreadyLoggedIn(p)) {
								p.sendMessage(getMessage("not-logged-in"));
							} else {
								// Looks up the stored password by the exact player name;
								// registered() just reloaded accountsmap.
								if (!(args[0]
										.equals(accountsmap.get(p
												.getName())))) {
									p.sendMessage(getMessage("wrong-pass"));
								} else {
									String password = args[0];

									// The session is removed before the account is deleted; with
									// force-kick-after-unregister set, the success text also
									// becomes the kick reason.
									loggedplayers.remove(p);
									unregister(p.getName(), password);
									if (getConfig().getBoolean(
											"settings.force-kick-after-unregister")) {
										p.kickPlayer(getMessage("unregistered-msg"));
									}

									p.sendMessage(getMessage("unregistered-msg"));
								}
							}
						}
					}
				}

			}

			if (command.getName().toLowerCase()
					.equalsIgnoreCase("changepassword")) {
				if (!(p.hasPermission("fenvavo.*")
						|| p.hasPermission("fenvavo.command.*") || p
							.hasPermission("fenvavo.command.changepassword.use"))) {
					p.sendMessage(getMessage("noperm"));
				} else {
					// Requires exactly three arguments: old, new and confirmation; the usage text
					// shows the label as typed, e.g. "/changepass".
					if (args.length < 3 || args.length > 3) {
						p.sendMessage(getMessage("changepass-usage",
								label.toLowerCase()));
					} else {
						if (!registered(p)) {
							p.sendMessage(getMessage("not-registered"));
						} else {
							if (!alreadyLoggedIn(p)) {
								p.sendMessage(getMessage("not-logged-in"));
							} else {
								// Reloads accounts so the old password is compared against the
								// saved value.
								readAll();

								if (!(args[0]
										.equals(accountsmap.get(p
												.getName())))) {
									p.sendMessage(getMessage("wrong-old-pass"));
								} else {
									if (!(args[1].equals(args[2]))) {
										p.sendMessage(getMessage("not-same-pass"));
									} else {
										String password = args[1];
										// changepass returns false only when the new password
										// equals the stored one.
										if (!changepass(p.getName(), password)) {
											p.sendMessage(getMessage("same-reg-pass"));
										} else {
											p.sendMessage(getMessage("pass-changed"));
										}
									}
								}

							}
						}

					}
				}

			}

			if (command.getName().toLowerCase().equalsIgnoreCase("logout")) {
				if (!(p.hasPermission("fenvavo.*")
						|| p.hasPermission("fenvavo.command.*") || p
							.hasPermission("fenvavo.command.logout.use"))) {
					p.sendMessage(getMessage("noperm"));
				} else {
					// Takes no arguments and only ends the session; the account stays registered.
					if (args.length > 0) {
						p.sendMessage(getMessage("logout-usage"));
					} else {

						if (!alreadyLoggedIn(p)) {
							p.sendMessage(getMessage("not-logged-in"));
						} else {
							loggedplayers.remove(p);
							p.sendMessage(getMessage("logged-out"));
						}
					}
				}

			}

			if (command.getName().toLowerCase().equalsIgnoreCase("login")) {
				if (!(p.hasPermission("fenvavo.*")
						|| p.hasPermission("fenvavo.command.*") || p
							.hasPermission("fenvavo.command.login.use"))) {
					p.sendMessage(getMessage("noperm"));
				} else {
					// Exactly one argument, the password, is accepted.
					if (args.length == 0) {
						p.sendMessage(getMessage("login-usage"));
					} else if (args.length > 1) {
						p.sendMessage(getMessage("login-usage"));
					} else {
						readAll();
						// A logged-in player is answered first and never reaches attemptToLogin;
						// otherwise registration decides between a password check and
						// NOT_REGISTERED, and each outcome fires a PlayerAuthEvent.
						if (alreadyLoggedIn(p)) {
							p.sendMessage(getMessage("already-logged-in"));
							PlayerAuthEvent event = new PlayerAuthEvent(p,
									Main.AuthResult.ALREADY_LOGGED_IN, label);
							Bukkit.getPluginManager().callEvent(event);
						} else if (registered(p)) {

							if (attemptToLogin(p, args[0])) {
								p.sendMessage(getMessage("logged-in"));
								PlayerAuthEvent event = new PlayerAuthEvent(p,
										Main.AuthResult.LOGGED_IN, label);
								Bukkit.getPluginManager().callEvent(event);
								// With log-player-logged-in false the console notice is skipped;
								// the method returns true either way.
								if (!getConfig().getBoolean("settings.log-player-logged-in")) {
									return true;
								}
								console.sendMessage(getMessage(
										"p-logged-in", p.getName()));
							} else {
								p.sendMessage(getMessage("wrong-pass"));
								PlayerAuthEvent event = new PlayerAuthEvent(p,
										Main.AuthResult.WRONG_PASSWORD, label);
								Bukkit.getPluginManager().callEvent(event);
							}
						} else {
							p.sendMessage(getMessage("not-registered"));
							PlayerAuthEvent event = new PlayerAuthEvent(p,
									Main.AuthResult.NOT_REGISTERED, label);
							Bukkit.getPluginManager().callEvent(event);
						}
					}
				}

			}
			if (command.getName().toLowerCase().equalsIgnoreCase("register")) {
				if (!(p.hasPermission("fenvavo.*")
						|| p.hasPermission("fenvavo.command.*") || p
							.hasPermission("fenvavo.command.register.use"))) {
					p.sendMessage(getMessage("noperm"));
				} else {
					// Exactly two arguments: the password and its confirmation.
					if (args.length < 2) {
						p.sendMessage(getMessage("register-usage"));
					} else if (args.length > 2) {
						p.sendMessage(getMessage("register-usage"));
					} else {
						readAll();
						if (registered(p)) {
							p.sendMessage(getMessage("already-registed"));
						} else {
							// The two entries must match exactly, including case, before anything
							// is stored.
							if (args[0].equals(args[1])) {
								accountsmap.put(p.getName(), args[0]);
								writeAll();
								p.sendMessage(getMessage("registered-msg"));
								// A true force-kick-after-register kicks the player with the
								// success text. Otherwise the player is logged in at once, unless
								// force-login-after-register is true, in which case /login is
								// still needed.
								if (getConfig().getBoolean(
										"settings.force-kick-after-register")) {
									p.kickPlayer(getMessage("registered-msg"));
								} else if (!getConfig()
										.getBoolean(
												"settings.force-login-after-register")) {
									loggedplayers.add(p);
								}
							} else {
								p.sendMessage(getMessage("not-same-pass"));
							}
						}

					}
				}

			}
		}

		return true;
	}

	/**
	 * Drops the name from the cache and rewrites the whole accounts section; the password argument
	 * plays no part.
	 */
	private void unregister(String name, String password) {
		accountsmap.remove(name);
		writeAll();
	}

	/**
	 * Reloads, then compares with the stored value: stored "abc" and new "abc" returns false
	 * without writing, while new "xyz" replaces the entry, saves it and returns true.
	 */
	private boolean changepass(String name, String password) {
		readAll();
		boolean returnValue = false;
		if (password.equals(accountsmap.get(name))) {
			return returnValue;
		} else {
			accountsmap.remove(name);
			accountsmap.put(name, password);
			writeAll();
			returnValue = true;
		}
		return returnValue;

	}

	/**
	 * Reloads accounts and matches names ignoring case, so "Steve" counts as registered when the
	 * key is "steve".
	 */
	private boolean registered(Player p) {
		readAll();
		boolean returnValue = false;
		for (String username : accountsmap.keySet()) {
			if (username.equalsIgnoreCase(p.getName())) {
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Scans every account for a case-insensitive name match whose password equals pass exactly. A
	 * match also adds the player to loggedplayers, so callers need not add them.
	 */
	private boolean attemptToLogin(Player p, String pass) {
		readAll();
		boolean returnValue = false;

		for (String username : accountsmap.keySet()) {
			String password = accountsmap.get(username);
			if (username.equalsIgnoreCase(p.getName())) {
				if (password.equals(pass)) {
					returnValue = true;
					loggedplayers.add(p);
				}
			}
		}

		return returnValue;
	}

	/**
	 * Clears the accounts path, creates an empty section and saves, then writes each cache entry
	 * with a save per entry. It ends by reloading so the cache mirrors what was written; an empty
	 * map leaves an empty section.
	 */
	private void writeAll() {
		getConfig().set("accounts", "");
		ConfigurationSection accounts = getConfig().createSection("accounts");
		saveConfig();

		for (String key : accountsmap.keySet()) {
			String value = accountsmap.get(key);
			accounts.set(key, value);
			saveConfig();
		}

		readAll();

	}

	/**
	 * Replaces the cache only when the config has an accounts path; without it accountsmap keeps
	 * its previous contents. An empty section leaves the cache cleared.
	 */
	private void readAll() {
		if (getConfig().contains("accounts")) {
			accountsmap.clear();
			ConfigurationSection accounts = getConfig()
					.getConfigurationSection("accounts");
			if (accounts.getKeys(false).size() < 1) {
				return;
			}
			for (String username : accounts.getKeys(false)) {
				String password = accounts.getString(username);
				accountsmap.put(username, password);
			}
			return;
		}

	}

	/**
	 * Compares by name ignoring case rather than by Player object; an empty list returns false at
	 * once.
	 */
	public boolean alreadyLoggedIn(Player p) {
		boolean returnValue = false;
		if (loggedplayers.size() < 1) {
			return returnValue;
		}
		for (Player player : loggedplayers) {
			if (player.getName().equalsIgnoreCase(p.getName())) {
				returnValue = true;
			}
		}
		return returnValue;

	}

	/**
	 * Falls back to a fixed error text when the messages section or key is absent; otherwise
	 * replaces %prefix% and turns '&' color codes into chat colors.
	 */
	@SuppressWarnings("deprecation")
	private String getMessage(String key) {
		String returnValue = "There was an error and we couldn't retreive the message.";
		ConfigurationSection messages = getConfig().getConfigurationSection(
				"messages");
		if (messages == null) {
			return returnValue;
		}
		if (messages.getString(key) == null) {
			return returnValue;
		}
		returnValue = messages.getString(key);
		returnValue = returnValue.replaceAll("%prefix%", prefix);
		returnValue = ChatColor.translateAlternateColorCodes('&', returnValue);

		return returnValue;

	}

	/**
	 * Like the one-argument form, but also replaces %cmd% with the second argument. %p% is
	 * replaced only when that argument names an online player, so "changepass-usage" receives the
	 * label and "p-logged-in" receives a player name.
	 */
	@SuppressWarnings("deprecation")
	private String getMessage(String key, String cmd) {
		String returnValue = "There was an error and we couldn't retreive the message.";
		ConfigurationSection messages = getConfig().getConfigurationSection(
				"messages");
		if (messages == null) {
			return returnValue;
		}
		if (messages.getString(key) == null) {
			return returnValue;
		}
		returnValue = messages.getString(key);
		returnValue = returnValue.replaceAll("%prefix%", prefix);
		returnValue = returnValue.replaceAll("%cmd%", cmd);
		returnValue = ChatColor.translateAlternateColorCodes('&', returnValue);
		if (Bukkit.getPlayerExact(cmd) != null) {
			if (Bukkit.getPlayerExact(cmd).isOnline()) {
				returnValue = returnValue.replaceAll("%p%", cmd);
			}
		}

		return returnValue;

	}

	@Override
	public void onDisable() {
		super.onDisable();
		console.sendMessage(ChatColor.WHITE + "##############################");
		console.sendMessage(ChatColor.RED + "Disabled FenvaVo v1.0!");
		console.sendMessage(ChatColor.WHITE + "##############################");

	}

	/**
	 * console is set first because the banner and later login notices use it. The config is then
	 * reloaded, a missing accounts section created, and default messages and settings filled in
	 * before listeners are registered, so handlers find their keys.
	 */
	@Override
	public void onEnable() {
		super.onEnable();
		console = this.getServer().getConsoleSender();
		console.sendMessage(ChatColor.WHITE + "##############################");
		console.sendMessage(ChatColor.GREEN + "Enabled FenvaVo v1.0!");
		console.sendMessage(ChatColor.WHITE + "##############################");
		reloadConfig();
		if (!getConfig().contains("accounts")) {
			getConfig().createSection("accounts");
			saveConfig();
		}
		setupMessages();
		setupSettings();
		Bukkit.getPluginManager().registerEvents(this, this);
	}

	/**
	 * Writes the default only for keys missing under "settings", so values already set are kept. A
	 * true restriction flag lifts that restriction, e.g. settings.chat true lets players who are
	 * not logged in chat.
	 */
	private void setupSettings() {
		Map<String, Boolean> settings = new HashMap<String, Boolean>();
		settings.put("move", false);
		settings.put("dropitem", false);
		settings.put("chat", false);
		settings.put("playerdamage", false);
		settings.put("force-login-after-register", false);
		settings.put("openinventory", false);
		settings.put("inventoryclick", false);
		settings.put("force-kick-after-unregister", false);
		settings.put("force-kick-after-register", false);
		settings.put("log-player-logged-in", true);

		for (String key : settings.keySet()) {
			boolean value = settings.get(key);
			if (!getConfig().contains("settings." + key)) {
				getConfig().set("settings." + key, value);
				saveConfig();
			}
		}

	}

	/**
	 * Same fill-in-missing pattern for "messages"; getMessage later resolves %prefix%, %cmd%, %p%
	 * and '&' color codes.
	 */
	private void setupMessages() {
		Map<String, String> messages = new HashMap<String, String>();
		messages.put("p-logged-in", "%prefix%&a%p% logged in!");
		messages.put("noperm", "%prefix%&4You don't have permission!");
		messages.put("already-logged-in",
				"%prefix%&cYou are already logged in!");
		messages.put("login-usage", "%prefix%&cUse: '/login <password>'");
		messages.put("register-usage",
				"%prefix%&cUse: '/register <password> <confirmPassword>'");
		messages.put("logged-in", "%prefix%&aYou have been logged in!");
		messages.put("wrong-pass", "%prefix%&cWrong password!");
		messages.put("not-registered", "%prefix%&cYou are not registered!");
		messages.put("already-registed",
				"%prefix%&cThis account is already registered!");
		messages.put("not-same-pass",
				"%prefix%&cNew passwords aren't same!");
		messages.put("authenticate-msg",
				"%prefix%&cYou cannot do this until you authenticate!");
		messages.put("registered-msg", "%prefix%&aYou have been registered!");
		messages.put("logout-usage", "%prefix%&cUse: '/logout'");
		messages.put("not-logged-in", "%prefix%&cYou are not logged in!");
		messages.put("logged-out", "%prefix%&aYou have been logged out!");
		messages.put("changepass-usage",
				"%prefix%&cUse: '/%cmd% <oldPassword> <newPassword> <confirmPassword>'");
		messages.put("same-reg-pass",
				"%prefix%&cPassword you entered is same as the registered one!");
		messages.put("wrong-old-pass",
				"%prefix%&cOld password is not the same as the one you entered!");
		messages.put("pass-changed",
				"%prefix%&aYour password has been changed!");
		messages.put("unregister-usage", "%prefix%&cUse: '/unregister <password>'");
		messages.put("unregistered-msg", "%prefix%&aSuccessfully unregistered!");
		
		for (String key : messages.keySet()) {
			String value = messages.get(key);
			if (!getConfig().contains("messages." + key)) {
				getConfig().set("messages." + key, value);
				saveConfig();
			}
		}

	}

	@EventHandler
	public void OnPlayerMove(PlayerMoveEvent event) {
		Player p = event.getPlayer();

		if (getConfig().getBoolean("settings.move")) {
			return;
		}

		// Movement is undone by teleporting back to the event's origin rather than cancelling, and
		// the reminder is sent on every move event.
		if (!alreadyLoggedIn(p)) {
			p.teleport(event.getFrom());

			p.sendMessage(getMessage("authenticate-msg"));
		}

	}

	@EventHandler
	public void OnInventoryClick(InventoryClickEvent event) {
		Player p = (Player) event.getWhoClicked();

		if (getConfig().getBoolean("settings.inventoryclick")) {
			return;
		}
		if (!alreadyLoggedIn(p)) {

			// Cancelling plus clearing the cursor leaves no item held on the cursor.
			event.setCancelled(true);
			event.setCursor(null);
			p.sendMessage(getMessage("authenticate-msg"));
		}

	}

	@EventHandler
	public void OnInventoryOpen(InventoryOpenEvent event) {
		Player p = (Player) event.getPlayer();

		if (getConfig().getBoolean("settings.openinventory")) {
			return;
		}
		if (!alreadyLoggedIn(p)) {

			event.setCancelled(true);
			p.sendMessage(getMessage("authenticate-msg"));
		}

	}

	@EventHandler
	public void OnPlayerDropItem(PlayerDropItemEvent event) {
		Player p = event.getPlayer();

		if (getConfig().getBoolean("settings.dropitem")) {
			return;
		}
		if (!alreadyLoggedIn(p)) {
			event.setCancelled(true);
			p.sendMessage(getMessage("authenticate-msg"));
			// Resyncs the client so the cancelled drop shows the item back in the inventory.
			p.updateInventory();
		}
	}

	@EventHandler
	public void OnPlayerChat(AsyncPlayerChatEvent event) {
		Player p = event.getPlayer();

		if (getConfig().getBoolean("settings.chat")) {
			return;
		}
		// This runs off the main thread, reading loggedplayers and the config there.
		if (!alreadyLoggedIn(p)) {
			event.setCancelled(true);
			p.sendMessage(getMessage("authenticate-msg"));
		}

	}

	@EventHandler
	public void OnPlayerJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();

		// Bypass needs both permission nodes, not either one.
		if (p.hasPermission("fenvavo.login.bypass.use")
				&& p.hasPermission("fenvavo.*")) {
			loggedplayers.add(p);
		}
	}

	@EventHandler
	public void OnPlayerQuit(PlayerQuitEvent e) {
		// Removing the session on quit means each rejoin requires a new login.
		loggedplayers.remove(e.getPlayer());
	}

	@EventHandler
	public void OnPlayerDamage(EntityDamageEvent event) {
		Player p;

		// Only players are handled; unauthenticated players take no damage unless
		// settings.playerdamage is true.
		if (event.getEntityType() != EntityType.PLAYER) {
			return;
		}

		if (getConfig().getBoolean("settings.playerdamage")) {
			return;
		}

		p = (Player) event.getEntity();

		if (!alreadyLoggedIn(p)) {
			event.setCancelled(true);
		}

	}

}
