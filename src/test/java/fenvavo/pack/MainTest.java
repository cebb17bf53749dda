package fenvavo.pack;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class MainTest {
	private static final Path CONFIG = Paths.get("plugins", "FenvaVo", "config.yml");

	@BeforeEach
	void removeConfig() throws Exception {
		Files.deleteIfExists(CONFIG);
	}

	// What NAME got or did, colour codes and the plug-in's prefix left out.
	private static List<String> seen(String name, Stream<String> lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new Server(new PrintStream(bytes, true, UTF_8)).run(lines);
		return Stream.of(bytes.toString(UTF_8).replaceAll("\u00a7.|\\[FenvaVo\\] ", "").split("\n"))
				.filter(line -> line.startsWith(name + " ") || line.startsWith("[to " + name + "] "))
				.map(line -> line.replace("[to " + name + "] ", "")).collect(Collectors.toList());
	}

	private static List<String> seen(String name, String... lines) throws Exception {
		return seen(name, Stream.of(lines));
	}

	private static Map<String, Map<String, Object>> config() throws Exception {
		return new Yaml().load(Files.readString(CONFIG));
	}

	@Test
	void startWritesEveryDefaultAndKeepsEditsAcrossRestarts() throws Exception {
		List<String> console = seen("CONSOLE");
		assertEquals("Enabled FenvaVo v1.0!", console.get(1));
		assertEquals("Disabled FenvaVo v1.0!", console.get(4));
		assertEquals(Map.of(), config().get("accounts"));
		assertEquals(21, config().get("messages").size());
		assertEquals(10, config().get("settings").size());
		Files.writeString(CONFIG, Files.readString(CONFIG).replace("move: false", "move: true"));
		seen("CONSOLE", "stop");
		assertEquals(true, config().get("settings").get("move"));
	}
}
