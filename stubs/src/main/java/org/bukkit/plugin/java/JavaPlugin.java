// Stand-in for the Bukkit API, not the real one.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
	public Server server;
	public Path dataFolder;
	private ConfigurationSection config;

	public Server getServer() {
		return server;
	}

	public ConfigurationSection getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		Map<String, Object> map = null;
		// Unlike Bukkit, no defaults from the plugin's bundled config.yml are attached.
		Path file = dataFolder.resolve("config.yml");
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				// A malformed file throws here; Bukkit logs it and loads an empty config.
				map = new Yaml().load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		config = new ConfigurationSection(map == null ? new LinkedHashMap<String, Object>() : map);
	}

	public void saveConfig() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try {
			Files.createDirectories(dataFolder);
			Files.writeString(dataFolder.resolve("config.yml"), new Yaml(options).dump(getConfig().map));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
