// Stand-in for the game server, not the real one: it loads the plug-ins on its class path and
// turns console lines into players' commands and actions.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	public final PrintStream out;
	public final Map<String, Player> players = new HashMap<String, Player>();
	public final Set<String> ops = new HashSet<String>();
	public final Map<String, String> permissions = new HashMap<String, String>();
	public final PluginManager pluginManager = new PluginManager();
	private final ConsoleCommandSender console = new ConsoleCommandSender(this);
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();
	private int ground;

	public Server(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		new Server(System.out).run(new BufferedReader(new InputStreamReader(System.in)).lines());
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	@SuppressWarnings("unchecked")
	public void run(Stream<String> lines) throws Exception {
		Bukkit.server = this;
		// Plugins enable in class-path order here; Bukkit orders them by declared dependencies.
		for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
			Map<String, Object> description;
			try (InputStream in = url.openStream()) {
				description = new Yaml().load(in);
			}
			JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
					.getDeclaredConstructor().newInstance();
			plugin.server = this;
			plugin.dataFolder = Paths.get("plugins", (String) description.get("name"));
			plugins.add(plugin);
			// Only command names are registered; Bukkit also registers each declared alias.
			for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
				commands.put(command, plugin);
			}
			Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description
					.getOrDefault("permissions", Map.of());
			for (String permission : declared.keySet()) {
				// Only each permission's default is kept; Bukkit also applies its children.
				permissions.put(permission, String.valueOf(declared.get(permission).get("default")));
			}
		}
		for (JavaPlugin plugin : plugins) {
			plugin.onEnable();
		}
		for (Iterator<String> it = lines.iterator(); it.hasNext();) {
			String line = it.next().trim();
			if (line.equals("stop")) {
				break;
			}
			handle(line);
		}
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
	}

	private void handle(String line) {
		String[] words = line.split("\\s+", 3);
		Player player = players.get(words[0]);
		if (line.startsWith("/")) {
			dispatch(console, line.substring(1));
		} else if (words[0].equals("op")) {
			ops.add(words[1]);
		} else if (words[0].equals("join")) {
			if (players.containsKey(words[1])) {
				players.get(words[1]).kickPlayer("You logged in from another location");
			}
			Player joined = new Player(this, words[1]);
			players.put(words[1], joined);
			pluginManager.callEvent(new PlayerJoinEvent(joined));
		} else if (player == null || words.length < 2) {
			out.println("Not a line for an online player: " + line);
		} else if (words[1].startsWith("/")) {
			dispatch(player, line.substring(words[0].length()).trim().substring(1));
		} else {
			act(player, words[1], words.length > 2 ? words[2] : "");
		}
	}

	private void dispatch(CommandSender sender, String text) {
		String[] words = text.split("\\s+");
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin == null) {
			sender.sendMessage("Unknown command: /" + words[0]);
		} else if (!plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0],
				Arrays.copyOfRange(words, 1, words.length))) {
			// Unlike Bukkit, a false return always sends '/' plus the command, ignoring any usage
			// text from plugin.yml.
			sender.sendMessage("/" + words[0].toLowerCase());
		}
	}

	private void act(Player player, String action, String text) {
		Location from = player.location;
		int held = player.hand;
		Event event;
		if (action.equals("chat")) {
			// This event fires on the calling thread; Bukkit fires player chat events off the main
			// thread.
			event = new AsyncPlayerChatEvent(player);
		} else if (action.equals("move")) {
			player.location = new Location(from.x + 1);
			event = new PlayerMoveEvent(player, from);
		} else if (action.equals("drop") && held > 0) {
			int count = text.isEmpty() ? 1 : Math.min(held, Integer.parseInt(text));
			player.hand -= count;
			ground += count;
			event = new PlayerDropItemEvent(player);
		} else if (action.equals("click")) {
			event = new InventoryClickEvent(player);
		} else if (action.equals("open")) {
			event = new InventoryOpenEvent(player);
		} else if (action.equals("hurt")) {
			event = new EntityDamageEvent(player);
		} else {
			out.println("Cannot " + action + ": " + player.getName());
			return;
		}
		pluginManager.callEvent(event);
		if (event.isCancelled()) {
			player.location = from;
			ground -= held - player.hand;
			player.hand = held;
		} else if (action.equals("chat")) {
			for (Player other : players.values()) {
				other.sendMessage("<" + player.getName() + "> " + text);
			}
		}
		out.println(player.getName() + " " + action + (event.isCancelled() ? ": cancelled" : ": not cancelled")
				+ (action.equals("move") ? ", at " + player.location.x : "")
				+ (action.equals("drop") ? ", holds " + player.hand + ", ground " + ground : ""));
	}
}
